/*
 * Lets the user search for car rental stations near a pickup city, pick a pickup and optionally a
 * return station from a paged list and map, and add them to the itinerary as one rental event with
 * pickup and return times. onCreateView seeds the from/to calendars and the fields from the
 * arguments, then wires pickers, location choosers and buttons. The search button calls initPaging
 * and runs CarRentalSearchTask, which fills pageCache and pageTokens and hands the list to
 * CarRentalAdapter. Row and marker clicks set selectedPickup or selectedReturn, and addNextButton
 * either starts the return-station search or runs AddCarRentalTask. The from/to calendars, the
 * page state and the two selection flags are shared by all of these handlers.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.parser.PlacesParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.ImageDownloader;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.TLGeoCoder;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AndroidTimePickerFragment;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.NumberPickerView;
import com.selretec.travelloadv3.views.TLProgressDialog;
import com.selretec.travelloadv3.views.TimePickerView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list fragment whose host must implement FragmentCallback, which onAttach enforces, and must
 * also be a MainActivity, since several handlers cast getActivity() to it. The ViewSwitcher's
 * child 0 is the search form and child 1 is the result list.
 */
public class CarRentalSearchFragment extends ListFragment implements AdapterView.OnItemClickListener, EventAddable, GoogleMap.OnMarkerClickListener, LocationChooserFragment.LocationChooserCallback, MainActivity.OnBackPressedListener {
    /**
     * Keys for onSaveInstanceState; the view state is restored from them at the end of
     * onCreateView.
     */
    private static final String TAG = "travelloadV3.RentalCarSearchFragment";
    private static final String ARG_RESULT = "result";
    private static final String ARG_PLACES = "places";
    private static final String ARG_CITYS = "city";
    private static final String ARG_NAME = "name";
    private static final String ARG_NEXT_PAGE = "next_page";
    /**
     * Pickup time. Most handlers keep it before to and move one of the two when an edit would
     * break that order.
     */
    private Calendar from;
    /**
     * Return time. Its whole-day distance from from is what the number picker shows.
     */
    private Calendar to;
    private ListView listView;
    private ViewSwitcher viewSwitcher;

    private GoogleMap map;
    private MapHelper mapHelper;
    private AlertDialog progressDialog = null;
    private ImageDownloader imgLoader;
    private ClearableEditText pickupCity;
    private ClearableEditText returnCity;
    private ClearableEditText pickupName;
    /**
     * True while the ViewSwitcher shows the result list; onBackPressed and onPostExecute use it to
     * decide whether to switch views.
     */
    private boolean resultViewVisible;
    /**
     * The current page's results. It is the same list object the adapter and pageCache hold, so it
     * may end in the null "next page" row that CarRentalAdapter appends.
     */
    private ArrayList<PlacesResult> places = new ArrayList<>(0);
    /**
     * Index of the highlighted row within the current page. Pickup and return selection share it,
     * so only the latest selection is highlighted.
     */
    private int selectedPosition;
    private FrameLayout mapContainer;
    /**
     * True from onResume until onStop; NumberPickerListener ignores value changes while it is
     * false.
     */
    private boolean isRunning;
    /**
     * Non-null when an existing rental is being edited. This switches the search button to save
     * mode and makes AddCarRentalTask replace this event.
     */
    private TLEvent editEvent;
    private Button departureTimeButton;
    private Button arrivalTimeButton;
    private Button searchButton;
    private PlacesResult selectedPickup;
    private PlacesResult selectedReturn;
    private NumberPickerView numberPicker;
    private TextView toDateText;
    private LinearLayout dateContainer;
    private Button departureDateButton;
    private Button arrivalDateButton;
    private View arrivalDateContainer;
    private View departureDateContainer;
    private TextView departureDateText;
    private TextView arrivalDateText;
    private AddEventData eventData;

    /**
     * When true, row and marker selections go to selectedReturn instead of selectedPickup.
     */
    private boolean selectAsReturnStation;
    /**
     * Set by a search made with a return city entered; the next press of addNextButton then
     * searches return stations instead of adding the event.
     */
    private boolean requestReturnStation;
    private Button addNextButton; // this button is used to add additional stations or to add data to the itin

    // paging...
    int page;
    /**
     * Results per page index, so going back a page or re-showing a page needs no new request.
     */
    SparseArray<ArrayList<PlacesResult>> pageCache;
    /**
     * Token used to request each page. Page 0 maps to null, which means the first page is found by
     * geocoding the city; page n+1 gets the token returned with page n.
     */
    SparseArray<String> pageTokens;

