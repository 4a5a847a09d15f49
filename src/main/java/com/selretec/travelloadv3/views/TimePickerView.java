/*
 * A clickable grid picks an hour and a minute: it inflates two tables of TextView cells, and each
 * cell's resource id name ends in its number. A click or setTime repaints the affected table's
 * cells in their banded colours and highlights one cell. setSelected is the single place where a
 * cell's number is parsed into hourOfDay or minutes. It is also the single place that notifies the
 * listener, always with both stored values. Saved state carries only these two numbers.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalrotia.cmt.R;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends LinearLayout implements View.OnClickListener {
	/**
	 * getResourceName yields "package:id/h7"; the text two characters after "/h" or "/m" must
	 * parse as an integer, so cell ids must be named h<number> and m<number>.
	 */
	private static final String HOUR_SUB = "/h";
	private static final String MINUTE_SUB = "/m";

	public interface OnTimeChangedListener {
		void onTimeChanged(TimePickerView timePickerView, int hourOfDay, int minute);
	}

	private static final String TAG = "travelloadV3.TimePicker";
	private LayoutInflater inflater = null;
	private TableLayout hourTable;
	private TableLayout minuteTable;
	/**
	 * Updated by setSelected and onRestoreInstanceState; the other field stays as it was, so a
	 * callback reports the new value of one plus the current value of the other.
	 */
	private int hourOfDay;
	private int minutes;
	/** Interval for the minute selection in minutes. */
	public static final int TIME_PICKER_INTERVAL = 5;
	private OnTimeChangedListener timeChangedListener;
	/**
	 * Colour resource ids handed to setBackgroundResource, not ARGB values.
	 */
	private static final int COLOR_BACK1 = R.color.button_back;
	private static final int COLOR_BACK2 = R.color.white;
	private static final int COLOR_TEXT = R.color.dark_grey;

	public TimePickerView(final Context context) {
		super(context);
		initView();
	}

	public TimePickerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TimePickerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_picker_view, this, true);
		hourTable = (TableLayout) this.findViewById(R.id.table_hour);
		// Every child of a table must be a TableRow or the cast throws; only TextView cells become
		// clickable.
		for (int i = 0; i < hourTable.getChildCount(); i++) {
			final TableRow tr = (TableRow) hourTable.getChildAt(i);
			for (int j = 0; j < tr.getChildCount(); j++) {
				final View view = tr.getChildAt(j);
				if (view instanceof TextView) {
					final TextView text = (TextView) view;
					text.setOnClickListener(this);
				}
			}
		}
		minuteTable = (TableLayout) this.findViewById(R.id.table_minute);
		for (int i = 0; i < minuteTable.getChildCount(); i++) {
			final TableRow tr = (TableRow) minuteTable.getChildAt(i);
			for (int j = 0; j < tr.getChildCount(); j++) {
				final View view = tr.getChildAt(j);
				if (view instanceof TextView) {
					final TextView text = (TextView) view;
					text.setOnClickListener(this);
				}
			}
		}
		// The listener is still null here, so construction selects the current time without any
		// callback.
		setTime(Calendar.getInstance());
	}

	public void setTime(final Date now) {
		final Calendar c = Calendar.getInstance();
		c.setTime(now);
		setTime(c);
	}

	public void setTime(final Calendar now) {
		final int nowHour = now.get(Calendar.HOUR_OF_DAY);
		final int nowMinute = getRoundedMinute(now.get(Calendar.MINUTE));
		// Hour is selected before minute and each fires the listener, so a caller sees two calls,
		// the first still carrying the previous minute.
		setHour(nowHour);
		setMinutes(nowMinute);
	}

	private void setHour(final int nowHour) {
		setHourNormal();
		// When no id named h<hour> exists, getIdentifier returns 0 and the lookup finds no view;
		// the table stays reset with nothing highlighted.
		final TextView tv = (TextView) findViewById(this.getContext().getResources()
				.getIdentifier("h" + nowHour, "id", this.getContext().getPackageName()));
		if (tv != null) {
			setSelected(tv);
		}
	}

	private void setMinutes(final int nowMinute) {
		setMinuteNormal();
		final TextView tv = (TextView) findViewById(this.getContext().getResources()
				.getIdentifier("m" + nowMinute, "id", this.getContext().getPackageName()));
		if (tv != null) {
			setSelected(tv);
		}
	}

	/**
	 * Maps a minute onto the picker's interval grid; only a minute one past a
	 * grid step moves up to the next step, 60 wraps to 0.
	 */
	public static int getRoundedMinute(final int minute) {
		int returnMin = minute;
		// Worked values: 20 stays 20; 21 has floor 20 and equals 20+1, so it becomes 25; 23 falls
		// back to 20.
		if (minute % TIME_PICKER_INTERVAL != 0) {
			final int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
			returnMin = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
			// 56 gives 55+5 = 60, which wraps to 0; the hour is not touched here.
			if (returnMin == 60) {
				returnMin = 0;
			}
		}
		return returnMin;
	}

	private void setHourNormal() {
		for (int i = 0; i < hourTable.getChildCount(); i++) {
			final TableRow tr = (TableRow) hourTable.getChildAt(i);
			for (int j = 0; j < tr.getChildCount(); j++) {
				final View view = tr.getChildAt(j);
				if (view instanceof TextView) {
					setHourNormal((TextView) view);
				}
			}
		}
	}

	private void setHourNormal(final TextView tv) {
		try {
			final String fullName = getResources().getResourceName(tv.getId());
			// Example: "pkg:id/h14" parses to 14; an id without a name or a non-numeric suffix
			// throws and lands in the catch.
			final int r = Integer.parseInt(fullName.substring(fullName.indexOf(HOUR_SUB) + 2));
			tv.setTextColor(getResources().getColor(COLOR_TEXT));
			// Hours 0–5 and 12–17 get COLOR_BACK1, 6–11 and 18 onward COLOR_BACK2, so h14 is
			// COLOR_BACK1.
			if (r < 6) {
				tv.setBackgroundResource(COLOR_BACK1);
			} else if (r >= 6 && r < 12) {
				tv.setBackgroundResource(COLOR_BACK2);
			} else if (r >= 12 && r < 18) {
				tv.setBackgroundResource(COLOR_BACK1);
			} else {
				tv.setBackgroundResource(COLOR_BACK2);
			}
		} catch (final Exception e) {
			// A cell whose name cannot be parsed keeps its previous colours; the loop carries on
			// with the rest.
			Log.e(TAG, "setNormal", e);
		}
	}

	private void setMinuteNormal() {
		for (int i = 0; i < minuteTable.getChildCount(); i++) {
			final TableRow tr = (TableRow) minuteTable.getChildAt(i);
			for (int j = 0; j < tr.getChildCount(); j++) {
				final View view = tr.getChildAt(j);
				if (view instanceof TextView) {
					setMinuteNormal((TextView) view);
				}
			}
		}
	}

	private void setMinuteNormal(final TextView tv) {
		try {
			final String fullName = getResources().getResourceName(tv.getId());
			final int r = Integer.parseInt(fullName.substring(fullName.indexOf(MINUTE_SUB) + 2));
			tv.setTextColor(getResources().getColor(COLOR_TEXT));
			// Minutes below 30 take COLOR_BACK1, so m25 is BACK1 and m30 is BACK2.
			if (r < 30) {
				tv.setBackgroundResource(COLOR_BACK1);
			} else {
				tv.setBackgroundResource(COLOR_BACK2);
			}
		} catch (final Exception e) {
			Log.e(TAG, "setNormal", e);
		}
	}

	private void setSelected(final TextView tv) {
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setBackgroundResource(R.color.main);
		final String fullName = getResources().getResourceName(tv.getId());
		// Any id name not containing "/h" is treated as a minute cell.
		if (fullName.contains(HOUR_SUB)) {
			hourOfDay = Integer.parseInt(fullName.substring(fullName.indexOf(HOUR_SUB) + 2));
		} else {
			// The parsed minute is rounded again, so a cell number off the interval grid is still
			// stored as a grid value.
			minutes =
					getRoundedMinute(Integer.parseInt(fullName.substring(fullName.indexOf(MINUTE_SUB) + 2)));
		}
		if (timeChangedListener != null) {
			timeChangedListener.onTimeChanged(TimePickerView.this, hourOfDay, minutes);
		}
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		if (v instanceof TextView) {
			final String fullName = getResources().getResourceName(v.getId());
			// Only the table holding the tapped cell is reset, so the other table keeps its
			// highlight.
			if (fullName.contains(HOUR_SUB)) {
				setHourNormal();
			} else {
				setMinuteNormal();
			}
			setSelected((TextView) v);
		}
	}

	/**
	 * Set the callback that will be invoked when the time is changed.
	 * 
	 * @param callback
	 *            the callback, may be null.
	 */
	public void setOnTimeChangedListener(final OnTimeChangedListener callback) {
		this.timeChangedListener = callback;
	}

	/**
	 * Gets the callback that will be invoked when the time is changed.
	 * 
	 * @return the callback, may be null.
	 */
	public OnTimeChangedListener getOnTimeChangedListener() {
		return timeChangedListener;
	}

	/**
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		// The parent state is nested under its own key beside the two numbers.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putInt("hours", hourOfDay);
		bundle.putInt("minutes", minutes);
		return bundle;
	}

	/**
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		if (state instanceof Bundle) {
			final Bundle bundle = (Bundle) state;
			// Only the two fields are restored; no cell is repainted and the listener is not
			// called.
			hourOfDay = bundle.getInt("hours");
			minutes = bundle.getInt("minutes");
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		} else {
			// Any state that is not a Bundle goes straight to the parent.
			super.onRestoreInstanceState(state);
		}
	}
}
