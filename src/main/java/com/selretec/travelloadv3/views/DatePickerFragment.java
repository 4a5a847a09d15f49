/*
 * Shows a Caldroid month grid with the chosen day's event list and an OK button beneath it, all
 * stacked in one vertical layout built in code. newInstance seeds the selected day and an optional
 * minimum date. Each tap on a day, and jumpToToday, sets the shared calendar field, reloads the
 * list from every selected user calendar, and reports the day to the OnDateChangeListener. A
 * custom grid adapter styles today, disabled and selected cells. A popup on the month header and
 * the arrows jumps one to three years.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.events.UserEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The arguments bundle carries the day and the minimum date. The listener is held only as a field.
 */
public class DatePickerFragment extends CaldroidFragment {
    private static final String ARG_CALENDAR = "calendar";
    private static final String ARG_MIN_DATE = "min_date";

    private static final String TAG = "travelloadV3.DatePickerFragment";

    private ListView listView;

    /**
     * Assigned only in newInstance, outside the arguments bundle; every use checks it for null
     * first.
     */
    private OnDateChangeListener dateChangeListener;
    private EventAdapter eventAdapter;

    /**
     * The currently selected day, read by reloadData and updated on every tap and by jumpToToday.
     */
    private Calendar calendar;
    private Date minDate;