    private TLMapFragment mapFrag;

    private NewSearchDetector[] searchDetectors;

    /**
     * The arguments are serialized into the bundle and read in onCreateView only while the
     * matching field is still null.
     */
    public static CarRentalSearchFragment newInstance(AddEventData eventData, TLEvent editEvent) {
        CarRentalSearchFragment fragment = new CarRentalSearchFragment();
        Bundle b = new Bundle();
        b.putSerializable("event_data", eventData);
        b.putSerializable("edit_event", editEvent);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default rental lasts one day from the itinerary's default event start.
        from = TLItinerary.getNewEventDefaultStartDate();
        to = Calendar.getInstance();
        to.setTime(from.getTime());
        to.add(Calendar.DATE, 1);
        resultViewVisible = false;

        requestReturnStation = false;
        selectAsReturnStation = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car_rental_search, null);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        mapContainer = (FrameLayout) view.findViewById(R.id.map_container);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
        pickupCity = (ClearableEditText) view.findViewById(R.id.pickup_city);
        returnCity = (ClearableEditText) view.findViewById(R.id.return_city);
        pickupName = (ClearableEditText) view.findViewById(R.id.pickup_name);
        departureDateButton = (Button) view.findViewById(R.id.beginDate);
        arrivalDateButton = (Button) view.findViewById(R.id.endDate);
        departureTimeButton = (Button) view.findViewById(R.id.beginTime);
        arrivalTimeButton = (Button) view.findViewById(R.id.endTime);
        numberPicker = (NumberPickerView) view.findViewById(R.id.numberPicker1);
        toDateText = (TextView) view.findViewById(R.id.to_date_text);
        departureDateContainer = view.findViewById(R.id.start_date_button_container);
        departureDateText = (TextView) view.findViewById(R.id.start_date_button_text);
        arrivalDateContainer = view.findViewById(R.id.end_date_button_container);
        arrivalDateText = (TextView) view.findViewById(R.id.end_date_button_text);


        departureDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        departureDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        arrivalDateContainer.setOnClickListener(new OnArrivalDateClickListener());
        arrivalDateButton.setOnClickListener(new OnArrivalDateClickListener());

        // When this instance builds its view again, the fields already set are kept, so the dates
        // are not reseeded from the arguments.
        if (getArguments() != null) {
            if (eventData == null) {
                eventData = (AddEventData) getArguments().getSerializable("event_data");
                if (eventData != null) {
                    // With a plain address the pickup city is prefilled, and the rental starts now
                    // and ends a day later.
                    if (eventData.address != null) {
                        pickupCity.setText(eventData.address);

                        from.setTime(new Date());
                        to.setTime(from.getTime());
                        to.add(Calendar.DATE, 1);
                    } else if (eventData.isAddBefore()) {
                        setupArrivalViews(eventData.event);
                        setupDepartureViews(eventData.event.getPreviousEvent());
                    } else {
                        // Adding after an event fixes the pickup first, so a missing next event
                        // gives a return one day after the pickup.
                        setupDepartureViews(eventData.event);
                        setupArrivalViews(eventData.event.getNextEvent());
                    }
                }
            }

            // Editing takes the pickup time and city from the open event's departure and the
            // return time and city from the close event's arrival.
            if (editEvent == null) {
                editEvent = (TLEvent) getArguments().getSerializable("edit_event");
                if (editEvent != null) {
                    TLEvent open = editEvent.getOpenEvent();
                    TLEvent close = editEvent.getCloseEvent();
                    from.setTime(open.getDepartureDate());
                    to.setTime(close.getArrivalDate());

                    pickupCity.setText(open.dlo);
                    returnCity.setText(close.alo);

                    TLComponent comp = open.getComponent();

                    if (comp != null) {
                        // The station name is prefilled only when the open event's component
                        // carries this data key.
                        TLData data = comp.getData("pickup.station.name");
                        if (data != null) {
                            pickupName.setText(data.val);
                        }
                    }
                }
            }
        }
        // Both minutes are rounded the way TimePickerView rounds them, so the displayed times line
        // up with the picker's steps.
        from.set(Calendar.MINUTE, TimePickerView.getRoundedMinute(from.get(Calendar.MINUTE)));
        to.set(Calendar.MINUTE, TimePickerView.getRoundedMinute(to.get(Calendar.MINUTE)));

        // The rental length in days is limited to 0 to 999.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(999);
        numberPicker.setOnValueChangeListener(new NumberPickerListener());

        updateDateViews();

