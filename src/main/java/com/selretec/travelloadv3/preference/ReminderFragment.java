/*
 * Shows a dialog of reminder lead times for one reminder type and saves the ticked set through
 * PushManager when OK is pressed. newInstance puts the type and the check-in flag in the
 * arguments, and onCreateDialog reads them and picks a slice of the minute values. It pre-ticks
 * each value of that slice from PushManager and, on OK, merges the slice's ticks with the stored
 * state of every value outside it.
 */
package com.selretec.travelloadv3.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dalrotia.cmt.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user tick the lead times of one reminder type. Flight reminders are split over two
 * dialogs (departure: 30 minutes to 4 hours; check-in: 24 and 48 hours), and each keeps the other's
 * stored times, since PushManager stores one set per type.
 */
public class ReminderFragment extends DialogFragment {

	private static final String ARG_TYPE = "type";
	private static final String ARG_FLIGHT_CHECKIN = "flight_checkin";
	/** Minute values in the order of R.array.push_flight_times; push_drive_times has the first five. */
	private static final int[] TIMES = {PushManager.MINUTES_30, PushManager.HOURS_1, PushManager.HOURS_2,
			PushManager.HOURS_3, PushManager.HOURS_4, PushManager.HOURS_24, PushManager.HOURS_48};
	/**
	 * Index in TIMES of the first check-in value, and also the number of values a non-flight type
	 * gets.
	 */
	private static final int CHECKIN_FIRST = 5;

	public static ReminderFragment newInstance(PushManager.ReminderType type, boolean flightCheckin) {
		ReminderFragment fragment = new ReminderFragment();
		Bundle args = new Bundle();
		// Kept in the arguments, not in fields, so a dialog recreated by the system still knows
		// its type.
		args.putSerializable(ARG_TYPE, type);
		args.putBoolean(ARG_FLIGHT_CHECKIN, flightCheckin);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final PushManager.ReminderType type = (PushManager.ReminderType) getArguments().getSerializable(ARG_TYPE);
		boolean flightCheckin = getArguments().getBoolean(ARG_FLIGHT_CHECKIN);
		// A flight gets all seven values; any other type gets the first five.
		final int[] times = Arrays.copyOf(TIMES, type == PushManager.ReminderType.FLIGHT ? TIMES.length : CHECKIN_FIRST);
		// Check-in shows indexes 5 to 7 (24 and 48 hours); otherwise 0 to 5 (30 minutes to 4
		// hours).
		final int from = flightCheckin ? CHECKIN_FIRST : 0;
		final int to = flightCheckin ? TIMES.length : CHECKIN_FIRST;

		String[] labels = getResources().getStringArray(type == PushManager.ReminderType.FLIGHT
				? R.array.push_flight_times : R.array.push_drive_times);
		// Indexed from the start of the slice: in the check-in dialog, checked[0] stands for
		// times[5].
		final boolean[] checked = new boolean[to - from];
		for (int i = from; i < to; i++) {
			checked[i - from] = PushManager.isReminderEnabled(type, times[i]);
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(type.resid)
				.setMultiChoiceItems(Arrays.copyOfRange(labels, from, to), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Integer> values = new ArrayList<Integer>();
						for (int i = 0; i < times.length; i++) {
							// Values outside the slice keep their stored state. In a flight's
							// departure dialog, i = 5 and 6 are read from PushManager, so saving
							// there keeps the check-in reminders.
							boolean on = i >= from && i < to ? checked[i - from] : PushManager.isReminderEnabled(type, times[i]);
							if (on) {
								values.add(times[i]);
							}
						}
						PushManager.setReminderEnabled(type, values);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
