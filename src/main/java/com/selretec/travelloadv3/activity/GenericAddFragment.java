/*
 * Lets the user create or edit a generic itinerary event. It is either a named activity at one
 * place or, with the path check box ticked, a trip between two places, each with a start and end
 * date/time and notes. onCreate seeds the from/to calendars, and onCreateView wires the views
 * through the inner ViewHolder before initArguments overrides times and fields from the
 * neighbouring event or the event being edited. Every date, time and duration listener edits the
 * shared from/to calendars in place and then calls back into ViewHolder to re-derive the shown
 * text and checked duration. Location fields open a chooser in MainActivity that answers through
 * onAddressSelected, and the search button runs AddGenericTask, which validates, posts and asks
 * MainActivity to refresh.
 */
package com.selretec.travelloadv3.activity;

import android.app.TimePickerDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AndroidTimePickerFragment;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.RadioButtonCenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The host activity is checked in onAttach and is cast to MainActivity by the listeners, so this
 * fragment only works inside that activity.
 */
public class GenericAddFragment extends android.support.v4.app.Fragment implements EventAddable, LocationChooserFragment.LocationChooserCallback {
    private static final String TAG = GenericAddFragment.class.getSimpleName();
    private static final String ARG_NAME = "name";
    private static final String ARG_CITY = "city";
    private ViewHolder viewHolder = new ViewHolder();
    /**
     * Minute labels for the first five duration radio buttons; initViews turns these and the hour
     * values below into minute tags, so the sixth button becomes 2 h, which is 120 minutes.
     */
    private static final int[] durationMin = new int[] {5, 15, 30, 60, 90};
    private static final int[] durationHrs = new int[] {2, 4, 8, 16, 24};

    /**
     * Shared start and end of the event, mutated in place by every picker and duration listener
     * and read by AddGenericTask; ViewHolder.updateDateTime may move the end day to keep it after
     * the start.
     */
    private Calendar from, to;
    private AddEventData eventData;
    private TLEvent editEvent;
    /**
     * Coordinates that come with a chosen address; they are reset to null whenever an address
     * arrives without coordinates, so stale positions never stay paired with a new text.
     */
    private LatLng latLngDeparture;
    private LatLng latLngArrival;
    int page;
    SparseArray<ArrayList<PlacesResult>> pageCache;
    SparseArray<String> pageTokens;

