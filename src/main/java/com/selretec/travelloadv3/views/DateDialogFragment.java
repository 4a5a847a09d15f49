/*
 * Wraps a DatePickerDialog around one Calendar and writes the picked date back into it before
 * passing it to the listener. newInstance keeps the given Calendar as a field and also serializes
 * it into the arguments. A recreated fragment, whose field is null, therefore restores the date
 * from the arguments.
 */
package com.selretec.travelloadv3.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DateDialogFragment extends DialogFragment {
	private final static String TAG = "travelloadV3.DateDialogFragment";

	/**
	 * Each instance keeps its own context and calendar, so several dialogs can be open at once.
	 */
	private Context context;
	private Calendar calendar;
	/**
	 * A plain field that is not saved with the fragment, so after recreation it stays null until
	 * set again and picked dates are not reported.
	 */
	private DateDialogFragmentListener listener = null;
	
	public static DateDialogFragment newInstance(Context context, Calendar calendar){
		DateDialogFragment dateDialogFragment = new DateDialogFragment();
		dateDialogFragment.context = context;
		dateDialogFragment.calendar = calendar;
		Bundle args = new Bundle();
		args.putSerializable("calendar", calendar);
		dateDialogFragment.setArguments(args);
		return dateDialogFragment;
	}
	
	@Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		 // Uses the hosting activity; after recreation the calendar is restored from the arguments.
		 if (calendar == null)
			 calendar = (Calendar) getArguments().getSerializable("calendar");
		 return  new DatePickerDialog(getActivity(), 
                 new DatePickerDialog.OnDateSetListener() {
                 public void onDateSet(DatePicker view, int year, 
                                       int monthOfYear, int dayOfMonth) {
                	 // Only the year, month and day change, and the time-of-day fields stay as
                	 // they were. The month is zero-based as in Calendar, so March arrives as 2.
                	 calendar.set(year,monthOfYear, dayOfMonth);
                	 if (listener != null)
                		 listener.dateDialogFragmentDateSet(calendar);
                 }
             }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
	 }
	
	public void setDateDialogFragmentListener(DateDialogFragmentListener listener){
		this.listener  = listener;
	}
	
	public interface DateDialogFragmentListener {
		public void dateDialogFragmentDateSet(Calendar calendar);
	}
}
