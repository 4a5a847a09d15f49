/*
 * Shows the help screen, built in code as a HelpLayout whose button taps come back through
 * onHelpButtonClick. Links in two text views are made clickable, and the login and FAQ views hand
 * off to MainActivity, which must host this fragment. The EXTRA_HIDE_CLOSE_BUTTON argument hides
 * the close view and stops back presses from exiting the app. Dismissing the screen is recorded on
 * the User, so after that back presses are no longer intercepted.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.HelpLayout;

public class HelpFragment extends Fragment implements HelpLayout.HelpOverlayCallback, MainActivity.OnBackPressedListener {

    /**
     * Arguments must be set, since onViewCreated and onBackPressed both read this flag from them;
     * a missing key reads as false.
     */
    public final static String EXTRA_HIDE_CLOSE_BUTTON = "extra_hideclose";
    private final static String TAG = "travelloadV3.HelpFragment";

    public HelpFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HelpLayout helpLayout = new HelpLayout(getActivity());
        helpLayout.setCallback(this);
        return helpLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container;
        if (Utils.isDualPane()) {
            container =  (ViewGroup)getActivity().findViewById(R.id.slave_map_fragment_container);
        }  else {
                container =  (ViewGroup)getActivity().findViewById(R.id.helpRelativeLayout);
        }

        // LinkMovementMethod makes the link spans in these texts respond to taps.
        TextView registerFaq = (TextView)view.findViewById(R.id.register_faq);
        registerFaq.setMovementMethod(LinkMovementMethod.getInstance());

        TextView note = (TextView)view.findViewById(R.id.note_cmt);
        note.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openPreferences();
            }
        });

        view.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ((MainActivity)getActivity()).openHelp(false, true);
            }
        });
        // Found through the activity rather than this fragment's view, so the close view is hidden
        // wherever it sits in the hierarchy.
        if (getArguments().getBoolean(EXTRA_HIDE_CLOSE_BUTTON)) {
            getActivity().findViewById(R.id.textView9).setVisibility(View.GONE);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        ((FragmentCallback)getActivity()).onMasterFragmentStart(R.id.menu_help);
        super.onStart();
    }

    @Override
    public void onHelpButtonClick(int viewId) {

        switch (viewId) {
            case R.id.button1:
                ((MainActivity)getActivity()).openPreferences();
                break;
            case R.id.textView9:
                // The dismissal is stored before leaving; this is what turns off the back-press
                // exit in onBackPressed.
                User.getInstance().setHelpScreenDismissed();
                ((MainActivity)getActivity()).openItinerayList();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {

        boolean consumed = false;

        // True tells MainActivity the press was handled. Back exits the app only while the close
        // button is shown and help has never been dismissed.
        if (!getArguments().getBoolean(EXTRA_HIDE_CLOSE_BUTTON) && !User.getInstance().didDismissHelpScreen()) {
            ((MainActivity)getActivity()).onBackPressedExit();
            consumed = true;
        }

        return consumed;
    }
}