    public static GenericAddFragment newInstance(AddEventData eventData, TLEvent editEvent) {
        GenericAddFragment fragment = new GenericAddFragment();
        Bundle args = new Bundle();
        args.putSerializable("event_data", eventData);
        args.putSerializable("edit_event", editEvent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The defaults are one hour after TLItinerary's default start with minutes zeroed, lasting one
     * hour; for a default of 14:37 this gives 15:00 to 16:00.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        from = TLItinerary.getNewEventDefaultStartDate();
        from.add(Calendar.HOUR_OF_DAY, 1);
        from.set(Calendar.MINUTE, 0);
        to = Calendar.getInstance();
        to.setTime(from.getTime());
        to.add(Calendar.HOUR_OF_DAY, 1);
        // Only the minute field is cleared here, so any seconds carried over from the default
        // start date remain in both calendars.
        to.set(Calendar.MINUTE, 0);        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Focusing the root view keeps the first text field from taking focus and opening the
        // keyboard when the form appears.
        View view = inflater.inflate(R.layout.fragment_generic_add, null);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        
        viewHolder.findViews(view);
        viewHolder.initViews();
        // initArguments runs after initViews so that the text it sets reaches views whose
        // listeners and hints already exist; the saved name and city below are applied last and
        // override it.
        initArguments();
        if(savedInstanceState != null) {
            viewHolder.city.setText(savedInstanceState.getString(ARG_CITY));   
            viewHolder.name.setText(savedInstanceState.getString(ARG_NAME));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        viewHolder.updateViews();
    }
    
    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Failing at attach time surfaces a wrong host at once instead of at the first click.
        if(! (activity instanceof FragmentCallback) ) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The holder's views are null until onCreateView has run, so saving may happen before any
        // view exists.
        if(viewHolder.city != null) {
            outState.putString(ARG_CITY, viewHolder.city.getText().toString());
        }
        if(viewHolder.name != null) {
            outState.putString(ARG_NAME, viewHolder.name.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_calendar:
              // The calendar menu entry reuses the start-date flow; the action view is only passed
              // on for hiding the keyboard.
              new OnBeginDateClickListener().onClick(item.getActionView());
              break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void initArguments() {
        if(getArguments() != null) {
            // Each argument is read only while its field is still null, so when the view is
            // recreated, for instance after the location chooser is popped, the user's edits are
            // not overwritten by the original arguments.
            if(eventData == null) {
                eventData = (AddEventData) getArguments().getSerializable("event_data");
                if(eventData != null) {
                    // Three seedings: with an address the event starts now and lasts two hours;
                    // when added before an event it ends at that event's start and begins two
                    // hours earlier; otherwise it starts at that event's end and lasts two hours.
                    if(eventData.address != null) {
                        viewHolder.city.setText(eventData.address);
                        from.setTime(new Date());
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR_OF_DAY, 2);
                    } else if(eventData.isAddBefore()) {
                        viewHolder.city.setText(eventData.event.getStartLocationString());
                        to.setTime(eventData.event.getStartDate());
                        from.setTime(to.getTime());
                        from.add(Calendar.HOUR_OF_DAY, -2);
                    } else {
                        viewHolder.city.setText(eventData.event.getEndLocationString());
                        from.setTime(eventData.event.getEndDate());
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR_OF_DAY, 2);
                    }
                }
            }
            // Editing runs after the add-data branch, so when both arguments are present the
            // edited event's dates and fields win.
            if(editEvent == null) {
                editEvent = (TLEvent) getArguments().getSerializable("edit_event");
                if(editEvent != null) {
                    // The departure location is used unless it equals the empty string, in which
                    // case the arrival location is shown.
                    if(!"".equals(editEvent.dlo)) {
                        viewHolder.city.setText(editEvent.dlo);
                    } else {
                        viewHolder.city.setText(editEvent.alo);
                    }
                    from.setTime(editEvent.getDepartureDate());
                    to.setTime(editEvent.getArrivalDate());
                    viewHolder.endDateRadioButton.setChecked(
                            (to.getTimeInMillis() - from.getTimeInMillis()) / 1000 / 60 > 24*60);
                    
                    TLComponent comp = editEvent.getComponent();
                    if(comp != null) {
                        TLData data = comp.getData("name");
                        if(data != null) {
                            viewHolder.name.setText(data.val);
                        } else {
                            viewHolder.name.setText(editEvent.sum);
                        }
                        data = comp.getData("notes");
                        if(data != null) {
                            viewHolder.notes.setText(data.val);
                        }

                        // The later lookups override the earlier ones, so from.address replaces
                        // address when both exist; a to.address ticks the path check box, which
                        // switches the form into two-location mode on the next updateViews.
                        data = comp.getData("address");
                        if(data != null) {
                            viewHolder.city.setText(data.val);
                        }
                        data = comp.getData("from.address");
                        if(data != null) {
                            viewHolder.city.setText(data.val);
                        }
                        data = comp.getData("to.address");
                        if(data != null) {
                            viewHolder.city2.setText(data.val);
                            viewHolder.pathCheckBox.setChecked(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Request 101 comes from the second location field and fills city2; every other request code
     * fills the first field.
     */
    @Override
    public void onAddressSelected(int requestType, String address) {
        // The back stack is popped before the text is set, so the address goes into the views that
        // are current once this fragment is shown again.
        getFragmentManager().popBackStackImmediate("generic_add", 0);
        if(requestType == 101) {
            viewHolder.city2.setText(address);
            latLngArrival = null;
        } else {
            viewHolder.city.setText(address);
            latLngDeparture = null;
        }
    }
    
    @Override
    public void onAddressSelected(int requestType, String address, double latitude, double longitude) {
        // The plain overload clears the matching coordinate first, so the coordinate must be set
        // after this call; reversing the order would wipe it.
        onAddressSelected(requestType, address);
        if(requestType == 101) {
            latLngArrival = new LatLng(latitude, longitude);
        } else {
            latLngDeparture = new LatLng(latitude, longitude);
        }
    }

    /**
     * Validation and view reads happen in onPreExecute on the UI thread, the post happens in
     * doInBackground, and MainActivity is updated in onPostExecute.
     */
    private class AddGenericTask extends SimpleAsyncTask<Void, Void, Boolean> {
        private String city, city2, name, notes;
        
        public AddGenericTask() {
            super(GenericAddFragment.this, true);
        }

        @Override
        protected void onPreExecute() {
            name = viewHolder.name.getText().toString().trim();
            city = viewHolder.city.getText().toString().trim();
            notes = viewHolder.notes.getText().toString();
            // city2 stays null unless the path box is ticked, and that null is passed on as the
            // missing second location.
            if(viewHolder.pathCheckBox.isChecked()) {                
                city2 = viewHolder.city2.getText().toString().trim();
            }
            // Cancelling before super.onPreExecute stops doInBackground from running, so an
            // invalid form is never posted.
            if(!isValid()) {
                cancel(false);
            }
            super.onPreExecute();
        }

        private boolean isValid() {
            // Every field is checked, not just the first empty one, so all the mandatory-field
            // errors show at once.
            boolean valid = true;
            if(name.isEmpty()) {
                viewHolder.name.getEditText().setError(GenericAddFragment.this.getString(R.string.mandatory_field));
                valid = false;
            }
            if(city.isEmpty()) {
                viewHolder.city.getEditText().setError(GenericAddFragment.this.getString(R.string.mandatory_field));
                valid = false;
            }
            if(viewHolder.pathCheckBox.isChecked()) {
                if(city2.isEmpty()) {
                    viewHolder.city2.getEditText().setError(GenericAddFragment.this.getString(R.string.mandatory_field));
                    valid = false;
                }
            }
            return valid;
        }
        
        @Override
        public Boolean doInBackground() throws Exception {
            // The event JSON is built from the trimmed texts, the current from/to instants and the
            // picked coordinates, then wrapped as trips and sent in one batch; the result is the
            // response's isOk flag.
            JSONObject genericLocationObj = JSONTripEditUtils.getJsonEventGeneric(
                    name, city, from.getTime(), to.getTime(), latLngDeparture,
                    city2, latLngArrival, null, notes,
                    null, null);
            JSONObject trips = JSONTripEditUtils.createTrips(genericLocationObj);
            
            return new AddTripCmdBatchPost().addTrips(trips).isOk();
        }
        
        @Override
        public void onPostExecute(Boolean success, Fragment fragment, android.app.Activity activity) {
            // An edited event is handed back to MainActivity for replacement, while a new one
            // triggers an itinerary update.
            if(!Boolean.TRUE.equals(success)) {
                return;
            }
            if(editEvent != null) {
                ((MainActivity)GenericAddFragment.this.getActivity()).replaceEvent(editEvent);
            } else {
                ((MainActivity)GenericAddFragment.this.getActivity()).onItineraryRequestUpdate(true);
            }
        }
    }

    /**
     * Opens MainActivity's date picker on the start date; only year, month and day change, so the
     * time of day is kept.
     */
    private final class OnBeginDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), v);

            ((MainActivity)getActivity()).showDatePicker(from, new DatePickerFragment.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                    from.set(year, month, dayOfMonth);
                    
                    // In path mode the end is pushed forward to the new start so the trip never
                    // ends before it begins; in single-place mode updateDateTime moves the end day
                    // instead.
                    if(viewHolder.pathCheckBox.isChecked() && from.after(to)) {
                        to.setTime(from.getTime());
                    }
                    
                    viewHolder.updateViews();
                }
            });
        }
    }
    
    private final class OnEndDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), v);
    
            ((MainActivity)getActivity()).showDatePicker(to, new DatePickerFragment.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                    to.set(year, month, dayOfMonth);
                    
                    // The mirror of the start-date rule: in path mode an end earlier than the
                    // start drags the start back to it.
                    if(viewHolder.pathCheckBox.isChecked() && to.before(from)) {
                        from.setTime(to.getTime());
                    }
                    
                    viewHolder.updateViews();
                }
            });
        }
    }

    /**
     * Opens a time picker on the start time; only hour and minute change, leaving the date as it
     * was.
     */
    private final class OnBeginTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AndroidTimePickerFragment f = new AndroidTimePickerFragment();
            f.setListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    from.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    from.set(Calendar.MINUTE, minute);
                    
                    // In path mode a start moved past the end pulls the end along to the same
                    // instant; only updateDateTime follows, since the layout mode has not changed.
                    if(viewHolder.pathCheckBox.isChecked() && to.before(from)) {
                        to.setTime(from.getTime());
                    }
                    
                    viewHolder.updateDateTime();
                }
            });
            f.setArguments(f, R.string.time, from);
            f.show(getActivity().getSupportFragmentManager(), "time_picker");
        }
    }
    
    private final class OnEndTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AndroidTimePickerFragment f = new AndroidTimePickerFragment();
            f.setListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    to.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    to.set(Calendar.MINUTE, minute);
                    
                    // Here the start moves instead, so setting the end before the start in path
                    // mode makes both instants equal.
                    if(viewHolder.pathCheckBox.isChecked() && to.before(from)) {
                        from.setTime(to.getTime());
                    }
                    
                    viewHolder.updateDateTime();
                }
            });
            f.setArguments(f, R.string.time, to);
            f.show(getActivity().getSupportFragmentManager(), "time_picker");
        }
    }
    
    /**
     * Each duration button carries its length in minutes and sets the end to start plus that many
     * minutes.
     */
    private final class OnDurationClickListener implements View.OnClickListener {
        private int minutes;

        public OnDurationClickListener(int minutes) {
            this.minutes = minutes;
        }

        @Override
        public void onClick(View view) {
            // Starting from the start time means a duration crossing midnight, such as 90 minutes
            // from 23:00, gives 00:30 on the next day, which updateDateTime then leaves on that
            // day.
            to.setTime(from.getTime());
            to.add(Calendar.MINUTE, minutes);
            
            viewHolder.updateDateTime();
        }
    }
    
    /**
     * Holds the form's views and the logic that shows from/to and the path or single-place layout;
     * it must be filled by findViews before initViews or updateViews is used.
     */
    class ViewHolder {
        LinearLayout dateContainer;
        TextView infoText;
        ClearableEditText name;
        ClearableEditText city;
        private ClearableEditText city2;
        EditText notes;
        private HorizontalScrollView durationContainer;
        private RadioGroup durationRadioGroup;
        private RadioButtonCenter endDateRadioButton;
        private CheckBox pathCheckBox;
        private ViewGroup secondLocationContainer;
        private Button beginTimeButton;
        private Button beginTimeButton2;
        private Button endTimeButton;
        private Button endTimeButton2;
        private ViewGroup startDateButtonContainer;
        private ViewGroup endDateButtonContainer;
        private TextView startDateButtonText;
        private TextView endDateButtonText;

        Button searchButton;
        
        void findViews(View view) {
            dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
            name = (ClearableEditText) view.findViewById(R.id.name);
            city = (ClearableEditText) view.findViewById(R.id.city);
            city2 = (ClearableEditText) view.findViewById(R.id.city2);
            notes = (EditText) view.findViewById(R.id.notes);
            startDateButtonContainer = (ViewGroup) view.findViewById(R.id.start_date_button_container);
            startDateButtonText = (TextView) view.findViewById(R.id.start_date_button_text);
            endDateButtonContainer = (ViewGroup) view.findViewById(R.id.end_date_button_container);
            endDateButtonText = (TextView) view.findViewById(R.id.end_date_button_text);
            beginTimeButton = (Button) view.findViewById(R.id.beginTime);
            beginTimeButton2 = (Button) view.findViewById(R.id.beginTime2);
            endTimeButton = (Button) view.findViewById(R.id.endTime);
            endTimeButton2 = (Button) view.findViewById(R.id.endTime2);
            durationContainer = (HorizontalScrollView) view.findViewById(R.id.duration_container);
            durationRadioGroup = (RadioGroup) view.findViewById(R.id.duration_radiogroup);
            endDateRadioButton = (RadioButtonCenter) view.findViewById(R.id.RadioButtonEndDate);
            pathCheckBox = (CheckBox) view.findViewById(R.id.path_checkbox);
            secondLocationContainer = (ViewGroup) view.findViewById(R.id.second_location_container);
            infoText = (TextView) view.findViewById(R.id.infobox);
            searchButton = (Button) view.findViewById(R.id.button_search);
            ((ViewGroup) view.findViewById(R.id.searchView)).setAnimationCacheEnabled(false);
        }
        
        /**
         * Wires every listener and builds the duration buttons; it expects findViews to have run
         * first.
         */
        void initViews() {
            dateContainer.setOnClickListener(new OnBeginDateClickListener());            
            name.setEditId(R.id.clearable2);            
            city.setEditId(R.id.clearable1);
            name.setHint(R.string.generic_tip);
            notes.setHint(R.string.generic_desc);
            // Touching a location field opens the chooser instead of editing the text, and
            // returning true consumes the touch so the field's own handling does not run.
            city.getEditText().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        city.getEditText().setError(null);
                        
                        // The first field asks with 100 in path mode and 102 otherwise;
                        // onAddressSelected treats both like any code other than 101.
                        int request = 102;  
                        if (pathCheckBox.isChecked()) {
                            request = 100;
                        }
                        ((MainActivity) getActivity()).openLocationChooser(request, city.getText().toString(), GenericAddFragment.this);
                    }
                    return true;
                }
            });
            
            city2.getEditText().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        city2.getEditText().setError(null);
                        
                        int request = 101;
                        ((MainActivity) getActivity()).openLocationChooser(request, city2.getText().toString(), GenericAddFragment.this);
                    }
                    return true;
                }
            });
            
            startDateButtonContainer.setOnClickListener(new OnBeginDateClickListener());
            endDateButtonContainer.setOnClickListener(new OnEndDateClickListener());
            endDateRadioButton.setOnClickListener(new OnEndDateClickListener());
            beginTimeButton.setOnClickListener(new OnBeginTimeClickListener());
            beginTimeButton2.setOnClickListener(new OnBeginTimeClickListener());
            endTimeButton.setOnClickListener(new OnEndTimeClickListener());
            endTimeButton2.setOnClickListener(new OnEndTimeClickListener());
            pathCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    viewHolder.updateViews();
                }
            });
            
            // the last radio button is the end date button, the others are durations
            for(int i=0; i<durationRadioGroup.getChildCount()-1; i++) {
                // For index i below five the label and value come from durationMin; otherwise
                // hours are taken from durationHrs[i - 5] and multiplied by 60, so index 7 gives 8
                // h, tagged 480.
                String txt;
                int value;
                if(i < durationMin.length) {
                    txt = getString(R.string.generic_duration_min, durationMin[i]);
                    value = durationMin[i];
                } else {
                    txt = getString(R.string.generic_duration_hrs, durationHrs[i - durationMin.length]);
                    value = durationHrs[i - durationMin.length] * 60;
                }
                RadioButtonCenter b = (RadioButtonCenter) durationRadioGroup.getChildAt(i);
                b.setText(txt);
                b.setOnClickListener(new OnDurationClickListener(value));
                // The tag holds the minute value that updateDateTime compares with the current
                // span to decide which button is checked.
                b.setTag(value);
            }

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AddGenericTask().execute(new Void[0]);
                }
            });
        }
        
        /**
         * Re-derives the times first, then switches between path mode, with the second time
         * buttons, second location and no durations, and single-place mode, with the first time
         * buttons and the duration row.
         */
        void updateViews() {
            updateDateTime();
            
            if(pathCheckBox.isChecked()) {
                beginTimeButton.setVisibility(View.GONE);
                beginTimeButton2.setVisibility(View.VISIBLE);
                endTimeButton.setVisibility(View.GONE);
                endTimeButton2.setVisibility(View.VISIBLE);
                durationContainer.setVisibility(View.GONE);
                secondLocationContainer.setVisibility(View.VISIBLE);
                city.setHint(R.string.location_start);
                city2.setHint(R.string.location_end);
            } else {
                beginTimeButton.setVisibility(View.VISIBLE);
                beginTimeButton2.setVisibility(View.GONE);
                endTimeButton.setVisibility(View.VISIBLE);
                endTimeButton2.setVisibility(View.GONE);
                durationContainer.setVisibility(View.VISIBLE);
                secondLocationContainer.setVisibility(View.GONE);
                city.setHint(R.string.location_general);
            }
            
            // This loop also covers the last, end-date button and stops at the first checked one.
            for(int i=0; i<durationRadioGroup.getChildCount(); i++) {
                final RadioButtonCenter b = (RadioButtonCenter) durationRadioGroup.getChildAt(i);
                if(b.isChecked()) {
                    // scroll the checked duration into view once laid out
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Rect rect = new Rect();
                            durationContainer.getHitRect(rect);
                            // A false result means the button is fully clipped, and a narrower
                            // visible rectangle means it is partly clipped; either way the row
                            // scrolls so the button starts Utils.toPx(100) pixels from the left.
                            if(!b.getLocalVisibleRect(rect) || rect.width() < b.getWidth()) {
                                durationContainer.scrollTo(b.getLeft() - Utils.toPx(100), 0);
                            }
                        }
                    });
                    break;
                }
            }
        }

        /**
         * Keeps the end consistent with the start, then writes every date and time label and syncs
         * the duration selection to the actual span.
         */
        private void updateDateTime() {
            // In single-place mode without the end-date option, the end is moved to the start's
            // day; if that puts it at or before the start, it moves one day later, so 23:00 to
            // 00:30 ends on the next day.
            if(!pathCheckBox.isChecked() && !endDateRadioButton.isChecked()) {
                to.set(Calendar.YEAR, from.get(Calendar.YEAR));
                to.set(Calendar.DAY_OF_YEAR, from.get(Calendar.DAY_OF_YEAR));
                
                if(!to.after(from)) {
                    to.add(Calendar.DATE, 1);
                }
            }
            
            TextView dateTitle = (TextView) dateContainer.findViewById(R.id.date_header_title);
            dateTitle.setText(DateUtils.getWeekdayString(from.getTime()));
            TextView dateTitleRight = (TextView) dateContainer.findViewById(R.id.date_header_title_right);
            dateTitleRight.setText(DateUtils.getDateString(from.getTime()));

            // The full date style is used here despite the variable name.
            DateFormat medium = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
            startDateButtonText.setText(medium.format(from.getTime()));
            endDateButtonText.setText(medium.format(to.getTime()));
            
            // In single-place mode, an event spanning two calendar days shows a range on the start
            // button, with the start given without its year.
            if(!pathCheckBox.isChecked() && DateUtils.julianDay(from) != DateUtils.julianDay(to)) {                
                SimpleDateFormat sdf1 = (SimpleDateFormat) SimpleDateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
                String format = "EEE, "+sdf1.toPattern();
                // The regex removes each run of y or Y together with one neighbouring non-word
                // character on each side, so a pattern such as EEE, dd.MM.yy becomes EEE, dd.MM.
                format = format.replaceAll("\\W?[Yy]+\\W?", ""); // drop the year from the start date pattern
                // A period is appended when the default locale's country is de, so EEE, dd.MM
                // becomes EEE, dd.MM.
                if("de".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                    format+= ".";
                }
                sdf1 = new SimpleDateFormat(format, Locale.getDefault());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, "+((SimpleDateFormat) SimpleDateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault())).toPattern(), Locale.getDefault());
                startDateButtonText.setText(sdf1.format(from.getTime())+" - "+sdf.format(to.getTime()));
            }

            String time = SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(from.getTime());
            beginTimeButton.setText(time);
            beginTimeButton2.setText(time);
            time = SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(to.getTime());
            endTimeButton.setText(time);
            endTimeButton2.setText(time);
            
            // The span is truncated to whole minutes; for 10:00 to 11:30 it is 90, which checks
            // the button tagged 90.
            int minutes = (int) ((to.getTimeInMillis() - from.getTimeInMillis()) / 1000 / 60);
            // Only spans longer than 1440 minutes select the end-date option, so exactly 24 hours
            // still checks the 24 h duration button.
            endDateRadioButton.setChecked(minutes > 24*60);
            if(!endDateRadioButton.isChecked()) {
                for(int i=0; i<durationRadioGroup.getChildCount()-1; i++) {
                    RadioButtonCenter b = (RadioButtonCenter) durationRadioGroup.getChildAt(i);
                    // Since both values are whole minutes, a difference below 1 means an exact
                    // match, so any span not in the list leaves every duration button unchecked.
                    b.setChecked( Math.abs(((Integer)b.getTag()).intValue() - minutes) < 1);
                }
            }
        }
    }
}