        view.findViewById(R.id.date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity(), v);
                showDatePicker();
            }
        });

        pickupCity.setEditId(R.id.clearable1);
        pickupCity.setHint(R.string.hint_city);
        // Touching the field opens the location chooser instead of the keyboard. Returning true
        // consumes the touch, and request code 100 tells onAddressSelected to fill the pickup
        // field.
        pickupCity.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Clears the mandatory-field error that isValid may have set.
                    pickupCity.getEditText().setError(null);
                    ((MainActivity) getActivity()).openLocationChooser(100, pickupCity.getText().toString(), CarRentalSearchFragment.this);
                }
                return true;
            }
        });

        returnCity.setEditId(R.id.clearable3);
        returnCity.setHint(R.string.hint_return);
        returnCity.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((MainActivity) getActivity()).openLocationChooser(101, returnCity.getText().toString(), CarRentalSearchFragment.this);
                }
                return true;
            }
        });

        pickupName.setEditId(R.id.clearable2);
        pickupName.setHint(R.string.hint_name_station);
        pickupName.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        resultViewVisible = false;

        // If the new pickup time is not before the return, the return is moved to six hours after
        // the pickup. For example, a pickup set to 18:00 against a 12:00 return on the same day
        // moves the return to 00:00 the next day.
        departureTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidTimePickerFragment timePickerFragment = new AndroidTimePickerFragment();
                timePickerFragment.setListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        from.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        from.set(Calendar.MINUTE, minute);
                        if (!from.before(to)) {
                            to.setTime(from.getTime());
                            to.add(Calendar.HOUR_OF_DAY, 6);
                        }
                        updateDateViews();
                    }
                });
                timePickerFragment.setArguments(timePickerFragment, R.string.rent_car_pickup_time, from);
                timePickerFragment.show(getActivity().getSupportFragmentManager(), "time_picker");
            }
        });
        // This mirrors the pickup handler: a return at or before the pickup pulls the pickup back
        // to six hours before the return.
        arrivalTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidTimePickerFragment timePickerFragment = new AndroidTimePickerFragment();
                timePickerFragment.setListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        to.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        to.set(Calendar.MINUTE, minute);
                        if (!from.before(to)) {
                            from.setTime(to.getTime());
                            from.add(Calendar.HOUR_OF_DAY, -6);
                        }
                        updateDateViews();
                    }
                });
                timePickerFragment.setArguments(timePickerFragment, R.string.rent_car_return_time, to);
                timePickerFragment.show(getActivity().getSupportFragmentManager(), "time_picker");
            }
        });

        setupMapIfNeed();


        TextView forwardHint = (TextView) view.findViewById(R.id.forward_hint);
        forwardHint.setText(getString(R.string.add_event_forward_hint, getString(R.string.forward_mail)));
        forwardHint.setOnClickListener(new Utils.OnForwardMailClickListener(this));

        searchButton = (Button) view.findViewById(R.id.button_search);
        // Editing a non-booking event only saves new dates; NewSearchDetector switches the button
        // back to searching once a field's text changes.
        if (editEvent != null && !editEvent.isBooking()) {
            searchButton.setText(R.string.save);
            searchButton.setOnClickListener(new SaveOnclickListener());
        } else {
            searchButton.setOnClickListener(new SearchOnclickListener());
        }

        // Restored results are redrawn as map markers with the switcher on the list, and only when
        // the result view was showing; onViewCreated sets the list adapter. The saved pickup city
        // and name override whatever the arguments put in the fields.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_RESULT)) {
                resultViewVisible = savedInstanceState.getBoolean(ARG_RESULT);
                if (resultViewVisible && savedInstanceState.containsKey(ARG_PLACES)) {
                    places = (ArrayList<PlacesResult>) savedInstanceState.getSerializable(ARG_PLACES);
                    addMarkersToMap();
                    if (pageTokens == null) {
                        pageCache = new SparseArray<>(3);
                        pageCache.put(page, places);
                        pageTokens = new SparseArray<>();
                        pageTokens.put(page + 1, savedInstanceState.getString(ARG_NEXT_PAGE));
                    }
                    viewSwitcher.setDisplayedChild(1);
                }
            }

            pickupCity.setText(savedInstanceState.getString(ARG_CITYS));
            pickupName.setText(savedInstanceState.getString(ARG_NAME));
        }

        addNextButton = (Button) view.findViewById(R.id.button_add);
        addNextButton.setText(R.string.itin_add_car);
        // The button has three modes, checked in order: start the return-station search, add with
        // both stations, or add with the pickup only. It does nothing when no pickup is selected.
        addNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This searches around the return city with the same station name, and the flag
                // change makes the next row or marker selection fill selectedReturn.
                if (requestReturnStation) {
                    initPaging();
                    new CarRentalSearchTask(returnCity.getText().toString(), pickupName.getText().toString()).execute();
                    requestReturnStation = false;
                    selectAsReturnStation = true;
                } else if (selectedPickup != null && selectedReturn != null) {
                    new AddCarRentalTask().execute(selectedPickup, selectedReturn);
                } else if (selectedPickup != null) {
                    new AddCarRentalTask().execute(selectedPickup);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view is attached to this fragment only now, so restored results are shown here.
        if (resultViewVisible) {
            setupResult(places);
        }
    }

    @Override
    public void onResume() {
        // Each watcher keeps the field's text at resume time as the baseline for detecting a
        // changed search in edit mode.
        if (searchDetectors != null) {
            pickupCity.getEditText().removeTextChangedListener(searchDetectors[0]);
            returnCity.getEditText().removeTextChangedListener(searchDetectors[1]);
            pickupName.getEditText().removeTextChangedListener(searchDetectors[2]);
        }
        searchDetectors = new NewSearchDetector[]{new NewSearchDetector(pickupCity.getEditText()),
                new NewSearchDetector(returnCity.getEditText()), new NewSearchDetector(pickupName.getEditText())};
        pickupCity.getEditText().addTextChangedListener(searchDetectors[0]);
        returnCity.getEditText().addTextChangedListener(searchDetectors[1]);
        pickupName.getEditText().addTextChangedListener(searchDetectors[2]);
        if (map != null) {
            map.setOnMarkerClickListener(this);
        }
        isRunning = true;
        updateDateViews();
        super.onResume();
    }

    /**
     * Fills the return city and time from the event's start; with no event, the return is set one
     * day after the pickup.
     */
    private void setupArrivalViews(TLEvent event) {
        if (event != null) {
            returnCity.setText(event.getStartLocationString());
            to.setTime(event.getStartDate());
        } else {
            to.setTime(from.getTime());
            to.add(Calendar.DATE, 1);
        }
    }

    /**
     * Fills the pickup city and time from the event's end; with no event, the pickup is set one
     * day before the return.
     */
    private void setupDepartureViews(TLEvent event) {
        if (event != null) {
            pickupCity.setText(event.getEndLocationString());
            from.setTime(event.getEndDate());
        } else {
            from.setTime(to.getTime());
            from.add(Calendar.DATE, -1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Later code casts the activity to FragmentCallback for showMarkersOnMap,
        // onItineraryRequestUpdate and replaceEvent.
        if (!(activity instanceof FragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }


    @Override
    public void onStop() {
        if (map != null) {
            // Detaches this fragment from marker clicks while it is stopped.
            map.setOnMarkerClickListener(null);
        }
        isRunning = false;
        super.onStop();
    }

    /**
     * In single-pane mode a map fragment is placed in map_container, and map and mapHelper are set
     * only once its callback fires, so they are null until then; addMarkersToMap and onItemClick
     * check for that. In dual-pane mode the container is hidden and the activity's shared map and
     * helper are used instead.
     */
    private void setupMapIfNeed() {
        if (mapContainer != null) {
            if (!Utils.isDualPane()) {
                mapFrag = TLMapFragment.newInstance(new TLMapFragment.TLMapCallBack() {
                    @Override
                    public void onMapCreated() {
                        Log.v(TAG, "mapFrag.getMap()");
                        map = mapFrag.getMap();

                        if (map != null) {
                            mapHelper = new MapHelper(getActivity(), map, mapFrag.getView());
                            map.setOnMarkerClickListener(CarRentalSearchFragment.this);
                            // Restored results get their markers once the map exists.
                            if (resultViewVisible) {
                                addMarkersToMap();
                            }
                        } else {
                            Log.w(TAG, "map is null");
                        }
                    }
                });


                getFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commit();
            } else {
                mapContainer.setVisibility(View.GONE);
                if (Utils.isDualPane()) {
                    map = ((MainActivity) getActivity()).getMap();
                    map.setOnMarkerClickListener(this);
                    mapHelper = ((MainActivity) getActivity()).getMapHelper();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The results are saved, but the restore code reads them back only when ARG_RESULT is
        // true.
        if (places != null) {
            outState.putSerializable(ARG_PLACES, places);
        }
        if (pageTokens != null) {
            outState.putString(ARG_NEXT_PAGE, pageTokens.get(page + 1));
        }
        outState.putBoolean(ARG_RESULT, resultViewVisible);
        if (pickupCity != null) {
            outState.putString(ARG_CITYS, pickupCity.getText().toString());
        }
        if (pickupName != null) {
            outState.putString(ARG_NAME, pickupName.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_calendar:
                showDatePicker();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing for an empty list. In dual-pane mode the markers go through the activity
     * callback; otherwise they are drawn through mapHelper, which may not exist yet.
     */
    private void addMarkersToMap() {
        if (places.size() > 0) {
            if (Utils.isDualPane()) {
                ((FragmentCallback) getActivity()).showMarkersOnMap(places);
            } else {
                if (mapHelper != null) {
                    mapHelper.showMarkers(places);
                } else {
                    Log.w(TAG, "no maphelper");
                }
            }
        }
    }

    /**
     * Refreshes every date, time and day-count label from the from/to calendars.
     */
    private void updateDateViews() {
        ((TextView) dateContainer.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(from.getTime()));
        ((TextView) dateContainer.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(from.getTime()));

        departureTimeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(from.getTime()));
        arrivalTimeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(to.getTime()));

        departureDateButton.setText(DateFormat.getDateInstance().format(from.getTime()));
        arrivalDateButton.setText(DateFormat.getDateInstance().format(to.getTime()));

        departureDateText.setText(DateFormat.getDateInstance(DateFormat.FULL).format(from.getTime()));
        arrivalDateText.setText(DateFormat.getDateInstance(DateFormat.FULL).format(to.getTime()));

        // The number of calendar days between pickup and return, regardless of time of day; for
        // example, Monday 22:00 to Tuesday 08:00 gives 1.
        int days = DateUtils.julianDay(to) - DateUtils.julianDay(from);
        // The listener is detached while the value is set, so this programmatic change cannot
        // reach NumberPickerListener. That listener would reset to to from plus whole days and
        // lose to's own time: from Monday 10:00 to Wednesday 09:00 gives 2, and the listener would
        // move the return to Wednesday 10:00.
        numberPicker.setOnValueChangeListener(null);

        numberPicker.setValue(days);

        numberPicker.setOnValueChangeListener(new NumberPickerListener());
    }


    /**
     * Must run before a fresh search, because CarRentalSearchTask reads pageCache and pageTokens.
     * The null token for page 0 makes the task geocode the city for the first page.
     */
    private void initPaging() {
        page = 0;
        pageCache = new SparseArray<>(3);
        pageTokens = new SparseArray<>();
        pageTokens.put(0, null);
    }

    /**
     * Loads the current page into the list. city and name are used only for a page without a
     * token, which is why the paging calls pass null for both.
     */
    private class CarRentalSearchTask extends ExceptionAsyncTask<Void, Void, ArrayList<PlacesResult>> {
        private final String city;
        private final String name;

        public CarRentalSearchTask(String city, String name) {
            this.city = city;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            // Stops photo downloads for the old rows before the list is replaced.
            if (imgLoader != null) {
                imgLoader.cancelAllDownloads();
            }
            progressDialog = TLProgressDialog.show(getActivity());
            Tracking.track(Tracking.TRACK_KEYS.CAR_RENTAL_SEARCH);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<PlacesResult> doInBackground() throws IOException, JSONException {
            ArrayList<PlacesResult> result;
            // A cached page is returned as is. This is how onBackPressed shows an earlier page
            // without a request.
            ArrayList<PlacesResult> cache = pageCache.get(page);
            if (cache == null) {
                result = null;
                PlacesParser parser = null;
                // For the first page, the city is geocoded to at most one address, and rental
                // places around it are queried with the station name as keyword. If geocoding
                // finds nothing, the result stays null and onPostExecute shows the no-result
                // alert.
                if (pageTokens.get(page) == null) {
                    ArrayList<Address> addresses = new ArrayList<>(TLGeoCoder.getFromLocationName(city, 1));
                    if (addresses.size() > 0) {
                        Address adr = addresses.get(0);
                        parser = new PlacesParser(URLUtils.getPlacesURL(adr.getLatitude(), adr.getLongitude(), name, "car_rental", pageTokens.get(page)));
                        result = parser.parsePlaces();
                    }
                } else {
                    // Later pages are requested by their token alone, with zero coordinates and an
                    // empty keyword.
                    parser = new PlacesParser(URLUtils.getPlacesURL(0d, 0d, "", "car_rental", pageTokens.get(page)));
                    result = parser.parsePlaces();
                }

                // Only a fetched page is cached. Its next-page token, which may be null, is stored
                // under page + 1, and a null there means CarRentalAdapter adds no "next page" row.
                if (result != null && parser != null) {
                    pageCache.put(page, result);
                    pageTokens.put(page + 1, parser.getNextPageToken());
                }

            } else {
                result = cache;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Exception ex, ArrayList<PlacesResult> result) {
            // Dismissing can throw when the activity is already gone; the result is still handled
            // below.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore...
            }

            // Nothing is shown once the fragment is detached, or when ErrorUtils reports that it
            // has handled an exception.
            if (isAdded() && !ErrorUtils.handleExceptions(CarRentalSearchFragment.this, ex)) {
                if (result != null && result.size() > 0) {
                    // Markers are drawn before setupResult, which may auto-click the first row,
                    // and onItemClick reads each place's marker.
                    places = result;
                    addMarkersToMap();
                    if (!resultViewVisible) {
                        resultViewVisible = true;
                        viewSwitcher.setDisplayedChild(1);
                    }
                    setupResult(result);
                } else {
                    // An empty or missing result returns the user to the search form.
                    ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_no_result);
                    if (resultViewVisible) {
                        resultViewVisible = false;
                        viewSwitcher.setDisplayedChild(0);
                    }
                }
            }
        }
    }

    /**
     * Builds the list only while the result view is showing, with a fresh image downloader that
     * the adapter's rows use.
     */
    private void setupResult(ArrayList<PlacesResult> result) {
        if (resultViewVisible) {
            ((MainActivity) getActivity()).setOptionsMenuState("car_rental_search", MainActivity.OptionsMenuState.SHOW_NOTHING);
            if (imgLoader != null) {
                imgLoader.cancelAllDownloads();
            }
            imgLoader = new ImageDownloader();
            imgLoader.setMode(ImageDownloader.Mode.CORRECT);

            CarRentalAdapter adapter = new CarRentalAdapter(getActivity(), result);

            setListAdapter(adapter);
            listView.setOnItemClickListener(this);

            // The count includes the "next page" row, so one station plus that row still triggers
            // the auto-click. Clicking row 0 selects it at once, so addNextButton works without a
            // manual pick. The click is posted so that it runs after the list has laid out its
            // first child.
            if (listView.getAdapter().getCount() >= 2) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listView.performItemClick(listView.getChildAt(0), 0, listView.getAdapter().getItemId(0));
                    }
                });
            }

            // Keeps the "select return station" label that SearchOnclickListener set until that
            // button is pressed.
            if (!requestReturnStation) { // if not already clicked... reset buttontext
                addNextButton.setText(R.string.itin_add_car);
            }
        }
    }

    /**
     * Ignored until the map exists. The null entry is the "next page" row, which moves to the
     * following page whose token is already stored. Any other row centers the map on the station
     * at zoom 15, opens its marker's info window and records it as pickup or return depending on
     * selectAsReturnStation.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (map != null && places.size() > position) {
            view.setSelected(true);
            PlacesResult place = places.get(position);
            if (place == null) {
                page++;
                new CarRentalSearchTask(null, null).execute();
            } else {
                LatLng latlng = new LatLng(place.lat, place.lon);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
                place.getMarker().showInfoWindow();


                if (selectAsReturnStation) {
                    selectedReturn = place;
                    selectedPosition = position;
                } else {
                    selectedPickup = place;
                    selectedPosition = position;
                }
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Wraps the very list held by places and pageCache, so the null row added here is visible to
     * onItemClick. The list must be non-empty; onPostExecute only builds the adapter for a
     * non-empty result.
     */
    private class CarRentalAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ArrayList<PlacesResult> data;

        public CarRentalAdapter(Context context, ArrayList<PlacesResult> carStations) {
            this.inflater = LayoutInflater.from(context);
            this.data = carStations;
            // Appends the "next page" row only when a token for the next page exists. The
            // last-element check stops a cached list that already ends in null from getting a
            // second null row.
            if (pageTokens.get(page + 1) != null) {
                if (data.get(data.size() - 1) != null) {
                    data.add(null);
                }
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which the auto-click in setupResult passes back.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; the holder caches the three child views so findViewById runs only
            // when a row is inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_car_rental_search, null);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.address = (TextView) convertView.findViewById(R.id.adress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PlacesResult place = (PlacesResult) getItem(position);
            if (place != null) {
                // Station photos are loaded by imgLoader, which setupResult creates before this
                // adapter; stations without a photo show the car drawable.
                if (place.imageReference != null) {
                    imgLoader.download(URLUtils.getPlacesPhotosURL(place.imageReference, 100, 0), holder.image);
                } else {
                    holder.image.setImageResource(R.drawable.car_big);
                }

                holder.name.setText(place.name);
                holder.address.setText(place.address);

                // Recycled rows must always reset their background, or a row would keep an old
                // highlight.
                if (selectedPosition == position) {
                    convertView.setBackgroundResource(R.color.selection_very_transparent);
                } else {
                    convertView.setBackgroundResource(R.color.main_grey);
                }

            } else {
                holder.image.setImageResource(R.color.transparent);
                holder.name.setText(R.string.next_page);
                holder.address.setText("");
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            TextView name;
            TextView address;
        }
    }

    /**
     * Finds the clicked marker's station by its index in places, selects it like a row click and
     * scrolls the list to it. Returning false lets the map still run its default marker behavior.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        int index = 0;
        for (PlacesResult place : places) {
            if (place != null && marker.equals(place.getMarker())) {
                if (selectAsReturnStation) {
                    selectedReturn = place;
                    selectedPosition = index;
                } else {
                    selectedPickup = place;
                    selectedPosition = index;
                }
                listView.requestFocusFromTouch();
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.setSelection(index);
                break;
            }
            index++;
        }
        return false;
    }

    /**
     * Pops back to this fragment's back-stack entry and keeps that entry (flag 0), then fills the
     * field. Code 100 is the pickup field and any other code is the return field.
     */
    @Override
    public void onAddressSelected(int requestType, String address) {
        getFragmentManager().popBackStackImmediate("car_rental_search", 0);
        if (requestType == 100) {
            pickupCity.setText(address);
        } else {
            returnCity.setText(address);
        }
    }

    /**
     * The coordinates are dropped; the city text is geocoded again when a search runs.
     */
    @Override
    public void onAddressSelected(int requestType, String address, double latitude, double longitude) {
        onAddressSelected(requestType, address);
    }

    /**
     * Picking a new pickup day keeps the rental length: the return becomes the pickup plus the
     * picker's day count, at the pickup's time of day. For example, a 3-day rental moved to start
     * Friday 10:00 ends Monday 10:00.
     */
    private void showDatePicker() {
        MainActivity activity = (MainActivity) getActivity();
        activity.showDatePicker(from, new DatePickerFragment.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                from.set(year, month, dayOfMonth);
                to.setTime(DateUtils.addDays(from.getTime(), numberPicker.getValue()));
                updateDateViews();
            }
        });
    }

    /**
     * Back first steps to the previous cached page, then from the result list to the form while
     * restoring the add-event menu. It returns false on the form so the activity handles back
     * itself.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        if (page > 0) {
            page--;
            new CarRentalSearchTask(null, null).execute();
            handled = true;
        } else if (resultViewVisible) {
            viewSwitcher.showPrevious();
            resultViewVisible = false;
            ((MainActivity) getActivity()).setOptionsMenuState("car_rental_search", MainActivity.OptionsMenuState.SHOW_ADD_EVENT);
            handled = true;
        }
        return handled;
    }


    /**
     * Lets the user pick the return day; updateDateViews attaches a fresh number picker listener
     * once a day is chosen.
     */
    private final class OnArrivalDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            numberPicker.setOnValueChangeListener(null);
            MainActivity activity = (MainActivity) getActivity();
            activity.showDatePicker(to, new DatePickerFragment.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                    to.set(year, month, dayOfMonth);
                    if (DateUtils.julianDay(from) == DateUtils.julianDay(to)) {
                        from.setTime(to.getTime());
                        from.add(Calendar.HOUR, -1);

                    } else {
                        // A return day before the pickup pulls the pickup to one day before the
                        // return.
                        if (from.after(to)) {
                            from.setTime(to.getTime());
                            from.add(Calendar.DATE, -1);
                        }
                    }
                    updateDateViews();
                }
            });

        }
    }

    /**
     * Changing the day count sets the return to the pickup plus that many days, at the pickup's
     * time of day. The year is capped at 3000.
     */
    private final class NumberPickerListener implements NumberPickerView.OnValueChangeListener {
        @Override
        public void onValueChange(NumberPickerView picker, int newVal) {
            if (isRunning) {
                to.setTime(from.getTime());
                to.add(Calendar.DATE, newVal);
                if (to.get(Calendar.YEAR) > 3000) {
                    to.set(Calendar.YEAR, 3000);
                }
                updateDateViews();
            }
        }
    }

    /**
     * Only in edit mode: once a field differs from the text it had when the watcher was added, the
     * save button turns into a new-search button. It does not switch back if the text is restored.
     */
    private final class NewSearchDetector implements TextWatcher {
        private String originalText;

        public NewSearchDetector(EditText editText) {
            originalText = editText.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editEvent != null) {
                if (!originalText.equals(s.toString())) {
                    searchButton.setText(R.string.new_search);
                    searchButton.setOnClickListener(new SearchOnclickListener());
                }
            }
        }
    }


    /**
     * Clears earlier selections and starts a fresh paged search around the pickup city when the
     * city is filled in.
     */
    private final class SearchOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), pickupName.getEditText());

            selectedPickup = null;
            selectedReturn = null;
            if (isValid()) {
                initPaging();
                new CarRentalSearchTask(pickupCity.getText().toString(), pickupName.getText().toString()).execute();
            }
            // When a return city is entered, the first press of addNextButton will search return
            // stations, and selections made until then still fill selectedPickup.
            requestReturnStation = false;
            selectAsReturnStation = false;
            if (returnCity.getText().length() > 0) {
                Log.d(TAG, "Set requestReturnStation to true");
                addNextButton.setText(R.string.rent_car_select_return_station);
                requestReturnStation = true;
                selectAsReturnStation = false;
            }
        }

        /**
         * The pickup city is the only mandatory field; if it is empty, an error is shown on the
         * field.
         */
        private boolean isValid() {
            boolean valid;

            if (pickupCity.getText().length() > 0) {
                valid = true;
            } else {
                pickupCity.getEditText().setError(getString(R.string.mandatory_field));
                valid = false;
            }
            return valid;
        }
    }

    /**
     * Sends only the edited pickup and return times for the event's component id, then asks the
     * activity to reload the itinerary.
     */
    private final class SaveOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), pickupName.getEditText());

            String url = URLUtils.getUpdateDatesUrl(editEvent.cid, from.getTime(), to.getTime());
            new HttpUtils.XmlHttpAccessTask(CarRentalSearchFragment.this, true, url) {
                @Override
                public void onPostExecute(String result, Fragment fragment, Activity activity) {
                    ((FragmentCallback) CarRentalSearchFragment.this.getActivity()).onItineraryRequestUpdate(true);
                }
            }.execute();
        }
    }

    /**
     * Takes the pickup station and an optional return station, fetches place details for each by
     * reference, builds the car rental trip command from them and the from/to times, and posts it
     * in a batch. The result is the post's ok flag.
     */
    private class AddCarRentalTask extends ExceptionAsyncTask<PlacesResult, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (imgLoader != null) {
                imgLoader.cancelAllDownloads();
            }
            progressDialog = TLProgressDialog.show(getActivity());
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            ArrayList<PlacesResult> stations = new ArrayList<>();
            stations.addAll(Arrays.asList(getParams()));

            // There is always at least one parameter, since addNextButton runs this task only with
            // a selected pickup.
            String url = URLUtils.getPlacesDetailsURL(stations.get(0).reference);
            JSONObject from_details = new JSONObject(HttpUtils.doHttpGet(url));

            JSONObject to_details = null;
            if (stations.size() > 1) {
                url = URLUtils.getPlacesDetailsURL(stations.get(1).reference);
                to_details = new JSONObject(HttpUtils.doHttpGet(url));
            }

            JSONObject cmd = JSONTripEditUtils.getJsonEventCarRental(stations, from_details, to_details, from, to);
            cmd = JSONTripEditUtils.createTrips(cmd);

            return new AddTripCmdBatchPost().addTrips(cmd).isOk();
        }

        @Override
        protected void onPostExecute(Exception ex, Boolean ok) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore...
            }
            // On success an edited event is replaced, and otherwise the itinerary is reloaded. A
            // false or missing flag shows the server error.
            if (isAdded() && !ErrorUtils.handleExceptions(CarRentalSearchFragment.this, ex)) {
                if (ok != null && ok) {
                    FragmentCallback activity = (FragmentCallback) getActivity();
                    if (activity != null) {
                        if (editEvent != null) {
                            activity.replaceEvent(editEvent);
                        } else {
                            activity.onItineraryRequestUpdate(true);
                        }
                    }
                    Log.i(TAG, "added car rental successfully");
                } else {
                    ErrorUtils.showInfo(getFragmentManager(), R.string.server_err);
                }
            }
        }
    }
}
