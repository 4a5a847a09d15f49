/*
 * Lets the user pick dates and a city, then either searches nearby lodging and adds the chosen
 * hotel to the future itinerary, or opens a booking page built from a URL template. Arguments
 * decide the starting city and dates: an event to add before or after, a hotel event to edit, or a
 * banner location. A search geocodes the city, runs a paged places query in HotelSearchTask, shows
 * markers on the map and switches the ViewSwitcher to a result list kept in sync with marker
 * clicks. Selecting a result and pressing add goes through AddEventOrBookOrBothManager, which runs
 * AddHotelTask. The shared from/to calendars are the single source of the stay dates; every
 * listener edits them and then calls updateViews to redraw.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelloadv3.activity.rail.AddEventOrBookOrBothManager;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLBannerLocation;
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
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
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

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires a host that is both a FragmentCallback and a MainActivity, since many paths cast
 * getActivity() to each; it is also the list, marker, back-press and location-chooser listener for
 * itself.
 */
public class HotelSearchFragment extends ListFragment implements
		AdapterView.OnItemClickListener, EventAddable, GoogleMap.OnMarkerClickListener,
		MainActivity.OnBackPressedListener, LocationChooserFragment.LocationChooserCallback {

	/**
	 * Created on each add click and kept so onActivityResult can forward results to it; null until
	 * the first add.
	 */
	AddEventOrBookOrBothManager addEventManager;

	/**
	 * Zero-based index of the result page on screen; it keys both pageCache and pageTokens.
	 */
	int page;

	/**
	 * Results already loaded, by page, so going back or forward to a seen page needs no new
	 * request.
	 */
	SparseArray<ArrayList<PlacesResult>> pageCache;
	/**
	 * Token needed to load each page: entry 0 is null, and entry n+1 is written after page n
	 * loads.
	 */
	SparseArray<String> pageTokens;

	/**
	 * Ordinal indexes the room labels in updatePersonRoomType, so SGL must stay first and DBL
	 * second.
	 */
	enum RoomType {
		SGL, DBL
	}

	private final static String TAG = "travelloadV3.HotelSearchFragment";

	private ViewHolder viewHolder = new ViewHolder();

	private static final String ARG_RESULT = "result";

	private static final String ARG_PLACES = "places";
	private static final String ARG_CITYS = "city";
	private static final String ARG_NAME = "name";
	private static final String ARG_NEXT_PAGE = "next_page";

	private GoogleMap map;
	private MapHelper mapHelper;

	private PlacesResult selectedHotel;
	private ArrayList<PlacesResult> places;

	/**
	 * Checkin and checkout; listeners keep checkout at least one calendar day after checkin.
	 */
	private Calendar from, to;
	/**
	 * Coordinates for the booking URL; cleared when the city text is chosen without coordinates so
	 * the booking click geocodes again.
	 */
	private LatLng hotelLatLng;

	private AlertDialog progressDialog = null;
	private AddEventData eventData;
	private TLItinerary itinerary;
	/**
	 * True shows the booking form (persons, room type) and false the insert form; updateViews
	 * unboxes it, so it must be set first.
	 */
	private Boolean isBookingButtonActive;

	private TLEvent editEvent;
	/**
	 * Stays true while an edited hotel's city and name match their starting text; the search
	 * button then only saves new dates.
	 */
	private boolean editEventSaveOnly = true;

	/**
	 * Always 1 or 2, because updatePersonRoomType indexes a two-entry label array with persons -
	 * 1.
	 */
	private int persons = 1;
	private RoomType roomType = RoomType.SGL;

	/**
	 * True while the result list, not the form, is the displayed child of the ViewSwitcher.
	 */
	private boolean resultViewVisible;

	private ImageDownloader imgLoader;

	private TLMapFragment mapFrag;
	private FrameLayout mapContainer;
	/**
	 * List row drawn with the highlight background by HotelAdapter.
	 */
	private int selectedPosition;

	private TLBannerLocation bannerLocation;

	/**
	 * True between onResume and onStop; NumberPickerListener ignores changes outside that window.
	 */
	private boolean isRunning;

	private TextWatcher cityWatcher, hotelWatcher;

	/**
	 * Creating a new instance opt. with an {@code AddEventData}
	 * 
	 * @param eventData
	 *            the event to add the hotel before or after, may be
	 *            {@code null}
	 * @param editEvent
	 *            the hotel event to edit, may be {@code null}
	 */
	public static HotelSearchFragment newInstance(AddEventData eventData,
			TLEvent editEvent) {
		// The arguments are only read later, in initArguments, once the views exist.
		HotelSearchFragment f = new HotelSearchFragment();

		Bundle args = new Bundle();
		args.putSerializable("event_data", eventData);
		args.putSerializable("edit_event", editEvent);
		f.setArguments(args);

		return f;
	}

	/**
	 * Creating a new instance with an {@code TLBannerlocation}
	 * 
	 * @param bannerLocation
	 *            the banner location with the place and the date
	 */
	public static HotelSearchFragment newInstance(
			TLBannerLocation bannerLocation) {
		// Checkin and checkout are derived from the banner event's day when the arguments are
		// read.
		HotelSearchFragment f = new HotelSearchFragment();

		Bundle args = new Bundle();
		args.putSerializable("banner_location", bannerLocation);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults are a one-night stay from 18:00 to 08:00 the next day; initArguments may
		// override them.
		from = TLItinerary.getNewEventDefaultStartDate();
		setDefaultCheckinTime();

		// Checkout is copied from checkin before adding a day, so both share the same base date.
		to = Calendar.getInstance();
		to.setTime(from.getTime());
		to.add(Calendar.DAY_OF_MONTH, 1);
		setDefaultCheckoutTime();

		// initViews reads this itinerary's cam, so it has to be loaded before the view is created.
		itinerary = TLItinerary.getFutureItinerary();
	}

	private void setDefaultCheckinTime() {
		from.set(Calendar.HOUR_OF_DAY, 18);
		from.set(Calendar.MINUTE, 0);
	}

	private void setDefaultCheckoutTime() {
		to.set(Calendar.HOUR_OF_DAY, 8);
		to.set(Calendar.MINUTE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Focusable root view so it can take focus rather than an edit field.
		View v = inflater.inflate(R.layout.fragment_hotel_search, null);
		
		v.setFocusableInTouchMode(true);
		v.requestFocus();

		// findViews must run before initArguments, which writes into city, hotel and
		// bookInsertGroup.
		viewHolder.findViews(v);
		viewHolder.initViews();

		initArguments();

		// Runs after initArguments because updateViews needs isBookingButtonActive and the dates
		// set there.
		viewHolder.updateViews();

		resultViewVisible = false;
		// On recreation, restores the result flag, the places with the switcher on the list, and
		// the typed city and hotel texts; onViewCreated sets the list adapter.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ARG_RESULT)) {
				this.resultViewVisible = savedInstanceState
						.getBoolean(ARG_RESULT);
				if (resultViewVisible
						&& savedInstanceState.containsKey(ARG_PLACES)) {
					this.places = (ArrayList<PlacesResult>) savedInstanceState
							.getSerializable(ARG_PLACES);
					// In single pane the map is created asynchronously, so mapHelper may still be
					// null here and markers are then drawn in onMapCreated.
					addMarkersToMap();
					if (pageTokens == null) {
						pageCache = new SparseArray<ArrayList<PlacesResult>>(3);
						pageCache.put(page, places);
						pageTokens = new SparseArray<String>();
						pageTokens.put(page + 1, savedInstanceState.getString(ARG_NEXT_PAGE));
					}
					viewHolder.viewSwitcher.setDisplayedChild(1);
				}
			}
			viewHolder.city.setText(savedInstanceState.getString(ARG_CITYS));
			viewHolder.hotel.setText(savedInstanceState.getString(ARG_NAME));
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list view is attached to this fragment only now, so restored results are shown here.
		if (resultViewVisible && places != null)
			setupResult(places);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast at attach time instead of at the first callback cast.
		if (!(activity instanceof FragmentCallback)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

	}

	@Override
	public void onResume() {
		// Each detector snapshots the current text, so later edits to an edited hotel's city or
		// name switch it to a new search.
		if (cityWatcher != null)
			viewHolder.city.getEditText().removeTextChangedListener(cityWatcher);
		if (hotelWatcher != null)
			viewHolder.hotel.getEditText().removeTextChangedListener(hotelWatcher);
		cityWatcher = new NewSearchDetector(viewHolder.city.getEditText());
		hotelWatcher = new NewSearchDetector(viewHolder.hotel.getEditText());
		viewHolder.city.getEditText().addTextChangedListener(cityWatcher);
		viewHolder.hotel.getEditText().addTextChangedListener(hotelWatcher);

		if (map != null)
			map.setOnMarkerClickListener(this);

		isRunning = true;
		viewHolder.updateViews();
		
		super.onResume();
	}
	
	@Override
	public void onStop() {
		// The map may belong to the activity in dual pane, so the listener is removed to stop
		// marker clicks reaching this stopped fragment.
		if (map != null)
			map.setOnMarkerClickListener(null);
		
		isRunning = false;
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Places can contain the null "next page" entry added by HotelAdapter; it is saved along
		// with the hotels.
		if (places != null)
			outState.putSerializable(ARG_PLACES, places);
		if (pageTokens != null)
			outState.putString(ARG_NEXT_PAGE, pageTokens.get(page + 1));

		outState.putBoolean(ARG_RESULT, resultViewVisible);

		if (viewHolder.city != null)
			outState.putString(ARG_CITYS, viewHolder.city.getText().toString());
		if (viewHolder.hotel != null)
			outState.putString(ARG_NAME, viewHolder.hotel.getText().toString());

		super.onSaveInstanceState(outState);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_calendar:
			// The calendar menu item opens the same checkin date picker as the date buttons.
			new OnCheckinDateClickListener().onClick(item
					.getActionView());
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The null checks on the fields mean each argument is applied only once per instance; when the
	 * view is rebuilt, the texts come from saved state instead.
	 */
	private void initArguments() {
		if (getArguments() != null) {
			if (this.eventData == null) {
				eventData = (AddEventData) getArguments().getSerializable(
						"event_data");
				if (this.eventData != null) {
					// An address means a stay from now until 08:00 the next day at that address.
					if (eventData.address != null) {
						this.viewHolder.city.setText(eventData.address);
						from.setTime(new Date());
						to.setTime(from.getTime());
						to.add(Calendar.DAY_OF_MONTH, 1);
						setDefaultCheckoutTime();

					} else if (eventData.isAddBefore()) {
						this.viewHolder.city.setText(eventData.event
								.getStartLocationString());
						to.setTime(eventData.event.getStartDate());
						from.setTime(to.getTime());
						from.add(Calendar.DAY_OF_MONTH, -1);
						setDefaultCheckinTime();

					} else {
						// Adding after an event starts the stay at the event's end and checks out
						// at 08:00 the next day.
						this.viewHolder.city.setText(eventData.event
								.getEndLocationString());
						from.setTime(eventData.event.getEndDate());
						to.setTime(from.getTime());
						to.add(Calendar.DAY_OF_MONTH, 1);
						setDefaultCheckoutTime();
					}
				}
			}

			if (this.editEvent == null) {
				editEvent = (TLEvent) getArguments().getSerializable(
						"edit_event");

				if (editEvent != null) {
					// An empty dlo falls back to alo for the city text.
					if (!"".equals(editEvent.dlo)) {
						this.viewHolder.city.setText(editEvent.dlo);
					} else {
						this.viewHolder.city.setText(editEvent.alo);
					}

					// Edit mode takes both dates from the existing event, keeping their times.
					from.setTime(editEvent.getDepartureDate());
					to.setTime(editEvent.getArrivalDate());

					TLComponent comp = editEvent.getComponent();
					if (comp != null) {
						TLData d = comp.getData("name");
						if (d != null) {
							this.viewHolder.hotel.setText(d.val);
						}
					}
					
					// A booked hotel can't only have its dates saved, so the button offers a new
					// search instead.
					if (editEvent.isBooking()) {
						this.editEventSaveOnly = false;
					}
				}
			}

			if (this.bannerLocation == null) {
				bannerLocation = (TLBannerLocation) getArguments()
						.getSerializable("banner_location");

				if (bannerLocation != null) {

					// The banner address is preferred over its name as the search text.
					if (bannerLocation.adr != null) {
						this.viewHolder.city.setText(bannerLocation.adr);
					} else {
						this.viewHolder.city.setText(bannerLocation.nam);
					}
					
					// Stored coordinates let the booking link skip geocoding.
					if (bannerLocation.lat != null && bannerLocation.lon != null) {
						hotelLatLng = new LatLng(Double.valueOf(bannerLocation.lat), Double.valueOf(bannerLocation.lon));
					}

					// The stay starts on the banner day at 18:00 and ends at 08:00 the next day.
					Date d = bannerLocation.bannerEvent.day.getDate();
					from.setTime(d);
					setDefaultCheckinTime();

					to.setTime(from.getTime());
					to.add(Calendar.DAY_OF_MONTH, 1);
					setDefaultCheckoutTime();
				}
			}

		}
		
		// "insert" is always selected, the book/insert choice stays hidden
		isBookingButtonActive = false;		
		// Also hides the group when initViews left it visible because a campaign exists.
		viewHolder.bookInsertGroup.setVisibility(View.GONE);
	}

	private void setupMapIfNeed() {
		// Does nothing if the layout has no map container.
		if (mapContainer != null) {

			if (!Utils.isDualPane()) {

				// Single pane uses a child map fragment; map and mapHelper stay null until
				// onMapCreated fires.
				mapFrag = TLMapFragment
						.newInstance(new TLMapFragment.TLMapCallBack() {

							@Override
							public void onMapCreated() {
								Log.v(TAG, "mapFrag.getMap()");
								map = mapFrag.getMap();
								if (map != null) {

									mapHelper = new MapHelper(getActivity(),
											map, mapFrag.getView());
									map.setOnMarkerClickListener(HotelSearchFragment.this);
									// Restored results get their markers once the map exists.
									if (resultViewVisible)
										addMarkersToMap();
								} else {
									Log.w(TAG, "map is null");
								}
							}
						});
				getFragmentManager().beginTransaction()
						.replace(R.id.map_container, mapFrag).commit();
			} else { 
				// Dual pane reuses the activity's map and helper and hides the local container.
				mapContainer.setVisibility(View.GONE);
				
				map = ((MainActivity) getActivity()).getMap();
				map.setOnMarkerClickListener(this);
				mapHelper = ((MainActivity) getActivity()).getMapHelper();
			}

		}
	}

	private void addMarkersToMap() {
		// An empty or null list leaves the map untouched.
		if (places != null && places.size() > 0) {

			if (Utils.isDualPane()) {
				((FragmentCallback) getActivity())
						.showMarkersOnMap(places);
			} else {
				if (mapHelper != null)
					mapHelper.showMarkers(places);
				else
					Log.w(TAG, "no maphelper");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The manager may have started an activity, so its result is forwarded before the default
		// handling.
		if (addEventManager != null)
			addEventManager.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Setup the result views
	 * 
	 * @param result
	 */
	private void setupResult(ArrayList<PlacesResult> result) {
		// Builds the list only while results are showing; it also hides the options menu for this
		// screen.
		if (resultViewVisible) {
			((MainActivity) getActivity()).setOptionsMenuState("hotel_search",
					MainActivity.OptionsMenuState.SHOW_NOTHING);

			// Downloads for the old list are cancelled and a new loader is created for the new
			// rows.
			if (imgLoader != null)
				imgLoader.cancelAllDownloads();
			imgLoader = new ImageDownloader();
			imgLoader.setMode(ImageDownloader.Mode.CORRECT);

			HotelAdapter adapter = new HotelAdapter(getActivity(), result);
			setListAdapter(adapter);
			viewHolder.listView.setOnItemClickListener(this);

			// Selects the first row automatically when there are at least two rows; posting waits
			// until the list has laid out its children.
			if (viewHolder.listView.getAdapter().getCount() >= 2)
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						viewHolder.listView.performItemClick(
								viewHolder.listView.getChildAt(0), 0,
								viewHolder.listView.getAdapter().getItemId(0));
					}
				});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Needs the map, and a position inside places; the list and places share one list, so
		// positions match.
		if (map != null && places != null && places.size() > position) {

			if (v != null)
				v.setSelected(true);
			PlacesResult place = places.get(position);
			// A null entry is the "next page" row: the next page is loaded, from cache or the
			// network.
			if (place == null) {
				
				page++;
				new HotelSearchTask().execute();
				
			} else {
				selectedHotel = place;
				selectedPosition = position;
				((BaseAdapter) viewHolder.listView.getAdapter())
						.notifyDataSetChanged();

				LatLng latlng = new LatLng(place.lat, place.lon);
				// Zoom 15 centers closely on the chosen hotel before its info window opens.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
				place.getMarker().showInfoWindow();
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (places != null) {
			// Linear search for the result that owns the tapped marker; the list is scrolled and
			// highlighted to match.
			int i = 0;
			for (PlacesResult p : places) {
				if (p != null && marker.equals(p.getMarker())) {
					selectedHotel = p;
					selectedPosition = i;
					viewHolder.listView.requestFocusFromTouch();
					((BaseAdapter) viewHolder.listView.getAdapter())
							.notifyDataSetChanged();
					viewHolder.listView.setSelection(i);
					break;
				}
				i++;
			}
		}
		// Returning false leaves the map's default marker behaviour in place, which moves the
		// camera and shows the info window.
		return false;
	}

	@Override
	public void onAddressSelected(int requestType, String address) {
		// Pops everything above the "hotel_search" back stack entry, closing the location chooser
		// and returning here.
		getFragmentManager().popBackStackImmediate("hotel_search", 0);
		viewHolder.city.setText(address);
		
		// No coordinates came with this address, so a later booking click geocodes the text.
		hotelLatLng = null;
	}

	@Override
	public void onAddressSelected(int requestType, String address,
			double latitude, double longitude) {
		// Runs the plain handler first because it clears hotelLatLng, then stores the given
		// coordinates.
		onAddressSelected(requestType, address);
		hotelLatLng = new LatLng(latitude, longitude);
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;

		// Steps back one result page first; only on page 0 does back leave the result list for the
		// form.
		if (page > 0) {
			page--;
			
			new HotelSearchTask().execute();
			handled = true;
		}
		else if (resultViewVisible) {
			viewHolder.viewSwitcher.showPrevious();
			resultViewVisible = false;
			((MainActivity) getActivity()).setOptionsMenuState("hotel_search",
					MainActivity.OptionsMenuState.SHOW_ADD_EVENT);
			handled = true;
		}
		// True tells the activity the back press was consumed.
		return handled;
	}

	/**
	 * HolderPattern: {@code ViewHolder} for this {@code Fragment}
	 */
	class ViewHolder {
		/**
		 * Holds the form and result views; initViews sets listeners once, while updateViews
		 * redraws from the shared fields after every change.
		 */
		ListView listView;
		Button searchButton, addResultHotelButton;
		ClearableEditText city, hotel;
		ViewSwitcher viewSwitcher;
		Button personsButton, roomtypeButton, checkinDateButton,
				checkoutDateButton, checkinTimeButton, checkoutTimeButton;
		TextView infoText;
		private ImageButton nightsPlusButton;
		private NumberPickerView numberPicker;
		private View checkinDateContainer, checkoutDateContainer;

		ViewGroup bookInsertGroup;
		ToggleButton bookButton, insertButton;
		TextView checkoutText;
		private TextView checkoutDateText;
		private TextView checkinDateText;
		LinearLayout dateContainer;

		/**
		 * Find the views and save them
		 * 
		 * @param v
		 *            the entry view
		 */
		void findViews(View v) {
			dateContainer = (LinearLayout) v.findViewById(R.id.date_container);

			bookInsertGroup = (ViewGroup) v.findViewById(R.id.book_insert);
			bookButton = (ToggleButton) v.findViewById(R.id.book);
			insertButton = (ToggleButton) v.findViewById(R.id.insert);

			city = (ClearableEditText) v.findViewById(R.id.city);

			hotel = (ClearableEditText) v.findViewById(R.id.name);

			checkoutText = (TextView) v.findViewById(R.id.checkoutTextView);
			checkinDateButton = (Button) v.findViewById(R.id.checkin);
			checkoutDateButton = (Button) v.findViewById(R.id.checkout);
			// One button serves both modes: it shows persons while booking and the checkin time
			// while inserting, and updateViews resets its text and listener.
			checkinTimeButton = personsButton = (Button) v
					.findViewById(R.id.persons_checkin_time);
			checkoutTimeButton = roomtypeButton = (Button) v
					.findViewById(R.id.roomtype_checkout_time);
			infoText = (TextView) v.findViewById(R.id.infobox);
			searchButton = (Button) v.findViewById(R.id.button_search);
			
			checkinDateContainer = v.findViewById(R.id.start_date_button_container);
			checkinDateText = (TextView) v.findViewById(R.id.start_date_button_text);
			checkoutDateContainer = v.findViewById(R.id.end_date_button_container);
			checkoutDateText = (TextView) v.findViewById(R.id.end_date_button_text);
			numberPicker = (NumberPickerView) v.findViewById(R.id.numberPicker);
			nightsPlusButton = (ImageButton) v.findViewById(R.id.nights_plus);


			viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewSwitcher);
			listView = (ListView) v.findViewById(android.R.id.list);
			mapContainer = (FrameLayout) v.findViewById(R.id.map_container);
			addResultHotelButton = (Button) v.findViewById(R.id.button_add);
		}

		/**
		 * Init the views the first time (and not change in the time)
		 */
		void initViews() {

			// Tapping the date header opens the checkin picker, like the checkin button.
			dateContainer.setOnClickListener(new OnCheckinDateClickListener());
			
			// no campaign -> so "insert" is always selected
			if (itinerary.cam == null) { 
				viewHolder.bookInsertGroup.setVisibility(View.GONE);
			}
			
			bookButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isBookingButtonActive = true;
					updateViews();

				}
			});
			insertButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isBookingButtonActive = false;
					updateViews();
				}
			});

			city.setEditId(R.id.clearable1);
			city.setHint(R.string.hint_city);
			city.getEditText().setOnTouchListener(
					new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Only the initial touch opens the location chooser, with the current
							// text; returning true consumes all touches, so typing directly into
							// the field doesn't occur.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								city.getEditText().setError(null);

								((MainActivity) getActivity())
										.openLocationChooser(102,
												city.getText().toString(),
												HotelSearchFragment.this);
							}

							return true; 
						}
					});

			hotel.setEditId(R.id.clearable2);
			hotel.setHint(R.string.hint_name_hotel);
			hotel.getEditText().setImeOptions(6);

			checkinDateButton.setOnClickListener(new OnCheckinDateClickListener());

			checkoutDateButton
					.setOnClickListener(new OnCheckoutDateClickListener());
			
			checkinDateContainer.setOnClickListener(new OnCheckinDateClickListener());
			
			checkoutDateContainer.setOnClickListener(new OnCheckoutDateClickListener());
			
			// Each tap adds one night to checkout without changing checkin.
			nightsPlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					to.add(Calendar.DAY_OF_MONTH, 1);
					updateViews();
				}
			});

			setupMapIfNeed();
			
			listView.setOnItemClickListener(HotelSearchFragment.this);

			addResultHotelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Utils.hideKeyboard(getActivity(), hotel.getEditText());
					// Does nothing until a result has been selected from the list or the map.
					if (selectedHotel != null) {

						// The email body lists the hotel name, its address and both dates,
						// formatted by the default DateFormat.
						DateFormat df = DateFormat.getInstance();
						String emailMessage = getString(
								R.string.cmtp_booking_request_email_message_head)
								+ "\n\n"
								+ getString(R.string.hotel)
								+ ": "
								+ selectedHotel.name;
						emailMessage += "\n"
								+ getString(R.string.address)
								+ ": "
								+ selectedHotel.address
								+ "\n\n"
								+ getString(R.string.event_checkin)
								+ ": "
								+ df.format(from.getTime())
								+ "\n"
								+ getString(R.string.event_checkout)
								+ ": "
								+ df.format(to.getTime());

						// The manager shows the add, book or both dialog; adding runs
						// AddHotelTask.
						addEventManager = new AddEventOrBookOrBothManager(
								HotelSearchFragment.this, new AddHotelTask(),
								emailMessage, false);
						addEventManager.showAddBookBothDialog();
					}
				}
			});
		}

		/**
		 * Update the views when necessary
		 */
		void updateViews() {

			// The toggles work as a pair: exactly one is checked.
			bookButton.setChecked(isBookingButtonActive);
			insertButton.setChecked(!isBookingButtonActive);


			checkinDateButton
					.setText(DateFormat
							.getDateInstance(DateFormat.FULL, Locale.getDefault())
							.format(from.getTime()));
			checkoutDateButton
					.setText(DateFormat
							.getDateInstance(DateFormat.FULL, Locale.getDefault())
							.format(to.getTime()));
			
			
			Date date = from.getTime();
			((TextView) dateContainer.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(date));
			((TextView) dateContainer.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(date));

			
			// Nights count calendar days, not hours: checkin at 18:00 and checkout at 08:00 the
			// next day gives 1 night.
			int nights = DateUtils.julianDay(to) - DateUtils.julianDay(from);
			checkoutText.setText(getResources().getQuantityString(
					R.plurals.itin_add_hotel_checkout, nights, nights));
			
			int days = DateUtils.julianDay(to) - DateUtils.julianDay(from);
			// The listener is removed before setValue, so setting the value here doesn't call
			// onValueChange, which would rewrite checkout and call updateViews again.
			numberPicker.setOnValueChangeListener(null);
			numberPicker.setValue(days);
			numberPicker.setOnValueChangeListener(new NumberPickerListener());
			numberPicker.setMinValue(1);
			numberPicker.setMaxValue(999);
			

			// Booking mode redraws the persons and room buttons and makes search open the booking
			// page; insert mode redraws times and makes search query places.
			if (isBookingButtonActive) {
				updatePersonRoomType();

				infoText.setText(getString(R.string.itin_add_hotel_info_booking,
						getString(R.string.forward_mail)));

				searchButton.setOnClickListener(new SearchBookingOnClickListener());
			} else {
				updateHotelDateTime();

				infoText.setText(getString(R.string.itin_add_hotel_info_insert,
						getString(R.string.forward_mail)));

				searchButton.setOnClickListener(new SearchPlacesOnClickListener());
				
				// we have edit hotel
				if (editEvent != null) {
					// unchanged -> so update the dates only
					if (editEventSaveOnly) {
						viewHolder.searchButton.setText(R.string.save);
						viewHolder.searchButton
								.setOnClickListener(new SaveOnclickListener());
						
					} else {
						viewHolder.searchButton.setText(R.string.new_search);
						viewHolder.searchButton
								.setOnClickListener(new SearchPlacesOnClickListener());
					}
				}
			}

			infoText.setOnClickListener(new Utils.OnForwardMailClickListener(HotelSearchFragment.this));
		}

		private void updatePersonRoomType() {
			// Labels are indexed by persons - 1 and by room type ordinal, so both stay within
			// 0..1.
			String[] persText = {
					getResources().getQuantityString(
							R.plurals.itin_add_hotel_persons, 1, 1),
					getResources().getQuantityString(
							R.plurals.itin_add_hotel_persons, 2, 2), };

			String[] roomText = { getString(R.string.itin_add_hotel_single),
					getString(R.string.itin_add_hotel_double), };

			personsButton.setText(persText[persons - 1]);
			roomtypeButton.setText(roomText[roomType.ordinal()]);

			personsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Persons cycles 1, 2, 1; dropping to one person forces a single room, so one
					// person never has a double room.
					persons++;
					if (persons > 2)
						persons = 1;
					
					if (persons == 1 && roomType == RoomType.DBL) {
						roomType = RoomType.SGL;
					}

					updateViews();
				}
			});

			roomtypeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching room type toggles it; a double room with one person raises persons
					// to 2.
					if (roomType == RoomType.SGL)
						roomType = RoomType.DBL;
					else
						roomType = RoomType.SGL;
					
					
					if (persons == 1 && roomType == RoomType.DBL) {
						persons = 2;
					}

					updateViews();
				}
			});
		}

		private void updateHotelDateTime() {
			// Only the time and date texts change here, so a time change doesn't recount nights.
			DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			
			checkinTimeButton.setText(sdf.format(from.getTime()));
			checkoutTimeButton.setText(sdf.format(to.getTime()));

			checkinTimeButton
					.setOnClickListener(new OnCheckinTimeClickListener());

			checkoutTimeButton
					.setOnClickListener(new OnCheckoutTimeClickListener());
			
			checkinDateText
			.setText(DateFormat
					.getDateInstance(DateFormat.FULL)
					.format(from.getTime()));
			checkoutDateText
			.setText(DateFormat
					.getDateInstance(DateFormat.FULL)
					.format(to.getTime()));
			
		}
	}

	/**
	 * Shows one row per place, plus a final "next page" row represented by a null entry.
	 */
	private class HotelAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final ArrayList<PlacesResult> data;

		public HotelAdapter(Context cxt, ArrayList<PlacesResult> result) {
			inflater = LayoutInflater.from(cxt);
			data = result;
			
			// a further page exists -> append the "next page" item
			if (pageTokens.get(page+1) != null && data.get(data.size() - 1) != null)
				data.add(null);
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
			return position;
		}

		@Override
		public View getView(int position, View convert, ViewGroup parent) {

			ViewHolder viewHolder;

			// Rows are recycled: a new row is inflated only without a view to reuse, and its views
			// are kept in the tag.
			if (convert == null) {
				convert = inflater.inflate(R.layout.item_hotel_search, null);

				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convert
						.findViewById(R.id.image);
				viewHolder.name = (TextView) convert.findViewById(R.id.name);
				viewHolder.address = (TextView) convert
						.findViewById(R.id.adress);

				convert.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convert.getTag();
			}

			PlacesResult res = (PlacesResult) getItem(position);
			if (res != null) { // its a place
				// Places with a photo reference load a 100-pixel-wide photo; the others show the
				// default hotel image.
				if (res.imageReference != null) {
					imgLoader.download(
							URLUtils.getPlacesPhotosURL(res.imageReference, 100, 0),
							viewHolder.image);
				} else {
					viewHolder.image.setImageResource(R.drawable.hotel_big);
				}
				viewHolder.name.setText(res.name);
				viewHolder.address.setText(res.address);

				// Every branch sets the background, so a recycled row never keeps an old
				// highlight.
				if (selectedPosition == position) {
					convert.setBackgroundResource(R.color.selection_very_transparent);
				} else {
					convert.setBackgroundResource(R.color.main_grey);
				}
			} else { // "next page" item...
				// The null entry is drawn as the "next page" row, without image or address.
				viewHolder.image.setImageResource(R.color.transparent);
				viewHolder.name.setText(R.string.next_page);
				viewHolder.address.setText("");
			}

			return convert;
		}

		private class ViewHolder {
			ImageView image;
			TextView name;
			TextView address;
		}
	}

	/**
	 * Task to search places
	 * 
	 */
	private class HotelSearchTask extends
			ExceptionAsyncTask<Void, Void, ArrayList<PlacesResult>> {

		/**
		 * Runs for a new search, a next-page click and a back press on a later page, always
		 * reading the current page index.
		 */
		@Override
		protected void onPreExecute() {
			if (imgLoader != null)
				imgLoader.cancelAllDownloads();
			progressDialog = TLProgressDialog.show(getActivity());
			
			Tracking.track(Tracking.TRACK_KEYS.HOTEL_SEARCH);
			
			super.onPreExecute();
		}

		@Override
		protected ArrayList<PlacesResult> doInBackground() throws IOException, JSONException {
			// Cached pages return at once; only a miss geocodes the city and queries the network.
			ArrayList<PlacesResult> result = pageCache.get(page);
			if (result == null) {
				ArrayList<Address> adrs = new ArrayList<Address>(
						TLGeoCoder.getFromLocationName(viewHolder.city
								.getText().toString(), 1));
				
				// Only the first geocoding match is used; if there is none, the result stays null
				// and the no-result alert is shown.
				if (adrs.size() > 0) {
					Address adr = adrs.get(0);
					
					// Queries lodging near the city, filtered by the hotel name text, using the
					// token saved for this page (null for page 0).
					PlacesParser parser = new PlacesParser(URLUtils.getPlacesURL(adr.getLatitude(), 
							adr.getLongitude(), viewHolder.hotel.getText().toString(), "lodging", pageTokens.get(page)));
					result = parser.parsePlaces();
					
					// Caches the page and records the token for the next page, which HotelAdapter
					// checks when deciding on a "next page" row.
					pageCache.put(page, result);
					pageTokens.put(page+1, parser.getNextPageToken());
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Exception e, ArrayList<PlacesResult> result) {
			try {
				// Any failure when closing the dialog is ignored so the result is still handled.
				progressDialog.dismiss();
			} catch (Exception e1) {
			}
			// A failed page fetch keeps the shown page, so the page index goes back to it.
			if ((e != null || result == null || result.size() == 0) && page > 0)
				page--;
			// Skipped if the fragment was detached while the task ran, since the views and
			// activity can't be used then.
			if (isAdded()) {
				// The results are only used when handleExceptions returns false for this exception
				// value.
				if (!ErrorUtils.handleExceptions(HotelSearchFragment.this, e)) {
					if (result != null && result.size() > 0) {
						places = result;

						addMarkersToMap();

						resultViewVisible = true;
						// Child 1 of the ViewSwitcher is the result list; onBackPressed returns to
						// the form with showPrevious.
						viewHolder.viewSwitcher.setDisplayedChild(1);
						setupResult(result);
					} else {
						ErrorUtils.showAlert(getFragmentManager(),
								R.string.http_err_no_result);
					}
				}
			}

		}
	}

	/**
	 * Opens the {@code DatePickerFragment} for the checkin date
	 */
	private final class OnCheckinDateClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			// updateViews attaches a new picker listener when the date is set.
			viewHolder.numberPicker.setOnValueChangeListener(null);
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity) getActivity()).showDatePicker(from,
					new DatePickerFragment.OnDateChangeListener() {

						@Override
						public void onSelectedDayChange(int year, int monthOfYear,
								int dayOfMonth) {
							// Only year, month and day change; the checkin time of day stays.
							from.set(year, monthOfYear, dayOfMonth);

							// Checkin on or after the checkout day moves checkout to 08:00 the
							// next day. For example, with a stay from the 3rd to the 4th, picking
							// the 5th gives checkout on the 6th.
							if (DateUtils.julianDay(from) >= DateUtils.julianDay(to)) {
								to.setTime(from.getTime());
								to.add(Calendar.DAY_OF_MONTH, 1);
								setDefaultCheckoutTime();
							}
							
							viewHolder.updateViews();
						}

					});

		}
	}

	/**
	 * Opens the {@code DatePickerFragment} for the checkout date
	 */
	private final class OnCheckoutDateClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			viewHolder.numberPicker.setOnValueChangeListener(null);
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity) getActivity()).showDatePicker(to,
					new DatePickerFragment.OnDateChangeListener() {

						@Override
						public void onSelectedDayChange(int year, int monthOfYear,
								int dayOfMonth) {

							to.set(year, monthOfYear, dayOfMonth);
							
							// Checkout on or before the checkin day moves checkin to 18:00 the day
							// before, keeping at least one night.
							if (DateUtils.julianDay(from) >= DateUtils.julianDay(to)) {
								from.setTime(to.getTime());
								from.add(Calendar.DAY_OF_MONTH, -1);
								setDefaultCheckinTime();
							}

							viewHolder.updateViews();
						}
					});
		}
	}

	/**
	 * Starts the places search for hotels
	 */
	private final class SearchPlacesOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), getView());
			selectedHotel = null;

			// Blank input stops here with an error on the city field.
			if (isValid()) {
				// A new search resets paging: page 0, an empty cache, and no token for the first
				// page.
				page = 0;
				pageCache = new SparseArray<ArrayList<PlacesResult>>(3);
				pageTokens = new SparseArray<String>();
				pageTokens.put(0, null);
				new HotelSearchTask().execute();
			}

		}

		private boolean isValid() {
			boolean result = true;
			// Whitespace-only text counts as empty.
			if (viewHolder.city.getText().toString().trim().isEmpty()) {
				viewHolder.city.getEditText().setError(getString(R.string.mandatory_field));
				result = false;
			}
			return result;
		}
	}

	/**
	 * Adds the selected hotel to the trips
	 */
	private class AddHotelTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (imgLoader != null)
				imgLoader.cancelAllDownloads();
			progressDialog = TLProgressDialog.show(getActivity());
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;
			try {
				// Uses the hotel selected when the task runs; the add button only starts the flow
				// when one is selected.
				PlacesResult p = selectedHotel;

				// Fetches place details by the result's reference; they are combined with the
				// place and both dates into a hotel event.
				String httpResult = HttpUtils.doHttpGet(URLUtils
						.getPlacesDetailsURL(p.reference));

				JSONObject placesObj = new JSONObject(httpResult);

				JSONObject componentJson = JSONTripEditUtils.getJsonEventHotel(
						p, placesObj, from, to);

				JSONObject trips = JSONTripEditUtils.createTrips(componentJson);
				AddTripCmdBatchPost batchCommand = new AddTripCmdBatchPost();

				// Any exception leaves the result false after handleExceptions has seen it.
				result = batchCommand.addTrips(trips).isOk();
			} catch (Exception e) {
				ErrorUtils.handleExceptions(HotelSearchFragment.this, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}

			// A detached fragment gets no callbacks and no host activity calls.
			if (isAdded()) {
				if (result) {
					FragmentCallback callback = ((FragmentCallback) getActivity());
					if (callback != null) {
						// in edit mode
						if (editEvent != null) {
							callback.replaceEvent(editEvent);
						} else {
							callback.onItineraryRequestUpdate(true);
						}
					}

					Log.i(TAG, "added hotel successfully");
				} else {
					// A failed add is only logged, with a stack trace of this call.
					Log.i(TAG, "Error", new Throwable());
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Callback for {@code AndroidTimePickerFragment} of the checkin time
	 * 
	 */
	private final class OnCheckinTimeClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			AndroidTimePickerFragment dialog = new AndroidTimePickerFragment();
			dialog.setListener(new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Only hour and minute change, so the night count stays the same.
					from.set(Calendar.HOUR_OF_DAY, hourOfDay);
					from.set(Calendar.MINUTE, minute);
					viewHolder.updateHotelDateTime();
				}
			});
			dialog.setArguments(dialog, R.string.time, from);
			dialog.show(getActivity().getSupportFragmentManager(),
					"time_picker");
		}
	}

	/**
	 * Callback for {@code AndroidTimePickerFragment} of the checkout time
	 * 
	 */
	private final class OnCheckoutTimeClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			AndroidTimePickerFragment dialog = new AndroidTimePickerFragment();
			dialog.setListener(new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					to.set(Calendar.HOUR_OF_DAY, hourOfDay);
					to.set(Calendar.MINUTE, minute);
					viewHolder.updateHotelDateTime();
				}
			});
			dialog.setArguments(dialog, R.string.time, to);
			dialog.show(getActivity().getSupportFragmentManager(),
					"time_picker");
		}
	}

	/**
	 * Opens the booking page of the campaign for the entered hotel search
	 */
	private final class SearchBookingOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), getView());

			// Without coordinates, the city text is geocoded in the background before the page
			// opens; otherwise the page opens at once.
			if (hotelLatLng == null) {
				new SimpleAsyncTask<Void, Void, LatLng>(
						HotelSearchFragment.this, true) {
					@Override
					public LatLng doInBackground()
							throws Exception {
						List<Address> addresses = TLGeoCoder
								.getFromLocationName(viewHolder.city
										.getText().toString(), 1);
						LatLng latLng = null;
						// No match shows an info message and cancels the task, so onPostExecute
						// doesn't build a URL without coordinates.
						if (addresses.isEmpty())  {
							ErrorUtils.showInfo(getFragmentManager(),
									R.string.location_not_found);
							cancel(false);
						} else {
							Address adr = addresses.get(0);
							latLng = new LatLng(adr
									.getLatitude(), adr.getLongitude());
						}
						return latLng;
					};
					@Override
					public void onPostExecute(
							LatLng result, Fragment fragment, Activity activity) {
						hotelLatLng = result;
						openBrowser(getUrl());
					};
				}.execute();
			} else {
				openBrowser(getUrl());
			}

		}

		/**
		 * Fills the campaign template placeholders with the coordinates, both dates in yyyy-MM-dd,
		 * persons, room type (SGL gives "sr", DBL gives "dr"), device label, language, and the
		 * URL-encoded city and name.
		 */
		private String getUrl() {
			// get the url
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			String finalUrl = itinerary.cam.url;
			finalUrl = finalUrl.replace("[LAT]",
					String.valueOf(hotelLatLng.latitude));
			finalUrl = finalUrl.replace("[LON]",
					String.valueOf(hotelLatLng.longitude));
			finalUrl = finalUrl.replace("[CHECKIN]",
					sdf.format(from.getTime()));
			finalUrl = finalUrl
					.replace("[CHECKOUT]", sdf.format(to.getTime()));
			finalUrl = finalUrl.replace("[PERSONS]", String.valueOf(persons));
			finalUrl = finalUrl.replace("[ROOMTYPE]",
					roomType == RoomType.SGL ? "sr" : "dr");
			finalUrl = finalUrl.replace("[LABEL]",
					Utils.isDualPane() ? "android-tablet" : "android-phone");
			finalUrl = finalUrl.replace("[LANG]", Locale.getDefault()
					.getLanguage());
			finalUrl = finalUrl.replace("[CITY]",
					URLUtils.encodeString(viewHolder.city
							.getText().toString()));
			finalUrl = finalUrl.replace("[NAME]",
					URLUtils.encodeString(viewHolder.hotel
							.getText().toString()));

			return finalUrl;
		}

		/**
		 * Open the url in the browser or, on phones, in the web fragment
		 * 
		 * @param url
		 */
		void openBrowser(String url) {
			// Dual pane opens an external browser; single pane shows the page in the app's web
			// fragment.
			if (Utils.isDualPane()) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
			} else {
				((MainActivity) getActivity()).showWebFragment(
						url, getString(R.string.book), null);
			}
		}
	}

	/**
	 * Callback listener for the {@code NumberPickerView}
	 */
	private final class NumberPickerListener implements
			NumberPickerView.OnValueChangeListener {
		
		@Override
		public void onValueChange(NumberPickerView picker, int val) {
			// Changes arriving while the fragment isn't running are ignored.
			if (isRunning) {
				// Checkout becomes checkin plus the picked number of days, taking checkin's time
				// of day. For example, 3 from an 18:00 checkin gives an 18:00 checkout three days
				// later.
				to.setTime(from.getTime());
				to.add(Calendar.DAY_OF_MONTH, val);
				
				// Caps the year at 3000 when large values push checkout far ahead.
				if (to.get(Calendar.YEAR) > 3000) {
					to.set(Calendar.YEAR, 3000);
				}
				
				viewHolder.updateViews();
			}
		}
	}
	
	/**
	 * Saves the changed dates of the edited hotel
	 */
	private final class SaveOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), viewHolder.city.getEditText() );

			// Sends only the new dates for the edited event's cid; after the request the activity
			// reloads the itinerary.
			String url = URLUtils.getUpdateDatesUrl(
					editEvent.cid, from.getTime(), to.getTime());
			new HttpUtils.XmlHttpAccessTask(HotelSearchFragment.this, true, url) {

				@Override
				public void onPostExecute(String result, Fragment fragment,
						Activity activity) {
					((FragmentCallback) getActivity()).onItineraryRequestUpdate(true);
				}
			}.execute();
		}
	}
	
	/**
	 * Switches an edited hotel to a new search once the text has changed
	 */
	private final class NewSearchDetector implements TextWatcher {
		/**
		 * Text of the field when this watcher was attached in onResume.
		 */
		private String originalText;

		public NewSearchDetector(EditText editText) {
			this.originalText = editText.getText().toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The first difference from the snapshot turns off save-only mode, and no shown code
			// turns it back on; updateViews then changes the button to a new search.
			if (editEvent != null && !originalText.equals(s.toString())) {
				editEventSaveOnly = false;
				
				viewHolder.updateViews();
			}
		}
	}

}