    /**
     * calendar must not be null because it is cloned at once. minDate may be null, which leaves
     * the grid without a lower limit. The week starts on Monday.
     */
    public static DatePickerFragment newInstance(Date minDate, Calendar calendar, OnDateChangeListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.dateChangeListener = listener;
        Bundle args = new Bundle();
        // The clone keeps later setTime calls on the fragment's calendar from changing the
        // caller's object, and the reverse.
        args.putSerializable(ARG_CALENDAR, (Serializable) calendar.clone());
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        // Passes false under Caldroid's six-weeks key, so the grid is not forced to six week rows.
        args.putSerializable("sixWeeksInCalendar", false);
        args.putSerializable(ARG_MIN_DATE, minDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When restored from saved state, the fragment pops the back stack before the normal
        // create steps run.
        if (savedInstanceState != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Caldroid's own grid view is built first and then wrapped, with the list and button added
        // below it.
        View calendarView = super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the day defaults to now and minDate stays null.
            calendar = (Calendar) getArguments().getSerializable(ARG_CALENDAR);
            minDate = (Date) getArguments().getSerializable(ARG_MIN_DATE);
        } else {
            calendar = Calendar.getInstance();
        }

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(calendarView);

        listView = new ListView(getActivity());
        // Height 0 with weight 1 gives the list whatever height the grid and the OK button leave
        // over.
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        listViewParams.weight = 1.0f;
        listView.setLayoutParams(listViewParams);

        linearLayout.addView(listView);

        Button ok = new Button(getActivity());
        ok.setText(R.string.ok);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Utils.toPx(10), 0, Utils.toPx(10), Utils.toPx(8));
        ok.setLayoutParams(layoutParams);
        ok.setBackgroundResource(R.drawable.add_button);
        ok.setTextColor(Utils.getColor(R.color.white));

        ok.setOnClickListener(new OnOkClickListener());

        linearLayout.addView(ok);

        // minDate is clamped so the selected day is never before it. For example, a minimum of the
        // 10th with a selected 5th lowers the minimum to the 5th, so the initial selection stays
        // enabled.
        if (minDate != null) {
            if (minDate.after(calendar.getTime())) {
                minDate = calendar.getTime();
            }

            setMinDate(minDate);
        }

        // Marks the single starting day as selected and shows its month.
        setSelectedDates(calendar.getTime(), calendar.getTime());
        moveToDate(calendar.getTime());

        setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Updating the shared calendar keeps a later reloadData on the tapped day.
                calendar.setTime(date);
                reloadDataForList(date);

                if (dateChangeListener != null) {
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    // Calendar.MONTH is zero-based, so a day in March is reported with month 2.
                    dateChangeListener.onSelectedDayChange(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                }

                // Replaces any previous selection with just this day; refreshView redraws the
                // cells through CaldroidCustomAdapter.
                setSelectedDates(date, date);
                refreshView();
            }
        });

        // Must run after listView is created, because the first load attaches the adapter to it.
        reloadDataForList(calendar.getTime());
        refreshView();

        // The left arrow's long press offers earlier years. A header click or a long press on the
        // right arrow offers later ones.
        final View leftArrow = calendarView.findViewById(R.id.calendar_left_arrow);
        leftArrow.setOnLongClickListener(new OnYearLongClickListener(false));

        final View month_year_textview = calendarView.findViewById(R.id.calendar_month_year_textview);
        month_year_textview.setOnClickListener(new OnYearLongClickListener(true));

        final View rightArrow = calendarView.findViewById(R.id.calendar_right_arrow);
        rightArrow.setOnLongClickListener(new OnYearLongClickListener(true));

        return linearLayout;
    }

    @Override
    public void onStart() {
        Utils.hideKeyboard(getActivity(), listView);
        getView().requestLayout();

        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After jumping, the item is still passed to super, so this method does not mark it as
        // consumed.
        if (item.getItemId() == R.id.menu_today) {
            jumpToToday();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Follows the same steps as a tapped day, and also moves the grid to today's month, which may
     * not be on screen.
     */
    public void jumpToToday() {
        final Date today = new Date();
        calendar.setTime(today);
        reloadDataForList(today);

        if (dateChangeListener != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(today);

            dateChangeListener.onSelectedDayChange(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        }

        setSelectedDates(today, today);
        moveToDate(today);
        refreshView();
    }

    /**
     * Re-reads events for the day already held in calendar without changing the selection.
     */
    public void reloadData() {
        reloadDataForList(calendar.getTime());
    }

    /**
     * Collects the date's events from each calendar the user has marked as selected, in calendar
     * order. With no selected calendars the list ends up empty.
     */
    private void reloadDataForList(final Date date) {
        final ArrayList<UserCalendar> userCals = TLEventManager.getCalendars();
        final ArrayList<UserEvent> events = new ArrayList<>();

        for (final UserCalendar userCalendar : userCals) {
            if (UserCalendar.isCalendarSelected(getActivity(), userCalendar.id)) {
                final ArrayList<UserEvent> eventsForCalendar = TLEventManager.getEvents(getActivity(), userCalendar, date);

                events.addAll(eventsForCalendar);
            }
        }

        // The adapter is created once; later loads replace its contents instead of swapping
        // adapters.
        if (eventAdapter == null) {
            eventAdapter = new EventAdapter(getActivity(), events);
            listView.setAdapter(eventAdapter);
        } else {
            eventAdapter.setEvents(events);
        }
    }

    /**
     * Only closes the picker; the listener was already told of each selection as it happened.
     */
    class OnOkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Caldroid asks for an adapter for each month page; returning the custom one applies the cell
     * styling below.
     */
    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidCustomAdapter(getActivity(), month, year,
                getCaldroidData(), extraData);
    }

    // ADAPTERS
    private class EventAdapter extends BaseAdapter {
        /**
         * The adapter owns this list. setEvents refills it in place rather than replacing the
         * reference.
         */
        private final ArrayList<UserEvent> events;
        private final LayoutInflater inflater;
        private final Context context;

        public EventAdapter(Context context, ArrayList<UserEvent> events) {
            this.events = events;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Clears first, then copies, and notifyDataSetChanged redraws the rows.
         */
        public void setEvents(ArrayList<UserEvent> events) {
            this.events.clear();
            this.events.addAll(events);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so ids do not follow an event across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // A new row is inflated only when there is no recycled view. Otherwise its cached
            // ViewHolder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_datepicker_event, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            UserEvent event = (UserEvent) getItem(position);

            // INVISIBLE rather than GONE keeps the time column's space for all-day events.
            viewHolder.time.setVisibility(event.allDay ? View.INVISIBLE : View.VISIBLE);
            viewHolder.fromTime.setText(DateUtils.getTimeFromDate(event.start));
            viewHolder.toTime.setText(DateUtils.getTimeFromDate(event.end));
            viewHolder.title.setText(event.title);
            // A null or empty location shows the cal_noAddress text instead.
            viewHolder.location.setText(event.location == null || event.location.length() == 0 ? context.getString(R.string.cal_noAddress) : event.location);

            Drawable circle = context.getResources().getDrawable(R.drawable.calendar_circle);
            // mutate gives this row its own drawable state, so the tint does not spread to other
            // drawables loaded from the same resource.
            circle = circle.mutate();
            // MULTIPLY tints the circle with the event's colour.
            circle.setColorFilter(event.color, PorterDuff.Mode.MULTIPLY);

            viewHolder.circle.setImageDrawable(circle);

            return convertView;
        }

        private class ViewHolder {
            View time;
            TextView fromTime;
            TextView toTime;
            TextView title;
            TextView location;
            ImageView circle;

            public ViewHolder(View convertView) {
                time = convertView.findViewById(R.id.time);
                fromTime = (TextView) convertView.findViewById(R.id.time_from);
                toTime = (TextView) convertView.findViewById(R.id.time_to);
                title = (TextView) convertView.findViewById(R.id.title);
                location = (TextView) convertView.findViewById(R.id.location);
                circle = (ImageView) convertView.findViewById(R.id.icon);
            }
        }
    }

    /**
     * Later checks overwrite earlier backgrounds: plain or today first, then disabled, then
     * selected, so selection wins.
     */
    private class CaldroidCustomAdapter extends CaldroidGridAdapter {
        public CaldroidCustomAdapter(Context context, int month, int year,
                                     Map<String, Object> caldroidData,
                                     Map<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = super.getView(position, convertView, parent);

            // Padding is saved before the backgrounds change and restored afterwards, because
            // setting a background drawable can replace a view's padding.
            int topPadding = cellView.getPaddingTop();
            int leftPadding = cellView.getPaddingLeft();
            int bottomPadding = cellView.getPaddingBottom();
            int rightPadding = cellView.getPaddingRight();

            DateTime dateTime = this.datetimeList.get(position);

            if (dateTime.equals(getToday())) {
                cellView.setBackgroundResource(R.color.main_alpha);
            } else {
                cellView.setBackgroundResource(R.drawable.cell_bg);
            }

            // A cell is disabled if it is before the minimum, after the maximum, or in
            // disableDates. Today keeps its today-selected look even when disabled.
            if ((minDateTime != null && dateTime.lt(minDateTime))
                    || (maxDateTime != null && dateTime.gt(maxDateTime))
                    || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {

                cellView.setBackgroundResource(R.drawable.disable_cell);

                if (dateTime.equals(getToday())) {
                    cellView.setBackgroundResource(R.drawable.datepicker_today_selected);
                }
            }

            // Checked last so a selected cell is styled as selected even if it is also disabled.
            if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
                if (dateTime.equals(getToday())) {
                    cellView.setBackgroundResource(R.drawable.datepicker_today_selected);
                } else {
                    cellView.setBackgroundResource(R.drawable.datepicker_selected);
                }
            }

            cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

            return cellView;
        }
    }

    /**
     * monthOfYear is zero-based, as taken from Calendar.MONTH.
     */
    public interface OnDateChangeListener {
        public void onSelectedDayChange(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * forward picks later or earlier years. The class handles both click and long click, so the
     * same type serves the header and the arrows.
     */
    private final class OnYearLongClickListener implements View.OnLongClickListener, View.OnClickListener {
        private boolean forward;

        public OnYearLongClickListener(boolean forward) {
            this.forward = forward;
        }

        @Override
        public boolean onLongClick(View v) {
            showYearPopup(v);
            // Returning true consumes the long press, so the view's normal click is not also
            // delivered.
            return true;
        }

        @Override
        public void onClick(View v) {
            showYearPopup(v);
        }

        @SuppressWarnings("deprecation")
        public void showYearPopup(View v) {
            final PopupMenu popup = new PopupMenu(getActivity(), v);
            final Menu menu = popup.getMenu();

            // Menu ids 1 to 3 double as the year offset, and the titles are the shown year plus or
            // minus that offset.
            for (int i = 1; i <= 3; i++) {
                final String s = String.valueOf(forward ? year + i : year - i);
                menu.add(Menu.NONE, i, Menu.NONE, s);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final Calendar cal = Calendar.getInstance();
                    // Caldroid's month is one-based while Calendar's is zero-based, so month 3
                    // becomes index 2. The 15th exists in every month, so the target stays in the
                    // same month.
                    cal.set(year, month - 1, 15);
                    // The chosen item's id is the number of years to add, or to subtract when
                    // going back.
                    cal.add(Calendar.YEAR, forward ? item.getItemId() : -item.getItemId());
                    moveToDate(cal.getTime());
                    return true;
                }
            });
            popup.show();
        }
    }
}
