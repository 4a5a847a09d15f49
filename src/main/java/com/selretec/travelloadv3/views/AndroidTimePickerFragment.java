/*
 * Shows a 24-hour TimePickerDialog whose title resource and starting hour and minute come from the
 * argument Bundle filled by setArguments. The chosen time is passed to the listener set with
 * setListener.
 */
package com.selretec.travelloadv3.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class AndroidTimePickerFragment extends DialogFragment {
	private static final String ARG_TITLE_RES_ID = "arg_title_res_id";
	private static final String ARG_HOUR = "arg_hour";
	private static final String ARG_MINUTE = "arg_minute";
	
	OnTimeSetListener listener;
	
	public void setArguments(AndroidTimePickerFragment frag, int titleResId,
			Calendar calendar) {
		// Takes the hour of day in the range 0 to 23, so 14:05 is stored as hour 14 and minute 5.
		setArguments(frag, titleResId, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
	}

	public void setArguments(AndroidTimePickerFragment frag, int titleResId,
			int hour, int minute) {
		Bundle b = new Bundle();
		b.putInt(ARG_TITLE_RES_ID, titleResId);
		b.putInt(ARG_HOUR, hour);
		b.putInt(ARG_MINUTE, minute);
		this.setArguments(b);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment recreated from saved state is dismissed right away instead of being shown
		// again.
		if (savedInstanceState != null) {
			dismiss();
		}

		int titleResId = getArguments().getInt(ARG_TITLE_RES_ID);
		int hour = getArguments().getInt(ARG_HOUR);
		int minute = getArguments().getInt(ARG_MINUTE);
		// The listener is a plain field and is not kept across recreation.
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener,
				hour, minute, true);
		dialog.setTitle(titleResId);

		return dialog;
	}

	public void setListener(OnTimeSetListener listener) {
		this.listener = listener;
	}
}
