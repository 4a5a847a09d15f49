package com.selretec.travelloadv3.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalrotia.cmt.R;

/**
 * Explains how booking e-mails are imported by forwarding them; the email button opens the
 * device's mail app so the user can forward one.
 */
public class HelpForwardMailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help_forward_mail, container, false);
		view.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), getString(R.string.no_app_installed_to_view, getString(R.string.login_mail)), Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}
}
