/*
 * Dialog fragment that edits the hour and minute of a Calendar with a TimePickerView and pushes
 * every change to an optional listener. The Calendar and the title resource id travel in the
 * arguments bundle from newInstance to onCreateDialog. onStart then walks up from the picker and
 * forces wrap-content widths.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment {

  private static final String TAG = "travelloadV3.TimePickerDialogFragment";
  
  private static final String ARG_CALENDAR = "arg_calendar";
  private static final String ARG_TITLE_ID = "arg_title_id";
  
  private Calendar calendar;
  private int titleId;
  private TimePickerView timePickerView;

  /**
   * Held only in this field, not in the arguments, so it must be set again on a recreated
   * fragment.
   */
  private TimePickerDialogListener listener;

  public static TimePickerDialogFragment newInstance(int titleId, Calendar calendar) {
    Bundle args = new Bundle();
    args.putSerializable(ARG_CALENDAR, calendar);
    args.putInt(ARG_TITLE_ID, titleId);
    TimePickerDialogFragment f = new TimePickerDialogFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The calendar read from the arguments is the one each time change mutates in place and passes
    // to the listener.
    calendar = (Calendar) getArguments().getSerializable(ARG_CALENDAR);
    titleId = getArguments().getInt(ARG_TITLE_ID);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    timePickerView = new TimePickerView(getActivity());
    timePickerView.setTime(calendar);
    timePickerView.setOnTimeChangedListener(
        new TimePickerView.OnTimeChangedListener() {
      @Override
      public void onTimeChanged(TimePickerView view, int hourOfDay, int minutes) {
        // Only hour and minute follow the picker; the date and other fields stay untouched.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minutes);
        if (listener != null) {
          listener.onTimeChanged(calendar);
        }
      }
    });
    builder.setView(timePickerView);
    builder.setTitle(titleId);
    // With a null click listener, OK just closes the dialog; changes were already reported as they
    // happened.
    builder.setPositiveButton(android.R.string.ok, null);

    return builder.create();
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // Runs here because the dialog's view hierarchy exists by onStart.
    forceWrapContent(timePickerView);
  }
  
  /**
   * Every View from the picker's parent up to the topmost one gets width WRAP_CONTENT, then a
   * relayout is requested on that topmost View.
   */
  protected void forceWrapContent(View v) {
    // Start with the provided view
    View current = v;

    // Travel up the tree until fail, modifying the LayoutParams
    do {
        // Get the parent
        ViewParent parent = current.getParent();

        // Check if the parent exists
        if (parent != null) {
            // Get the view
            try {
                // Casting the root's parent, which is not a View, throws and ends the climb.
                current = (View) parent;
            } catch (ClassCastException e) {
                // This will happen when at the top view, it cannot be cast to a View
                break;
            }

            // Modify the layout
            current.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    } while (current.getParent() != null);

    // Request a layout to be re-done
    current.requestLayout();
  }

  public void setListener(TimePickerDialogListener listener) {
    this.listener = listener;
  }

  public interface TimePickerDialogListener {
    void onTimeChanged(Calendar calendar);
  }
}
