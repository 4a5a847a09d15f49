/*
 * Builds a non-cancelable alert dialog whose title, message, icon and button count are stored in
 * the fragment's argument Bundle. It reports which button was pressed by sending MSG_POSITIVE or
 * MSG_NEGATIVE to a Handler supplied by the caller. newInstance attaches the Bundle before the
 * setters run, since every setter writes into getArguments(). The setters must be called before
 * the dialog is created, because onCreateDialog reads the values at that point.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;

public class AlertDialogFragment extends DialogFragment {
	private final static String TAG = "travelloadV3.AlertDialogFragment";

	public static final int MSG_POSITIVE = 0;
	public static final int MSG_NEGATIVE = 1;

	/**
	 * Held only as a field and not in the arguments, so a fragment rebuilt by the system has no
	 * handler and the button callbacks skip sending.
	 */
	private Handler handler;

	private static final String ARG_ICON = "icon";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_TWO_BUTTON = "two_button";
	private static final String ARG_TITLE = "title";

	public static AlertDialogFragment newInstance(Handler h, boolean twoButton) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_TWO_BUTTON, twoButton);

		AlertDialogFragment dlg = new AlertDialogFragment();
		dlg.setArguments(args);
		// Must follow setArguments, because init's setters write into the Bundle; this gives the
		// defaults of an empty message and the error title.
		dlg.init();
		dlg.handler = h;
		return dlg;
	}

	private void init() {
		setMessage("");
		setTitle(R.string.error);
	}

	public void setMessage(String msg) {
		getArguments().putString(ARG_MESSAGE, msg);
	}

	public void setMessage(int msgId) {
		setMessage(TLApplication.getAppContext().getString(msgId));
	}

	public void setTitle(String title) {
		getArguments().putString(ARG_TITLE, title);
	}

	public void setTitle(int titleId) {
		setTitle(TLApplication.getAppContext().getString(titleId));
	}

	public void setIcon(int iconId) {
		getArguments().putInt(ARG_ICON, iconId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getArguments().getString(ARG_MESSAGE));
		builder.setTitle(getArguments().getString(ARG_TITLE));
		// An icon that was never set reads back as 0 from the Bundle.
		builder.setIcon(getArguments().getInt(ARG_ICON));
		// Back presses and outside taps do not close the dialog, so it ends only through one of
		// its buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(getActivity().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// send message to which the result of the dialog will
						// be
						// forwarded
						if (handler != null) {
							handler.sendEmptyMessage(MSG_POSITIVE);
						}
						dialog.dismiss();
					}
				});

		// With twoButton false only the OK button is shown, so only MSG_POSITIVE can be sent.
		if (getArguments().getBoolean(ARG_TWO_BUTTON)) {
			builder.setNegativeButton(getActivity().getString(
					android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// send message to which the result of the dialog
							// will be
							// forwarded
							if (handler != null) {
								handler.sendEmptyMessage(MSG_NEGATIVE);
							}
							dialog.dismiss();
						}
					});
		}

		return builder.create();
	}
}
