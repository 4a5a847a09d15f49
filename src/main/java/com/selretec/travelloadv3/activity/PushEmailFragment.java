/*
 * Lets the user manage the push email addresses and the "selected flights only" flag held on the
 * User singleton. Each change is sent to the server as an HttpUtils.HttpAccessTask, and the local
 * User is changed only when the server answers "ok". After that, ViewHolder.updateViews rebuilds
 * the address rows from the User. The shared task field always holds the most recent request, and
 * ViewHolder.updateProgress reads it after fixed delays to decide whether the progress bar is
 * shown.
 */
package com.selretec.travelloadv3.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushEmailFragment extends Fragment
{
    /**
     * Most recently started request. Every click overwrites it, and updateProgress checks only
     * this one task's status.
     */
    private AsyncTask<?, ?, ?> task;
    private ViewHolder viewHolder = new ViewHolder();

    public static PushEmailFragment newInstance()
    {
        return new PushEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_push_email, container, false);

        // findViews must run first, because initViews and updateViews dereference the fields it
        // sets.
        viewHolder.findViews(view);
        viewHolder.initViews();
        viewHolder.updateViews();
        return view;
    }

    class ViewHolder
    {
        private ScrollView scrollView;
        private ViewGroup root;
        private View pushEmailAdd;
        private CheckBox pushEmailSelectedCheck;
        private TextView pushEmailSelectedSub;
        private ProgressBar progress;

        private void findViews(View view)
        {
            scrollView = (ScrollView) view.findViewById(R.id.mailListScrollView);
            root = (ViewGroup) view.findViewById(R.id.root);
            pushEmailAdd = view.findViewById(R.id.push_email_add);
            pushEmailSelectedSub = (TextView) view.findViewById(R.id.push_email_selected_sub);
            pushEmailSelectedCheck = (CheckBox) view.findViewById(R.id.push_email_selected_check);
            progress = (ProgressBar) view.findViewById(R.id.progressBar);
        }

        private void initViews()
        {
            pushEmailAdd.setOnClickListener(new OnEmailAddClickListener());
            pushEmailSelectedCheck.setOnClickListener(new OnSelectedFlightsOnlyChangeListener());
            progress.setVisibility(View.GONE);
        }

        private void updateViews()
        {
            // updateViews is also called from request callbacks, which can arrive after the
            // fragment is detached, when getActivity would be null.
            if (!isAdded())
            {
                return;
            }
            User user = User.getInstance();
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
            // remove below would throw on it.
            List<String> emails = new ArrayList<String>(Arrays.asList(user.getPushEmailAdresses()));
            // Reconciles existing rows with the User's addresses. The loop walks backwards so
            // removeViewAt does not shift children not yet visited. Rows whose tag is still an
            // address are kept and struck from the list; the rest are removed. Untagged children
            // are left alone. Example: the User has [a, b] and the rows are tagged a and c: c is
            // removed, a is kept, and only b is left to inflate.
            for (int index = root.getChildCount() - 1; index >= 0; index--)
            {
                Object tag = root.getChildAt(index).getTag();
                if (tag != null && tag instanceof String)
                {
                    if (emails.contains(tag))
                    {
                        emails.remove(tag);
                    }
                    else
                    {
                        root.removeViewAt(index);
                    }
                }
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (String email : emails)
            {
                View view = inflater.inflate(R.layout.item_push_email, null);
                ((TextView) view.findViewById(R.id.push_email_address)).setText(email);
                view.setOnClickListener(new OnEmailAddressClickListener(email));
                view.setTag(email);
                // Each new row is inserted at index 2, after the first two children of root.
                // Within one call, later addresses therefore end up above earlier ones.
                root.addView(view, 2);
            }
            pushEmailSelectedSub.setVisibility(user.isPushEmailSelectedFlightsOnly() ? View.VISIBLE : View.GONE);
            pushEmailSelectedCheck.setChecked(user.isPushEmailSelectedFlightsOnly());
            // The flag can only be toggled while at least one address exists.
            pushEmailSelectedCheck.setEnabled(user.getPushEmailAdresses().length != 0);

            // Runs after the setEnabled above, so for virtual users it overrides it and locks both
            // controls.
            if (user.isVirtualUser())
            {
                pushEmailAdd.setEnabled(false);
                pushEmailSelectedCheck.setEnabled(false);
            }

            updateProgress();
        }
        
        /**
         * Two delayed checks against the current task. At 400 ms the bar is hidden if there is no
         * task or it has finished. At 1000 ms it is shown if the task is still running, so
         * requests that finish within a second never show it. While the task is still running at
         * 1000 ms the checks are scheduled again, and a finished one hides the bar then, so the
         * bar is hidden after a later finish.
         */
        void updateProgress()
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                        progress.setVisibility(View.GONE);
                    }
                }
            }, 400);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                        progress.setVisibility(View.VISIBLE);
                        updateProgress();
                    } else {
                        progress.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        }
    }

    private final class OnEmailAddClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(getText(R.string.add_mail));
            alert.setMessage(getText(R.string.add_mail_disc));

            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            alert.setView(input);

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    viewHolder.scrollView.smoothScrollTo(0, 0);

                    // The typed address is trimmed before it is put in the request URL and, on
                    // success, stored in the User.
                    final String email = input.getText().toString().trim();
                    task = new HttpUtils.HttpAccessTask(URLUtils.getPushEmailAddAdressUrl(email))
                    {
                        @Override
                        protected void onPostExecute(Exception e, String responseBody)
                        {
                            // When ErrorUtils.handleExceptions returns true, the response body is
                            // not looked at.
                            if (ErrorUtils.handleExceptions(PushEmailFragment.this, e))
                            {
                                return;
                            }
                            // "ok" adds the address locally and redraws. "err" shows an
                            // add-specific message. Any other non-null body shows a generic server
                            // error. A null body produces no message.
                            if ("ok".equals(responseBody))
                            {
                                User.getInstance().addPushEmailAddress(email);
                                viewHolder.updateViews();
                            }
                            else if ("err".equals(responseBody) && isAdded())
                            {
                                Toast.makeText(getActivity(), R.string.push_email_add_err, Toast.LENGTH_LONG).show();
                            }
                            else if (responseBody != null && isAdded())
                            {
                                Toast.makeText(getActivity(), R.string.server_err, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                    // Called after execute so the delayed checks in updateProgress see the new
                    // task.
                    viewHolder.updateProgress();
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });

            alert.show();

        }
    }

    private final class OnSelectedFlightsOnlyChangeListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The requested value is the inverse of the stored flag, not the checkbox state. The
            // User is changed only after the server confirms, and updateViews then sets the
            // checkbox from the User.
            final boolean selectedFlightsOnly = !User.getInstance().isPushEmailSelectedFlightsOnly();
            task = new HttpUtils.HttpAccessTask(URLUtils.getPushEmailSetSelectedFlightsOnlyUrl(selectedFlightsOnly))
            {
                @Override
                protected void onPostExecute(Exception e, String responseBody)
                {
                    if (ErrorUtils.handleExceptions(PushEmailFragment.this, e))
                    {
                        return;
                    }
                    if ("ok".equals(responseBody))
                    {
                        User.getInstance().setPushEmailSelectedFlightsOnly(selectedFlightsOnly);
                        viewHolder.updateViews();
                    }
                    else if (responseBody != null && isAdded())
                    {
                        Toast.makeText(getActivity(), R.string.server_err, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
            viewHolder.updateProgress();
        }
    }

    private final class OnEmailAddressClickListener implements View.OnClickListener
    {
        /**
         * The address this row stands for. It is used both in the removal URL and to remove it
         * from the User.
         */
        private String email;

        public OnEmailAddressClickListener(String email)
        {
            this.email = email;
        }

        @Override
        public void onClick(View v)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setMessage(getText(R.string.push_email_rec_del));

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    task = new HttpUtils.HttpAccessTask(URLUtils.getPushEmailRemoveAdressUrl(email))
                    {
                        @Override
                        protected void onPostExecute(Exception e, String responseBody)
                        {
                            if (ErrorUtils.handleExceptions(PushEmailFragment.this, e))
                            {
                                return;
                            }
                            // Only an "ok" body removes the address locally. updateViews then
                            // drops the row, because its tag is no longer in the User's list.
                            if ("ok".equals(responseBody))
                            {
                                User.getInstance().removePushEmailAdress(email);
                                viewHolder.updateViews();
                            }
                            else if (responseBody != null && isAdded())
                            {
                                Toast.makeText(getActivity(), R.string.server_err, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                    viewHolder.updateProgress();
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });

            alert.show();
        }
    }

}
