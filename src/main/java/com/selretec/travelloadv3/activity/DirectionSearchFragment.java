/*
 * Runs a route search between two addresses and adds the chosen result to the itinerary as a new
 * trip. The search can be for driving, walking or public transit, and can also re-plan an existing
 * trip. The user picks the two ends through a location chooser, either as text that is geocoded
 * here or as text with coordinates, and sets a departure or arrival time on one shared Calendar. A
 * search runs in a background task and fills a result table. Picking a row shows its steps, the
 * transit agencies and its map line. The add button then sends the selected result as trip events
 * and refreshes or replaces entries in the itinerary. The addresses, the Calendar, isArrival, idx
 * and the single progress dialog are fields read by many listeners and tasks, so a change to one
 * affects every step that reads it.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.map.JSONDirection;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.JSONRouteUtils;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTransit;
import com.selretec.travelloadv3.model.transit.JSONTransitParser;
import com.selretec.travelloadv3.model.transit.JSONTransitStep;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.TLGeoCoder;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AndroidTimePickerFragment;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.ItineraryListAdapter;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionSearchFragment extends Fragment implements
		LocationChooserFragment.LocationChooserCallback, EventAddable {

	private static final String TAG = "travelloadV3.DirectionSearchFragment";

	/**
	 * One-shot flags for the arguments bundle. onCreateView clicks the matching transport radio
	 * button and then removes the key, so the preset is applied only once when the view is
	 * rebuilt.
	 */
	private static final String ARG_TRANSIT = "arg_transit";
	private static final String ARG_WALK = "arg_walk";

	/**
	 * Bundle keys for the two resolved addresses, written by onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String KEY_DEPARTURE = "key_departure";
	private static final String KEY_ARRIVAL = "key_arrival";

	/**
	 * Cache name under which route search results are stored. After a successful save,
	 * SaveRouteTask renames that cache entry after the new trip.
	 */
	private static final String SEARCHTEMP = "searchtemp";

	private ClearableEditText departureLocation;
	/**
	 * The resolved departure point; null until the user picks one, and a null value blocks the
	 * search in isValid. The same holds for arrival below.
	 */
	private Address departure;

	private ClearableEditText arrivalLocation;
	private Address arrival;

	/**
	 * Transport mode for the next search. The radio group listener changes it, and it falls back
	 * to DRIVE for any unknown button id.
	 */
	private Mode mode = Mode.DRIVE;

	private RadioGroup type;
	private ViewFlipper viewFlipper;
	private FrameLayout mapContainer;
	private LinearLayout dateContainer;
	/**
	 * True while the result page (child 1 of the flipper) is shown. The back key then returns to
	 * the query page instead of leaving the fragment.
	 */
	private boolean resultViewVisible;
	/**
	 * Shared date and time for searching and saving. Date pickers change only the day, time
	 * pickers change only hour and minute, and isArrival decides whether the value is the wanted
	 * departure or arrival time.
	 */
	private Calendar calendar;
	private boolean isArrival;
	/**
	 * The single progress dialog shared by every task here. Each task replaces it in onPreExecute
	 * and dismisses it in onPostExecute, ignoring any failure.
	 */
	private AlertDialog progressDialog = null;
	private Button departureTimeButton;
	private Button arrivalTimeButton;
	private ViewGroup dateButtonContainer;
	private TextView dateButtonText;
	private Button searchButton;
	private JSONDirection selectedDirection;
	private ListView instructionsList;
	private RadioButton radioDeparture;
	private RadioButton radioArrival;
	private AddEventData eventData;
	private TableLayout resultTable;
	/**
	 * Index of the selected result in the current result list. Row clicks set it, and map clicks
	 * step it forward. Table children are offset by one because of the header row.
	 */
	int idx = 0;
	private GoogleMap map;
	private MapHelper mapHelper;
	public boolean mapVisible;
	/**
	 * Start and end markers built by the last route search and reused when the route line is
	 * redrawn. Transit searches do not set them.
	 */
	private ArrayList<MapHelper.MapMarker> markers;
	private TLEvent editEvent;
	/**
	 * Set once the user edits either address text while re-planning an existing event. After that,
	 * the search button always runs a new search instead of offering to keep the route and save
	 * only the times.
	 */
	public boolean editEventRequiresNewSearch;
	/**
	 * Length of the edited event in milliseconds, from its opening departure to its closing
	 * arrival. doSave uses it to shift both ends when only the time changes.
	 */
	long editEventDuration;

	private TLMapFragment mapFrag;

	/**
	 * Transport modes, each with its request keys, map pin drawable and a ctp code. The code is
	 * compared with TLEvent.ctp when editing. BICYCLE shares the code "WALK" and has no radio
	 * button in the listener below.
	 */
	public enum Mode {
		DRIVE("add_drive", "driving", "add_drive", R.drawable.map_drive,
				"DRIVE"), WALK("add_walk", "walking", "add_walk",
				R.drawable.map_walk, "WALK"), TRANSIT("add_transit", "transit",
				"add_rail", R.drawable.map_rail, "RAIL"), BICYCLE("add_bicycle",
				"bicycling", "add_bike", R.drawable.pin_default, "WALK");

		public final String googleUrlMode;
		public final String selretecUrlCmd;
		public final String selretecJSONCmd;
		public final int mapPinDrawableId;
		public final String ctp;

		/**
		 * The first argument is stored in selretecUrlCmd and the second in googleUrlMode, so the
		 * parameter names do not line up with the field names. The enum lines above list them in
		 * that order.
		 */
		private Mode(final String selretecMtiId, final String googleApiId,
				String selretecJSONCmd, int mapPinDrawableId, String ctp) {
			this.googleUrlMode = googleApiId;
			this.selretecUrlCmd = selretecMtiId;
			this.selretecJSONCmd = selretecJSONCmd;
			this.mapPinDrawableId = mapPinDrawableId;
			this.ctp = ctp;
		}
	}

	/**
	 * Packs the inputs into the arguments bundle so the fragment can be rebuilt by the framework.
	 * data and editEvent are alternative ways to prefill the form; either may be null.
	 */
	public static DirectionSearchFragment newInstance(AddEventData data,
			boolean isWalk, boolean isTransit, TLEvent editEvent) {
		DirectionSearchFragment fragment = new DirectionSearchFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_WALK, isWalk);
		args.putBoolean(ARG_TRANSIT, isTransit);
		args.putSerializable("event_data", data);
		args.putSerializable("edit_event", editEvent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default start time is set before any restore, and onCreateView may overwrite it from
		// the event data or the edited event.
		calendar = TLItinerary.getNewEventDefaultStartDate();

		// Only the two addresses survive recreation this way. The mode, time and results are built
		// again from the arguments or from the user.
		if (savedInstanceState != null) {
			departure = savedInstanceState.getParcelable(KEY_DEPARTURE);
			arrival = savedInstanceState.getParcelable(KEY_ARRIVAL);
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_directions_search,
				container, false);
		// The root view takes focus so that its key listener receives the back key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean handled = false;
				// Back on ACTION_DOWN either leaves the results or pops this fragment. Every event
				// that is not ACTION_DOWN, such as the matching key up, is also reported as
				// handled, so no key up reaches other handlers.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Check if the results is currently shown
						// If so, switch back to the query.
						if (resultViewVisible) {
							viewFlipper.setDisplayedChild(0);
							resultViewVisible = false;
							((MainActivity) getActivity())
									.setOptionsMenuState(
											"directions_search",
											MainActivity.OptionsMenuState.SHOW_ADD_EVENT);
						} else {
							getActivity().getSupportFragmentManager()
									.popBackStack();
						}

						handled = true;
					}
				} else {
					handled = true;
				}

				return handled;
			}
		});

		initViews(view);

		if (getArguments() != null) {

			// eventData is read only while the field is still null, and the key is then removed
			// from the arguments. A rebuilt view therefore does not prefill the form again or
			// start another geocode.
			if (eventData == null) {
				eventData = (AddEventData) getArguments().getSerializable(
						"event_data");
				getArguments().remove("event_data");

				if (eventData != null) {
					if (eventData.address != null) {
						arrivalLocation.setText(eventData.address);
						arrival = new Address(Locale.getDefault());
						arrival.setFeatureName(eventData.address);

						// A latitude of exactly 0 counts as "no coordinates", so the address text
						// is geocoded for one match. The Address object stays assigned meanwhile,
						// and the search could run with its default coordinates before the geocode
						// finishes.
						if (eventData.latitude != 0) {
							arrival.setLatitude(eventData.latitude);
							arrival.setLongitude(eventData.longitude);
						} else {
							new GeocoderHelperTask(eventData.address, 1) {
								@Override
								protected void onPostExecute(
										List<Address> listAddress) {
									// An empty list, a null first entry, or a missing latitude or
									// longitude means the place was not found. The arrival field
									// is then cleared so isValid will block the search.
									if (listAddress.isEmpty()
											|| listAddress.get(0) == null
											|| !listAddress.get(0)
													.hasLatitude()
											|| !listAddress.get(0)
													.hasLongitude()) {
										Toast.makeText(getActivity(),
												R.string.city_not_found,
												Toast.LENGTH_LONG).show();
										arrivalLocation.setText("");
										arrival = null;
									} else {
										arrival.setLatitude(listAddress.get(0)
												.getLatitude());
										arrival.setLongitude(listAddress.get(0)
												.getLongitude());
									}
									super.onPostExecute(listAddress);
								}
							}.execute();
						}
					} else if (eventData.event != null) {
						// Adding before an event means arriving at its start and leaving from
						// where the previous event ends. Adding after means leaving when the event
						// ends and heading to the next event's start. If a neighbour has no
						// location, that side stays empty.
						isArrival = eventData.isAddBefore();
						if (isArrival) {
							calendar.setTime(eventData.event.getStartDate());
							setupArrivalViews(eventData.event);
							setupDepartureViews(eventData.event
									.getPreviousEvent());
						} else {
							calendar.setTime(eventData.event.getEndDate());
							setupArrivalViews(eventData.event.getNextEvent());
							setupDepartureViews(eventData.event);
						}
					} else {
						ErrorUtils
								.handleExceptionsToast(
										getActivity(),
										new RuntimeException(
												"Received EventData, but neither address nor event: "
														+ eventData));
					}
				}
			}
			// Runs whether or not event data was given, so the date header and time buttons always
			// match the calendar and isArrival.
			updateDateViews();
			if (getArguments().getBoolean(ARG_WALK)) {
				getArguments().remove(ARG_WALK);
				// performClick checks the radio button, which fires the group listener and sets
				// mode, just as a user tap would.
				view.findViewById(R.id.radio_walk).performClick();
			}
			if (getArguments().getBoolean(ARG_TRANSIT)) {
				getArguments().remove(ARG_TRANSIT);
				view.findViewById(R.id.radio_transit).performClick();
			}

			// Handle edit
			if (editEvent == null) {
				// Re-planning mode. The button text changes and the form is filled from the trip's
				// opening and closing events. Unlike event_data, this argument is not removed; the
				// null check keeps it from being reapplied while editEvent is already set.
				editEvent = (TLEvent) getArguments().getSerializable("edit_event");
				if (editEvent != null) {
					// Prepare searching instead of adding
					searchButton.setText(R.string.new_search);

					// Fill search parameters
					TLEvent open = editEvent.getOpenEvent();
					TLEvent close = editEvent.getCloseEvent();
					departureLocation.setText(open.dlo);
					arrivalLocation.setText(close.alo);
					// The departure time becomes the calendar value, while isArrival keeps its
					// current value. So re-planning starts as a departure-time search unless the
					// user switches.
					calendar.setTime(open.getDepartureDate());
					updateDateViews();

					// Remember duration
					editEventDuration = close.getArrivalDate().getTime()
							- open.getDepartureDate().getTime();

					// Remember addresses
					departure = open.getAddress(true);
					arrival = close.getAddress(false);

					// Select the transport mode
					if (editEvent.ctp.equals("DRIVE")) {
						view.findViewById(R.id.radio_car).performClick();
					} else if (editEvent.ctp.equals("WALK")) {
						view.findViewById(R.id.radio_walk).performClick();
					} else {
						view.findViewById(R.id.radio_transit).performClick();
					}
				}

			}
		}

		return view;
	}

	/**
	 * Uses the event's start location as the arrival address, keeping the current field if the
	 * event or its location is null.
	 */
	private void setupArrivalViews(TLEvent evt) {
		if (evt != null) {
			LatLng startLocation = evt.getStartLocation();

			if (startLocation != null) {
				arrivalLocation.setText(evt.getStartLocationString());
				arrival = new Address(Locale.getDefault());
				arrival.setFeatureName(evt.getStartLocationString());
				arrival.setLatitude(startLocation.latitude);
				arrival.setLongitude(startLocation.longitude);
			}
		}
	}

	/**
	 * The mirror of setupArrivalViews: the event's end location becomes the departure address.
	 */
	private void setupDepartureViews(TLEvent evt) {
		if (evt != null) {
			LatLng endLocation = evt.getEndLocation();

			if (endLocation != null) {
				departureLocation.setText(evt.getEndLocationString());
				departure = new Address(Locale.getDefault());
				departure.setFeatureName(evt.getEndLocationString());
				departure.setLatitude(endLocation.latitude);
				departure.setLongitude(endLocation.longitude);
			}
		}
	}

	/**
	 * The watchers record the field texts as they are at resume time. Any later change, such as a
	 * pick from the location chooser, marks an edited trip as needing a new search. A watcher is
	 * added on every resume.
	 */
	@Override
	public void onResume() {
		// Handle edit
		departureLocation.getEditText().addTextChangedListener(
				new NewSearchDetector(departureLocation.getEditText()));

		arrivalLocation.getEditText().addTextChangedListener(
				new NewSearchDetector(arrivalLocation.getEditText()));

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the result-cycling click listener set in setupSearchResults. In dual pane the
		// map belongs to the activity, so the listener would otherwise outlive this screen.
		if (map != null) {
			map.setOnMapClickListener(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null address is simply left out, and onCreate then restores it as null.
		if (departure != null) {
			outState.putParcelable(KEY_DEPARTURE, departure);
		}
		if (arrival != null) {
			outState.putParcelable(KEY_ARRIVAL, arrival);
		}
	}

	private void initViews(View view) {
		mapContainer = (FrameLayout) view.findViewById(R.id.map_container);

		dateContainer = (LinearLayout) view.findViewById(R.id.date_container);

		viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

		// Each ClearableEditText gets its own inner id, so the two inner fields do not share an id
		// in one layout.
		departureLocation = (ClearableEditText) view.findViewById(R.id.dep_location);
		departureLocation.setEditId(R.id.clearable1);
		departureLocation.setHint(R.string.hint_departure);

		arrivalLocation = (ClearableEditText) view.findViewById(R.id.arr_location);
		arrivalLocation.setEditId(R.id.clearable2);
		arrivalLocation.setHint(R.string.hint_arrival);

		type = (RadioGroup) view.findViewById(R.id.radioGroup1);
		departureTimeButton = (Button) view.findViewById(R.id.button_dep_time);
		arrivalTimeButton = (Button) view.findViewById(R.id.button_arr_time);
		instructionsList = (ListView) view.findViewById(R.id.list);
		resultTable = (TableLayout) view
				.findViewById(R.id.directions_result_table);
		radioDeparture = (RadioButton) view
				.findViewById(R.id.radio_button_departure);

		radioArrival = (RadioButton) view.findViewById(R.id.radio_button_arrival);

		dateButtonContainer = (ViewGroup) view
				.findViewById(R.id.date_button_container);
		dateButtonText = (TextView) view.findViewById(R.id.date_button_text);

		dateButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		// Only the arrival button's state changes isArrival here. Checking the departure button
		// affects it only if the two buttons share a group that unchecks the arrival one.
		radioArrival
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked) {
						isArrival = isChecked;
					}
				});

		arrivalTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Tapping a time button first switches the meaning of the calendar to that side
				// and updates the labels, then opens a picker that writes only hour and minute
				// into the shared calendar.
				isArrival = true;
				updateDateViews();
				AndroidTimePickerFragment tp = new AndroidTimePickerFragment();
				tp.setListener(new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(final TimePicker timePicker,
							final int hour, final int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						updateDateViews();
					}
				});
				tp.setArguments(tp, R.string.event_rail_arrival,
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE));
				tp.show(getActivity().getSupportFragmentManager(),
						"time_picker");
			}
		});

		departureTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				isArrival = false;
				updateDateViews();
				AndroidTimePickerFragment tp = new AndroidTimePickerFragment();
				tp.setListener(new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(final TimePicker timePicker,
							final int hour, final int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						updateDateViews();
					}
				});
				tp.setArguments(tp, R.string.event_rail_departure,
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE));
				tp.show(getActivity().getSupportFragmentManager(),
						"time_picker");
			}
		});

		view.findViewById(R.id.date_container).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						Utils.hideKeyboard(getActivity(), v);

						showDatePicker();
					}
				});

		type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final RadioGroup group,
					final int checkedId) {
				switch (checkedId) {
				case R.id.radio_car:
					mode = Mode.DRIVE;
					break;
				case R.id.radio_transit:
					mode = Mode.TRANSIT;
					break;
				case R.id.radio_walk:
					mode = Mode.WALK;
					break;
				default:
					mode = Mode.DRIVE;
					break;
				}
			}
		});

		searchButton = (Button) view.findViewById(R.id.button_search);
		searchButton.setOnClickListener(new SearchOnClickListener());

		// Returning true consumes every touch, so the text field never takes focus or opens a
		// keyboard. A press instead opens the location chooser with request code 100.
		// onAddressSelected uses that code to tell the departure field from the arrival one (101).
		departureLocation.getEditText().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(final View v,
							final MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							departureLocation.getEditText().setError(null);
							((MainActivity) getActivity())
									.openLocationChooser(100, departureLocation
											.getText().toString(),
											DirectionSearchFragment.this);
						}

						return true;
					}
				});

		arrivalLocation.getEditText().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(final View v,
							final MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							arrivalLocation.getEditText().setError(null);
							((MainActivity) getActivity())
									.openLocationChooser(101, arrivalLocation
											.getText().toString(),
											DirectionSearchFragment.this);
						}

						return true;
					}
				});
	}

	/**
	 * Called on every search. In single pane it puts a new map fragment into the container, and
	 * map and mapHelper are only set once that map reports it was created. In dual pane it hides
	 * the container and reuses the activity's map and helper.
	 */
	private void setupMapIfNeed() {
		if (mapContainer != null) {
			if (!Utils.isDualPane()) {
				mapFrag = TLMapFragment
						.newInstance(new TLMapFragment.TLMapCallBack() {
							@Override
							public void onMapCreated() {
								Log.v(TAG, "mapFrag.getMap()");
								map = mapFrag.getMap();
								if (map != null) {
									mapHelper = new MapHelper(getActivity(),
											map, mapFrag.getView());
								} else {
									Log.w(TAG, "map is null");
								}
							}
						});

				getFragmentManager().beginTransaction()
						.replace(R.id.map_container, mapFrag).commit();

			} else {
				mapContainer.setVisibility(View.GONE);
				map = ((MainActivity) getActivity()).getMap();
				mapHelper = ((MainActivity) getActivity()).getMapHelper();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is checked for FragmentCallback, but other code here also casts it to
		// MainActivity, so in practice it must be both.
		if (!(activity instanceof FragmentCallback)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
	}

	/**
	 * Writes the calendar into the date header and date button. The active side's time button
	 * shows the time in the main colour and the other shows the no-time text in black. The
	 * matching radio button is checked so its state follows isArrival.
	 */
	private void updateDateViews() {
		((TextView) dateContainer.findViewById(R.id.date_header_title))
				.setText(DateUtils.getWeekdayString(calendar.getTime()));
		((TextView) dateContainer.findViewById(R.id.date_header_title_right))
				.setText(DateUtils.getDateString(calendar.getTime()));

		final DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		dateButtonText.setText(df.format(calendar.getTime()));

		if (isArrival) {
			departureTimeButton.setText(R.string.no_time);
			departureTimeButton.setTextColor(Utils.getColor(R.color.black));
			arrivalTimeButton.setText(DateFormat.getTimeInstance(
					DateFormat.SHORT).format(calendar.getTime()));
			arrivalTimeButton.setTextColor(Utils.getColor(R.color.main));

			radioArrival.setChecked(true);
		} else {
			departureTimeButton.setText(DateFormat.getTimeInstance(
					DateFormat.SHORT).format(calendar.getTime()));
			departureTimeButton.setTextColor(Utils.getColor(R.color.main));

			arrivalTimeButton.setText(R.string.no_time);
			arrivalTimeButton.setTextColor(Utils.getColor(R.color.black));

			radioDeparture.setChecked(true);
		}
	}

	/**
	 * Handles the search button. A new trip always searches. An edited trip may instead only have
	 * its times updated.
	 */
	private final class SearchOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			if (editEvent == null) {
				doSearch();
			} else {
				// The save-only offer needs all of these: the address texts were not changed, the
				// mode code matches the trip's, the mode is not transit, and the trip is not a
				// booking. Otherwise a new search is required.
				if (!editEventRequiresNewSearch
						&& editEvent.ctp.equals(mode.ctp)
						&& mode != Mode.TRANSIT && !editEvent.isBooking()) {
					showSaveSearchDialog();
				} else {
					doSearch();
				}
			}
		}

		private void showSaveSearchDialog() {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.newEvent_edit_route_save)
					.setPositiveButton(R.string.search,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									doSearch();
								}
							})
					.setNegativeButton(R.string.save,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									doSave();
								}
							}).show();
		}

		/**
		 * Keeps the trip's length and moves it to the calendar time. For example, a 45-minute trip
		 * searched by arrival at 10:00 gets departure 09:15 and arrival 10:00. By departure at
		 * 10:00 it ends at 10:45.
		 */
		protected void doSave() {
			Date departure = null;
			Date arrival = null;

			if (isArrival) {
				departure = new Date(calendar.getTimeInMillis()
						- editEventDuration);
				arrival = calendar.getTime();
			} else {
				departure = calendar.getTime();
				arrival = new Date(calendar.getTimeInMillis() + editEventDuration);
			}

			String url = URLUtils.getUpdateDatesUrl(editEvent.cid, departure, arrival);

			// Only the two dates are sent. On completion the whole itinerary is reloaded, and the
			// response body is not checked.
			new HttpUtils.XmlHttpAccessTask(DirectionSearchFragment.this, true, url) {
				@Override
				public void onPostExecute(String xmlString, Fragment fragment,
						Activity activity) {
					((FragmentCallback) getActivity()).onItineraryRequestUpdate(true);
				}
			}.execute();
		}

		/**
		 * The selection is cleared first, so the add button does nothing until a row of the new
		 * results is picked. In single pane the map is shown and the menu is switched before the
		 * background search starts.
		 */
		private void doSearch() {
			selectedDirection = null;

			if (isValid()) {
				setupMapIfNeed();

				if (!Utils.isDualPane()) {
					((MainActivity) getActivity()).setOptionsMenuState(
							"directions_search",
							MainActivity.OptionsMenuState.SHOW_DIRECTIONS_RESULT);

					setResultsMapVisibility(true);
					getActivity().invalidateOptionsMenu();
				}

				if (mode == Mode.TRANSIT) {
					new SearchTransitTask(mode).execute(departure, arrival);
				} else {
					new SearchRouteTask(mode).execute(departure, arrival);
				}
			}
		}

		/**
		 * Checks both fields, so both show their error at once when both are empty.
		 */
		private boolean isValid() {
			boolean result = true;

			if (departure == null) {
				departureLocation.getEditText().setError(
						getString(R.string.mandatory_field));
				result = false;
			}

			if (arrival == null) {
				arrivalLocation.getEditText().setError(
						getString(R.string.mandatory_field));
				result = false;
			}

			return result;
		}
	}

	/**
	 * Geocodes a typed address in the background, asking for up to five matches and keeping the
	 * first one. The field is cleared when the task starts and filled again with the resolved
	 * address text.
	 */
	private class GeoCodeTask extends ExceptionAsyncTask<String, Void, ArrayList<Address>> {
		private final boolean isArrival;

		public GeoCodeTask(final boolean isArrival) {
			this.isArrival = isArrival;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isArrival) {
				arrivalLocation.setText("");
			} else {
				departureLocation.setText("");
			}

			progressDialog = TLProgressDialog.show(getActivity());
		}

		@Override
		protected ArrayList<Address> doInBackground() throws IOException,
				JSONException {
			return (ArrayList<Address>) TLGeoCoder.getFromLocationName(getParams()[0], 5);
		}

		@Override
		protected void onPostExecute(final Exception e,
				final ArrayList<Address> result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e1) {
				// ignore
			}

			// If the fragment is gone or handleExceptions reports it dealt with an error, nothing
			// is assigned. An empty result shows an info dialog and leaves the address unchanged.
			if (isAdded() && !ErrorUtils.handleExceptions(DirectionSearchFragment.this, e)) {
				if (result == null || result.isEmpty()) {
					ErrorUtils.showInfo(getFragmentManager(), R.string.location_not_found);
					return;
				}

				if (isArrival) {
					arrival = result.get(0);
					arrivalLocation.setText(TLAddress.getStringFromAddress(arrival));
				} else {
					departure = result.get(0);
					departureLocation.setText(TLAddress.getStringFromAddress(departure));
				}
			}
		}
	}

	/**
	 * Rebuilds the result table, one row per result, holding the time range, a shortened duration
	 * and the distance. It wires row and map clicks, resets idx and switches to the result page.
	 * start and end are not used here.
	 */
	private void setupSearchResults(Calendar calendar,
			final ArrayList<? extends JSONDirection> results, Address start,
			Address end) {
		TableLayout searchResultTable = (TableLayout) getActivity()
				.findViewById(R.id.directions_result_table);

		// Child 0 is kept (used as the table's header row); all older result rows after it are
		// removed.
		while (searchResultTable.getChildCount() > 1) {
			searchResultTable.removeViewAt(1);
		}

		int i = 0;
		for (final JSONDirection result : results) {
			final TableRow tr = new TableRow(getActivity());
			tr.setPadding(10, 10, 10, 10);

			int pos = i++;
			tr.setOnClickListener(new OnSearchResultClickListener(searchResultTable,
					results, pos));

			final TextView tv1 = new TextView(getActivity());
			tv1.setText(getDepartureArrivalTime(calendar, result));

			tr.addView(tv1);

			final TextView tv2 = new TextView(getActivity());
			String duration = result.getDuration().text;

			// Shortens German and English duration words. Minute words are shortened only when an
			// hour word is present, so "45 Minuten" stays as it is, while "1 Stunde 5 Minuten"
			// becomes "1 Std. 5 Min.". The longer words are replaced before their prefixes, so "2
			// Stunden" does not turn into "2 Std.n".
			if (duration.contains("Stunde")) {
				duration = duration.replaceAll("Minuten", "Min.");
				duration = duration.replaceAll("Minute", "Min.");
			}

			duration = duration.replaceAll("Stunden", "Std.");
			duration = duration.replaceAll("Stunde", "Std.");
			duration = duration.replaceAll("hours", "hrs.");
			tv2.setText(duration);
			tr.addView(tv2);

			final TextView tv3 = new TextView(getActivity());
			tv3.setText(result.getDistance().text);
			tv3.setGravity(Gravity.RIGHT);
			tv3.setPadding(0, 0, 20, 0);
			tr.addView(tv3);
			searchResultTable.addView(tr);

			// Select first by default (delayed until we're fully built)
			if (i == 1) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						tr.performClick();
					}
				});
			}
		}
		// Reset so that the first map click moves to the second result.
		idx = 0;

		if (map != null) {
			map.setOnMapClickListener(new OnMapClickListenerImpl(results));
		}

		resultViewVisible = true;
		viewFlipper.setDisplayedChild(1);
	}

	/**
	 * Uses the result's own clock times when it has both. Otherwise it derives the missing end
	 * from the duration in seconds. For example, with an arrival at 10:00 and a duration value of
	 * 1800, the start is 10:00 − 1,800,000 ms, which gives "09:30 - 10:00".
	 */
	private CharSequence getDepartureArrivalTime(Calendar cal, JSONDirection direction) {
		String s;
		if (direction.getDepartureTime() != null && direction.getArrivalTime() != null) {
			s = direction.getDepartureTime().text + " - " + direction.getArrivalTime().text;
		} else {
			String start;
			String end;
			// Without times from the result, derive the other end from the duration
			if (isArrival) {
				long t = cal.getTimeInMillis() - direction.getDuration().value * 1000L;
				start = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(t));
				end = DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
			} else {
				long t = cal.getTimeInMillis() + direction.getDuration().value * 1000L;
				end = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(t));
				start = DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
			}
			s = start + " - " + end;
		}
		return s;
	}

	/**
	 * Selects one result: it highlights its row, shows its steps and transit agencies, and redraws
	 * the map with it first. Each row owns one listener that holds its index.
	 */
	private class OnSearchResultClickListener implements View.OnClickListener {

		private TableLayout table;
		private ArrayList<? extends JSONDirection> results;
		private int position;

		public OnSearchResultClickListener(final TableLayout table,
				final ArrayList<? extends JSONDirection> results,
				final int position) {
			this.table = table;
			this.results = results;
			this.position = position;
		}

		@Override
		public void onClick(final View v) {
			// Every child, including the header row, is reset before the tapped row is
			// highlighted.
			for (int j = 0; j < table.getChildCount(); j++) {
				table.getChildAt(j).setBackgroundResource(R.color.transparent);
			}
			v.setBackgroundResource(R.color.selection_very_transparent);
			selectedDirection = results.get(position);
			idx = position;

			final DirectionInstructionsListAdapter adapter = new DirectionInstructionsListAdapter(
					getActivity(), selectedDirection);
			instructionsList.setAdapter(adapter);

			List<String> agencyList = new ArrayList<String>();

			for (final JSONStep step : selectedDirection.getSteps()) {
				if (step instanceof JSONTransitStep) {
					JSONTransitStep ts = (JSONTransitStep) step;
					String agency = "<a href='" + ts.vehicle.agency_url + "'>"
							+ ts.vehicle.agency_name + "</a>";
					if (!agencyList.contains(agency)) {
						agencyList.add(agency);
					}
				}
			}
			String agencyString = "<html>";
			for (final String agency : agencyList) {
				agencyString += agency + ", ";
			}
			agencyString += selectedDirection.getCopyrights() + "</html>";
			TextView tv = (TextView) getActivity().findViewById(R.id.agencies);
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml(agencyString));
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			if (selectedDirection instanceof JSONTransit) {
				getActivity().findViewById(R.id.walksCheckBox).setVisibility(
						View.VISIBLE);
			} else {
				getActivity().findViewById(R.id.walksCheckBox).setVisibility(
						View.GONE);
			}
			// All results come from one search and share one type, so the selected item's type
			// tells which list cast and which polyline method apply. Only the route path passes
			// the start and end markers.
			if (selectedDirection instanceof JSONRoute) {
				switchPolyline((ArrayList<JSONRoute>) (Object) results,
						markers, idx);
			} else {
				switchPolyline((ArrayList<JSONTransit>) (Object) results, idx);
			}

		}
	}

	/**
	 * Runs a drive or walk search for a departure and an arrival address. It shows the results,
	 * draws all routes with start and end markers, and binds the add button to save the selected
	 * route.
	 */
	private class SearchRouteTask extends AsyncTask<Address, Void, ArrayList<JSONRoute>> {

		private Address start;
		private Address end;
		private final Mode mode;

		public SearchRouteTask(final Mode mode) {
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = TLProgressDialog.show(getActivity());

			Tracking.track(Tracking.TRACK_KEYS.DRIVE_OR_WALK_SEARCH);

			super.onPreExecute();
		}

		@Override
		protected ArrayList<JSONRoute> doInBackground(final Address... params) {

			// execute must be given exactly the start and the end. Any other count returns null,
			// which onPostExecute ignores silently.
			if (params.length != 2) {
				return null;
			}

			start = params[0];
			end = params[1];

			String url;
			// The calendar time is passed as one of the two date arguments of getUrl, chosen by
			// isArrival, and the other one is null.
			if (isArrival) {
				url = JSONRouteUtils.getUrl(start.getLatitude(),
						start.getLongitude(), end.getLatitude(),
						end.getLongitude(), calendar.getTime(), null, mode);
			} else {
				url = JSONRouteUtils.getUrl(start.getLatitude(),
						start.getLongitude(), end.getLatitude(),
						end.getLongitude(), null, calendar.getTime(), mode);
			}

			ArrayList<JSONRoute> results = null;

			try {
				// Results go through the route cache under SEARCHTEMP. That gives SaveRouteTask an
				// entry to rename after a save. An I/O failure leaves results null, so nothing is
				// shown.
				if (isAdded()) {
					results = JSONRoute.getCache().load(SEARCHTEMP, 100, url, true);
				}
			} catch (IOException e) {
				ErrorUtils.handleExceptions(DirectionSearchFragment.this, e);
			}
			return results;
		}

		@Override
		protected void onPostExecute(final ArrayList<JSONRoute> result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// ignore
			}

			// A null result means bad arguments, a detached fragment or an error already reported.
			// Only an empty list tells the user that nothing was found.
			if (!isAdded() || result == null) {
				return;
			}

			if (result.isEmpty()) {
				ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_no_result);
			} else {
				setupSearchResults(calendar, result, start, end);

				// show all routes

				markers = new ArrayList<MapHelper.MapMarker>();
				// Both markers use the drive label and icon for DRIVE and the walk ones for every
				// other mode.
				markers.add(MapHelper.newMapMarker(
						mode == Mode.DRIVE ? getString(R.string.drive)
								: getString(R.string.walk), start
								.getFeatureName(),
						(mode == Mode.DRIVE ? R.drawable.map_drive
								: R.drawable.map_walk), start.getLatitude(),
						start.getLongitude()));
				markers.add(MapHelper.newMapMarker(
						mode == Mode.DRIVE ? getString(R.string.drive)
								: getString(R.string.walk), end.getFeatureName(),
						(mode == Mode.DRIVE ? R.drawable.map_drive
								: R.drawable.map_walk), end.getLatitude(),
						end.getLongitude()));

				if (mapHelper != null) {
					mapHelper.showPolyline(result, markers);
				}
				// The add button is bound again after every search, so it saves with this search's
				// addresses and mode. It saves whichever row is selected when tapped, and reads
				// the calendar and isArrival at that moment.
				getView().findViewById(R.id.button_add)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								if (selectedDirection != null) {
									new SaveRouteTask(getActivity(),
											(JSONRoute) selectedDirection,
											start, end, calendar, isArrival, mode)
											.execute();
								}
							}
						});
			}
		}
	}

	/**
	 * The transit version of SearchRouteTask. It fetches up to 100 results without the route
	 * cache, and its add button also passes whether walking legs should be left out.
	 */
	private class SearchTransitTask extends
			AsyncTask<Address, Void, ArrayList<JSONTransit>> {

		private Address start;
		private Address end;
		private final Mode mode;

		public SearchTransitTask(final Mode mode) {
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = TLProgressDialog.show(getActivity());
			Tracking.track(Tracking.TRACK_KEYS.TRANSIT_SEARCH);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<JSONTransit> doInBackground(final Address... params) {

			if (params.length != 2) {
				return null;
			}

			start = params[0];
			end = params[1];

			ArrayList<JSONTransit> results = null;

			String url;

			// As in the route task, the calendar goes into one of the two date slots of getUrl and
			// the other is null, but here the slot is chosen by !isArrival.
			if (!isArrival) {
				url = JSONRouteUtils.getUrl(start.getLatitude(),
						start.getLongitude(), end.getLatitude(),
						end.getLongitude(), calendar.getTime(), null, mode);
			} else {
				url = JSONRouteUtils.getUrl(start.getLatitude(),
						start.getLongitude(), end.getLatitude(),
						end.getLongitude(), null, calendar.getTime(), mode);
			}

			try {
				// Wrapped in a new ArrayList so the result can be passed wherever an ArrayList of
				// directions is expected. An I/O failure leaves results null.
				results = new ArrayList<JSONTransit>(JSONTransitParser.getTransit(url,
						100, calendar));
			} catch (IOException e) {
				ErrorUtils.handleExceptions(DirectionSearchFragment.this, e);
			}

			return results;
		}

		@Override
		protected void onPostExecute(final ArrayList<JSONTransit> result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// ignore
			}

			if (!isAdded() || result == null) {
				return;
			}

			if (result.isEmpty()) {
				ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_no_result);
			} else {
				setupSearchResults(calendar, result, start, end);
				// Here only map is checked before using mapHelper, unlike the route task, which
				// checks mapHelper.
				if (map != null) {
					mapHelper.showPolyline(result);
				}
				final CheckBox includeWalksCheckBox = (CheckBox) getView()
						.findViewById(R.id.walksCheckBox);
				includeWalksCheckBox.setVisibility(View.VISIBLE);

				getView().findViewById(R.id.button_add)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								if (selectedDirection != null) {
									// The check box asks to include walks, so its negation is
									// passed as skipWalks.
									new SaveTransitTask(getActivity(),
											(JSONTransit) selectedDirection,
											start, end, calendar, isArrival,
											mode, !includeWalksCheckBox
													.isChecked()).execute();
								}
							}
						});
			}
		}
	}

	/**
	 * Saves a transit result as trip events in the background. SimpleAsyncTask is given this
	 * fragment and true, and it delivers the fragment and activity to onPostExecute.
	 */
	private class SaveTransitTask extends SimpleAsyncTask<Void, Void, Boolean> {

		private final JSONTransit transit;
		private final Address start;
		private final Address end;
		private final Calendar cal;
		private final boolean isArrival;
		private final Context context;
		private final Mode mode;
		private boolean skipWalking;

		public SaveTransitTask(final Context context,
				final JSONTransit transit, final Address start,
				final Address end, final Calendar cal,
				final boolean isArrival, final Mode mode,
				final boolean skipWalks) {
			super(DirectionSearchFragment.this, true);

			this.transit = transit;
			this.start = start;
			this.end = end;
			this.cal = cal;
			this.isArrival = isArrival;
			this.context = context;
			this.mode = mode;
			this.skipWalking = skipWalks;
		}

		@Override
		protected Boolean doInBackground() throws Exception {
			// Turns the transit result into a JSON event array, wraps it as trips, and posts it in
			// one batch. The returned flag is the server's isOk.
			JSONArray events = JSONTripEditUtils.getJsonEventsTransit(transit, start, end,
					isArrival, mode, skipWalking);
			JSONObject trips = JSONTripEditUtils.createTrips(events);

			AddTripCmdBatchPost.AddTripResult response = new AddTripCmdBatchPost().addTrips(trips);

			return response.isOk();
		}

		@Override
		protected void onPostExecute(final Boolean result,
				final Fragment fragment, final Activity activity) {
			// Null counts as failure. Success either replaces the edited event or reloads the
			// whole itinerary.
			if (result == null || !result) {
				ErrorUtils.showInfo(getFragmentManager(), R.string.server_err);
			} else {
				Log.i(TAG, "added transit successfully");

				FragmentCallback updateCallback = (FragmentCallback) activity;

				if (editEvent != null) {
					// Replace
					updateCallback.replaceEvent(editEvent);
				} else {
					// Full refresh
					updateCallback.onItineraryRequestUpdate(true);
				}
			}
		}
	}

	/**
	 * Saves a drive or walk route as one trip event. It renames the search cache entry after the
	 * new trip and, when the trip is about to start, offers to open turn-by-turn directions.
	 */
	private class SaveRouteTask extends AsyncTask<Void, Void, Boolean> {

		private final JSONRoute route;
		private final Address start;
		private final Address end;
		private final Calendar cal;
		private final boolean isArrival;
		private final Mode mode;

		public SaveRouteTask(final Context context, final JSONRoute route,
				final Address start, final Address end, final Calendar cal,
				boolean isArrival, final Mode mode) {
			this.route = route;
			this.start = start;
			this.end = end;
			this.cal = cal;
			this.isArrival = isArrival;
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = TLProgressDialog.show(getActivity());
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			// Stays null if building or posting throws. onPostExecute then returns silently after
			// handleExceptions has reported the error.
			Boolean success = null;

			try {
				JSONObject eventRoute = JSONTripEditUtils.getJsonEventRoute(route,
						start, end, cal, isArrival, mode);
				JSONObject trips = JSONTripEditUtils.createTrips(eventRoute);
				AddTripCmdBatchPost.AddTripResult response = new AddTripCmdBatchPost().addTrips(trips);
				// Rename the cached search result after the new trip

				try {
					// The new cache name is the first value of response.ok plus a mode suffix. Any
					// failure here, such as an empty map, is ignored, so the save still counts as
					// done.
					String newName = ((String)(response.ok.values().toArray())[0]) +
							(mode == Mode.WALK?"/walk:0":"/drive:0");

					JSONRoute.getCache().renameInfix(SEARCHTEMP, newName);
				} catch (Exception e) {
					// ignore
				}

				success = response.isOk();
			} catch (Exception e) {
				ErrorUtils.handleExceptions(DirectionSearchFragment.this, e);
			}

			return success;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// ignore
			}

			if (!isAdded() || result == null) {
				return;
			}

			if (!result) {
				ErrorUtils.showInfo(getFragmentManager(), R.string.server_err);
			} else {
				Log.i(TAG, "added route successfully");

				FragmentCallback activity = (FragmentCallback) getActivity();

				// When editing, the directions prompt is shown before the event is replaced. For a
				// new trip, the refresh is started first. Both run only when the start time falls
				// near the current time.
				if (editEvent != null) {
					if (shouldStartDirections()) {
						showDirectionsDialog((Activity) activity);
					}
					activity.replaceEvent(editEvent);
				} else {
					activity.onItineraryRequestUpdate(true);
					if (shouldStartDirections()) {
						showDirectionsDialog((Activity) activity);
					}
				}
			}
		}

		/**
		 * True only when the search time lies strictly between 30 minutes before and 30 minutes
		 * after now. For example, at 12:00 a time of 12:20 passes, but 12:30 or 11:30 does not.
		 */
		private boolean shouldStartDirections() {
			Calendar cal1 = Calendar.getInstance();
			cal1.add(Calendar.MINUTE, -30);
			Calendar cal2 = Calendar.getInstance();
			cal2.add(Calendar.MINUTE, +30);
			return cal.after(cal1) && cal.before(cal2);
		}

		/**
		 * A yes opens directions to the end address, in walking mode only when the mode is WALK. A
		 * no does nothing.
		 */
		private void showDirectionsDialog(final Activity activity) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						EventDetailsFragment.directionsAction(activity,
								TLAddress.getStringFromAddress(end),
								mode == Mode.WALK);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// ignore
						break;
					}
				}
			};

			String msg = activity.getString(R.string.event_add_route_directions)
					+ "\n" + activity.getString(R.string.destination) + ": "
					+ TLAddress.getStringFromAddress(end) + ".";

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(msg)
					.setTitle(R.string.directions)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener).show();
		}
	}

	/**
	 * Draws a copy of the results in which the selected item is swapped to index 0. The table, idx
	 * and the original list keep their order. For example, choosing index 2 of [A,B,C] draws
	 * [C,B,A].
	 */
	private void switchPolyline(final ArrayList<JSONRoute> results,
			ArrayList<MapHelper.MapMarker> markers, int idx) {
		ArrayList<JSONRoute> data = new ArrayList<JSONRoute>(results);
		Collections.swap(data, idx, 0);
		if (map != null) {
			mapHelper.showPolyline(data, markers);
		}
	}

	/**
	 * Transit version of the swap above, drawn without markers.
	 */
	private void switchPolyline(final ArrayList<JSONTransit> result, int idx) {
		ArrayList<JSONTransit> data = new ArrayList<JSONTransit>(result);
		Collections.swap(data, idx, 0);
		if (map != null) {
			mapHelper.showPolyline(data);
		}
	}

	@Override
	public void onAddressSelected(final int type, final String address) {
		// Flag 0 pops back to this fragment's "directions_search" entry but leaves that entry
		// itself on the stack.
		getFragmentManager().popBackStackImmediate("directions_search", 0);

		if (type == 100) {
			departureLocation.setText(address);
			new GeoCodeTask(false).execute(address);
		} else {
			arrivalLocation.setText(address);
			new GeoCodeTask(true).execute(address);

		}
	}

	@Override
	public void onAddressSelected(final int type, final String address,
			final double latitude, final double longitude) {
		getFragmentManager().popBackStackImmediate("directions_search", 0);

		if (type == 100) {
			departureLocation.setText(address);
			departure = new Address(Locale.getDefault());
			departure.setFeatureName(address);
			departure.setLatitude(latitude);
			departure.setLongitude(longitude);
		} else {
			arrivalLocation.setText(address);
			arrival = new Address(Locale.getDefault());
			arrival.setFeatureName(address);
			arrival.setLatitude(latitude);
			arrival.setLongitude(longitude);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_calendar:
			showDatePicker();

			break;

		case R.id.menu_switch:
			// Toggles between map and list by looking at the container's current visibility, then
			// redraws the menu so its switch item matches.
			setResultsMapVisibility(getActivity().findViewById(
					R.id.map_container).getVisibility() == View.VISIBLE ? false
					: true);

			getActivity().invalidateOptionsMenu();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows either the map or both the step list and the agency text, never both at once. It also
	 * records the choice in mapVisible.
	 */
	private void setResultsMapVisibility(final boolean visible) {
		mapVisible = visible;

		View v = getActivity().findViewById(R.id.map_container);
		View list = getActivity().findViewById(R.id.list);
		View agencies = getActivity().findViewById(R.id.agencies);

		if (visible) {
			v.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			agencies.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			agencies.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only year, month and day are set, so the chosen hour and minute stay as they were.
	 */
	private void showDatePicker() {
		MainActivity activity = (MainActivity) getActivity();
		activity.showDatePicker(calendar, new DatePickerFragment.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				updateDateViews();
			}
		});
	}

	/**
	 * An adapter for the direction instructions list view.
	 */
	private class DirectionInstructionsListAdapter extends BaseAdapter {

		/**
		 * Lists the steps of one direction. Each step shows its instruction, distance and time. A
		 * step's header cell shows the start address on the first step, the arrival stop after a
		 * transit step, and is hidden otherwise.
		 */
		private final Context context;
		private final LayoutInflater inflater;
		private JSONDirection direction;

		public DirectionInstructionsListAdapter(final Context context,
				final JSONDirection selectedDirection) {
			this.context = context;
			this.direction = selectedDirection;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return direction.getSteps().size();
		}

		@Override
		public Object getItem(final int position) {
			return direction.getSteps().get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			View row;

			// Rows are inflated once and reused with their holder kept in the tag. So populate
			// must set every view it touches, since a reused row keeps old values.
			if (convertView == null) {
				row = inflater.inflate(R.layout.tl_event_list_item, null);
				holder = new ViewHolder(context, row);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}

			holder.populate(position);

			return row;
		}

		private class ViewHolder extends ItineraryListAdapter.ViewHolder {

			public ViewHolder(final Context context, final View row) {
				super(context, row);
				// Changes the shared itinerary row layout for use here: no minimum height, and a
				// wrapping multi-line instruction line.
				back.setMinimumHeight(1);
				line2.setEllipsize(null);
				line2.setSingleLine(false);
			}

			public void populate(final int position) {
				final JSONStep currentStep = (JSONStep) DirectionInstructionsListAdapter.this.getItem(position);

				line2.setText(Html.fromHtml(currentStep.htmlInstructions));
				line3.setText("(" + currentStep.distance.text + ", "
						+ currentStep.duration.text + ")");

				term1.setText(currentStep.distance.getDistance());
				term2.setText(currentStep.distance.getDistanceMetric());

				// Made visible first, since a reused row may have been hidden by the last branch
				// below.
				line1.setVisibility(View.VISIBLE);
				ctpImage.setVisibility(View.VISIBLE);

				if (currentStep instanceof JSONTransitStep) {
					JSONTransitStep s = (JSONTransitStep) currentStep;
					time.setVisibility(View.VISIBLE);
					startTime.setText(s.departureTime.text);
					endTime.setText(s.arrivalTime.text);
					line1.setText(s.departure);
					ctpImage.setImageResource(s.vehicle.getSmallIcon());
				} else {
					// A non-transit step with a mode other than driving or walking keeps the
					// header text and icon of whatever row this view last showed.
					if (currentStep.mode == JSONStep.TravelMode.DRIVING) {
						line1.setText(R.string.drive);
						ctpImage.setImageResource(R.drawable.drive_small);
					}
					if (currentStep.mode == JSONStep.TravelMode.WALKING) {
						line1.setText(R.string.walk);
						ctpImage.setImageResource(R.drawable.walk_small);
					}
					time.setVisibility(View.INVISIBLE);
					// For a non-transit step the header shows the overall start address at
					// position 0, or the stop where the previous transit step arrives. Otherwise
					// the header, icon and time are hidden.
					if (position == 0) {
						// case: first element
						line1.setText(DirectionInstructionsListAdapter.this.direction.getStartAddress());
					} else if (position > 0
							&& DirectionInstructionsListAdapter.this.getItem(position - 1) instanceof JSONTransitStep) {
						// case: after transit step
						JSONTransitStep s = (JSONTransitStep) DirectionInstructionsListAdapter.this.getItem(position - 1);
						line1.setText(s.arrival);
					} else {
						// default: hide first cell
						line1.setVisibility(View.GONE);
						ctpImage.setVisibility(View.GONE);
						time.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Steps to the next result on each map click and wraps around after the last. For example,
	 * with 3 results, idx 2 becomes 3 and then wraps to 0, which clicks table child 1 (child 0 is
	 * the header).
	 */
	private final class OnMapClickListenerImpl implements GoogleMap.OnMapClickListener {
		private final ArrayList<? extends JSONDirection> result;

		private OnMapClickListenerImpl(final ArrayList<? extends JSONDirection> result) {
			this.result = result;
		}

		@Override
		public void onMapClick(final LatLng point) {
			idx++;

			if (idx >= result.size()) {
				idx = 0;
			}

			resultTable.getChildAt(idx + 1).performClick();
		}
	}

	/**
	 * Marks an edited trip as needing a new search once its field's text differs from the text
	 * captured when the watcher was created. Setting the text back to the original does not clear
	 * the mark.
	 */
	private final class NewSearchDetector implements TextWatcher {
		private String originalText;

		public NewSearchDetector(final EditText editText) {
			originalText = editText.getText().toString();
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			if (editEvent != null) {
				if (!s.toString().equals(originalText)) {
					editEventRequiresNewSearch = true;
				}
			}
		}
	}

}
