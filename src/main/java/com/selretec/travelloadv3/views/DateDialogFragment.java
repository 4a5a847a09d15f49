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
	 * Static fields are shared by all instances, so a second newInstance overwrites the context
	 * and calendar of any dialog still open.
	 */
	private static Context context;
	private static Calendar calendar;
	private DateDialogFragmentListener listener = null;
	
	public static DateDialogFragment newInstance(Context context, Calendar calendar){
		DateDialogFragment dateDialogFragment = new DateDialogFragment();
		DateDialogFragment.context = context;
		DateDialogFragment.calendar = calendar;
		return dateDialogFragment;
	}
	
	@Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		 // Uses the stored context, not getActivity(), so after process restart the static fields
		 // may be null and this throws.
		 return  new DatePickerDialog(context, 
                 new DatePickerDialog.OnDateSetListener() {
                 public void onDateSet(DatePicker view, int year, 
                                       int monthOfYear, int dayOfMonth) {
                	 // Mutates the caller's Calendar in place, keeping its time of day;
                	 // monthOfYear is zero-based like Calendar.MONTH.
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
