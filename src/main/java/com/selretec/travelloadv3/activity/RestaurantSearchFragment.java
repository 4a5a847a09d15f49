/*
 * Searches restaurants near a chosen city, lists them with map markers, and adds the picked one to
 * the itinerary as an event, a booking or both, or only changes the dates of an event being
 * edited. onCreateView wires the form views, prefills city, name and the from/to window from the
 * arguments, and restores saved text. The search button resets the paging state and runs
 * RestaurantSearchTask, which geocodes the city, fetches one page of results, caches it by page
 * index and stores the token for the next page. When results arrive, the ViewSwitcher shows the
 * list and markers are placed. List clicks and marker clicks both set selectedRestaurant and
 * selectedPosition, which keeps the list highlight and the map in step. A trailing null entry
 * loads the next page, and back steps to the previous page and then to the form.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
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
import com.selretec.travelloadv3.activity.rail.AddEventOrBookOrBothManager;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.parser.PlacesParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.ImageDownloader;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.TLGeoCoder;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AndroidTimePickerFragment;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement FragmentCallback, which onAttach checks. It is also cast to
 * MainActivity for the map, menus, pickers and location chooser, so it must be both.
 */
public class RestaurantSearchFragment extends ListFragment implements AdapterView.OnItemClickListener, EventAddable, GoogleMap.OnMarkerClickListener, LocationChooserFragment.LocationChooserCallback, MainActivity.OnBackPressedListener {

    private static final String TAG = "CMTP.RestaurantSearchFragment";
    /**
     * These are keys of the saved-instance bundle. ARG_RESULT holds whether the result list was
     * showing, ARG_PLACES the shown result list, and ARG_CITYS and ARG_NAME the two search fields.
     */
    private static final String ARG_PLACES = "places";
    private static final String ARG_NAME = "name";
    private static final String ARG_CITYS = "city";
    private static final String ARG_RESULT = "result";
    private static final String ARG_NEXT_PAGE = "next_page";

    /**
     * Assigned in findViews. setupMapIfNeed does nothing while this is null, and hides it in dual
     * pane.
     */
    private FrameLayout mapContainer;

    /**
     * Created at construction so that onCreateView can call findViews before anything else runs.
     */
    private ViewHolder viewHolder = new ViewHolder();

    private TLMapFragment mapFrag;
    private NewSearchDetector[] searchDetectors;
    /**
     * Comes from this fragment's own TLMapFragment once it is created, or from the activity in
     * dual pane. onItemClick ignores clicks while this is null.
     */
    private GoogleMap map;
    private MapHelper mapHelper;
    private AlertDialog progressDialog = null;
    /**
     * This is the same list object that the adapter shows and that pageCache holds, so it can end
     * with the null next-page entry that RestaurantAdapter appends.
     */
    private ArrayList<PlacesResult> places;
    /**
     * Start and end of the reservation window. The pickers change them in place, and the add and
     * save requests read them when they run.
     */
    private Calendar from;
    private Calendar to;
    private boolean resultViewVisible;
    private ImageDownloader imgLoader;
    private PlacesResult selectedRestaurant;
    /**
     * Index of the highlighted row. It starts at 0 and a new search does not reset it, so row 0 is
     * highlighted until another row is chosen.
     */
    private int selectedPosition;

    /**
     * page is the index of the shown result page. pageCache maps a page index to its results, and
     * pageTokens maps a page index to the token that requests it. SearchPlacesOnClickListener
     * creates the two tables, onCreateView recreates them for restored results, and
     * RestaurantSearchTask and RestaurantAdapter read them.
     */
    int page;
    SparseArray<ArrayList<PlacesResult>> pageCache;
    SparseArray<String> pageTokens;
    /**
     * Set only when the location chooser returns coordinates, and cleared when it returns a plain
     * address.
     */
    private LatLng restaurantLatLng;
    /**
     * Both are read once from the arguments in initArguments. Their null checks stop a recreated
     * view from reading the arguments again.
     */
    private AddEventData eventData;
    private TLEvent editEvent;

    private boolean editEventSaveOnly = true; // set to false once the search input changed or the event is a booking

	/**
	 * Created by the add button. onActivityResult forwards results to it.
	 */
	AddEventOrBookOrBothManager addEventManager;

    /**
     * Either argument may be null. eventData places the default window next to an existing event
     * or an address, and editEvent switches the fragment to editing that event.
     */
    public static RestaurantSearchFragment newInstance(AddEventData eventData, TLEvent editEvent) {
        RestaurantSearchFragment fragment = new RestaurantSearchFragment();
        Bundle args = new Bundle();
        args.putSerializable("event_data", eventData);
        args.putSerializable("edit_event", editEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default window is 20:00 to 22:00 on the itinerary's default start day. initArguments may
        // overwrite it once the view exists.
        from = TLItinerary.getNewEventDefaultStartDate();
        from.set(Calendar.HOUR_OF_DAY, 20);
        from.set(Calendar.MINUTE, 0);
        to = Calendar.getInstance();
        to.setTime(from.getTime());
        to.set(Calendar.HOUR_OF_DAY, 22);
        to.set(Calendar.MINUTE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_search, null);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // findViews must run first because initViews attaches listeners to those views and needs
        // mapContainer. initArguments runs before updateViews so the date labels and button mode
        // reflect the arguments.
        viewHolder.findViews(view);
        viewHolder.initViews();
        initArguments();
        viewHolder.updateViews();
        resultViewVisible = false;

        // Saved places are restored only when the result view was showing, with their markers and
        // the switcher on the list; onViewCreated sets the list adapter. City and name are set
        // after initArguments, so saved text takes precedence
        // over argument prefill.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_RESULT)) {
                resultViewVisible = savedInstanceState.getBoolean(ARG_RESULT);
                if (resultViewVisible) {
                    if (savedInstanceState.containsKey(ARG_PLACES)) {
                        places = (ArrayList<PlacesResult>) savedInstanceState.getSerializable(ARG_PLACES);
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
            }
            // The text watchers are attached later, in onResume, so this restored text does not
            // end save-only mode.
            viewHolder.city.setText(savedInstanceState.getString(ARG_CITYS));
            viewHolder.restaurant.setText(savedInstanceState.getString(ARG_NAME));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view is attached to this fragment only now, so restored results are shown here.
        if (resultViewVisible && places != null) {
            setupResult(places);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time means later casts of getActivity() to FragmentCallback cannot
        // fail.
        if (!(activity instanceof FragmentCallback))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    @Override
    public void onResume() {
        // Each NewSearchDetector records the field's current text as its baseline, so only edits
        // made after this point count as a new search.
        if (searchDetectors != null) {
            viewHolder.city.getEditText().removeTextChangedListener(searchDetectors[0]);
            viewHolder.restaurant.getEditText().removeTextChangedListener(searchDetectors[1]);
        }
        searchDetectors = new NewSearchDetector[]{new NewSearchDetector(viewHolder.city.getEditText()),
                new NewSearchDetector(viewHolder.restaurant.getEditText())};
        viewHolder.city.getEditText().addTextChangedListener(searchDetectors[0]);
        viewHolder.restaurant.getEditText().addTextChangedListener(searchDetectors[1]);
        // Attaches the marker-click listener again after onStop detached it.
        if (map != null) {
            map.setOnMarkerClickListener(this);
        }
        super.onResume();
    }


    @Override
    public void onStop() {
        // Detaching the listener stops marker clicks on the map from reaching this fragment while
        // it is stopped.
        if (map != null) {
            map.setOnMarkerClickListener(null);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved as it is, including a trailing null next-page entry if one was added.
        if (places != null) {
            outState.putSerializable(ARG_PLACES, places);
        }
        if (pageTokens != null) {
            outState.putString(ARG_NEXT_PAGE, pageTokens.get(page + 1));
        }
        outState.putBoolean(ARG_RESULT, resultViewVisible);
        if (viewHolder.city != null) {
            outState.putString(ARG_CITYS, viewHolder.city.getText().toString());
        }
        if (viewHolder.restaurant != null) {
            outState.putString(ARG_NAME, viewHolder.restaurant.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the same begin-date picker as the date header and date buttons.
            case R.id.menu_calendar:
                new OnBeginDateClickListener().onClick(item.getActionView());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a field that is still null is read, so a second call keeps the first values. With an
     * address, the window becomes now to now+2h. When adding before an event, the window ends at
     * the event start; for example, a start of 09:00 gives 07:00 to 09:00. Otherwise it begins at
     * the event end and lasts two hours. editEvent is applied last, so it overrides city and
     * window when both arguments are given.
     */
    private void initArguments() {
        if (getArguments() != null) {
            if (eventData == null) {
                eventData = (AddEventData) getArguments()
                        .getSerializable("event_data");
                if (eventData != null) {
                    if (eventData.address != null) {
                        viewHolder.city.setText(eventData.address);
                        from.setTime(new Date());
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR_OF_DAY, 2);
                    } else {
                        if (eventData.isAddBefore()) {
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
            }
            if (editEvent == null) {
                editEvent = (TLEvent) getArguments().getSerializable("edit_event");
                if (editEvent != null) {
                    // The departure location is used unless it is the empty string, in which case
                    // the arrival location is used.
                    if (!"".equals(editEvent.dlo)) {
                        viewHolder.city.setText(editEvent.dlo);
                    } else {
                        viewHolder.city.setText(editEvent.alo);
                    }
                    from.setTime(editEvent.getDepartureDate());
                    to.setTime(editEvent.getArrivalDate());
                    TLComponent comp = editEvent.getComponent();
                    if (comp != null) {
                        TLData data = comp.getData("name");
                        if (data != null) {
                            viewHolder.restaurant.setText(data.val);
                        }
                    }
                    // A booking can never be saved with dates only, so the button offers a new
                    // search instead.
                    if (editEvent.isBooking()) {
                        editEventSaveOnly = false;
                    }
                }
            }
        }
    }

    /**
     * In single pane, the fragment creates its own TLMapFragment in map_container. map and
     * mapHelper are only set in onMapCreated, so markers requested before then are dropped with a
     * warning. In dual pane, the container is hidden and the activity's map and helper are
     * borrowed, including its marker-click listener.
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
                            map.setOnMarkerClickListener(RestaurantSearchFragment.this);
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
                map = ((MainActivity) getActivity()).getMap();
                map.setOnMarkerClickListener(this);
                mapHelper = ((MainActivity) getActivity()).getMapHelper();
            }
        }
    }

    private void addMarkersToMap() {
        // A null or empty list does nothing. In dual pane, markers are drawn through the activity
        // callback instead of the local helper.
        if (places != null && places.size() > 0) {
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (addEventManager != null) {
			addEventManager.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs only while the result view is showing. It cancels the old image loader's downloads
	 * before replacing it so late images do not land in the new rows. The adapter reads imgLoader
	 * in getView, so the loader must be set before setListAdapter.
	 */
	private void setupResult(ArrayList<PlacesResult> result) {
        if (resultViewVisible) {
            ((MainActivity) getActivity()).setOptionsMenuState("restaurant_search", MainActivity.OptionsMenuState.SHOW_NOTHING);
            if (imgLoader != null) {
                imgLoader.cancelAllDownloads();
            }
            imgLoader = new ImageDownloader();
            imgLoader.setMode(ImageDownloader.Mode.CORRECT);

            RestaurantAdapter adapter = new RestaurantAdapter(getActivity(), result);
            setListAdapter(adapter);
            viewHolder.listView.setOnItemClickListener(this);

            // The click is posted because list children exist only after layout. For example, 20
            // results plus a next-page row give 21 rows and row 0 is clicked. A single result with
            // no next page gives 1 row and nothing is auto-selected.
            if (viewHolder.listView.getAdapter().getCount() >= 2) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.listView.performItemClick(viewHolder.listView.getChildAt(0), 0, viewHolder.listView.getAdapter().getItemId(0));
                    }
                });
            }
        }
    }


    /**
     * Gets its Exception into onPostExecute, where it is passed on to ErrorUtils instead of being
     * thrown.
     */
    private class RestaurantSearchTask extends ExceptionAsyncTask<Void, Void, ArrayList<PlacesResult>> {
        @Override
        protected void onPreExecute() {
            if (imgLoader != null) {
                imgLoader.cancelAllDownloads();
            }
            progressDialog = TLProgressDialog.show(RestaurantSearchFragment.this.getActivity());
            Tracking.track(Tracking.TRACK_KEYS.RESTAURANT_SEARCH);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<PlacesResult> doInBackground() throws IOException, JSONException {
            // A cached page skips the network, so going back a page or showing it again costs
            // nothing.
            ArrayList<PlacesResult> placesResults = pageCache.get(page);
            if (placesResults == null) {
                // Only the first geocoder match is used. If there is none, the result stays null
                // and the no-result alert is shown.
                ArrayList<Address> addresses = new ArrayList<Address>(TLGeoCoder.getFromLocationName(viewHolder.city.getText().toString(), 1));
                if (addresses.size() > 0) {
                    Address adr = addresses.get(0);
                    PlacesParser placesParser = new PlacesParser(URLUtils.getPlacesURL(
                            adr.getLatitude(), adr.getLongitude(),
                            viewHolder.restaurant.getText().toString(), "restaurant", pageTokens.get(page))
                    );
                    placesResults = placesParser.parsePlaces();
                    pageCache.put(page, placesResults);
                    // Stores the token for the following page under page+1. A null token means
                    // there is no further page, and RestaurantAdapter then adds no next-page row.
                    pageTokens.put(page + 1, placesParser.getNextPageToken());
                }
            }
            return placesResults;
        }

        @Override
        protected void onPostExecute(Exception e, ArrayList<PlacesResult> result) {
            try {
                // The dialog may already be gone, so any failure to dismiss it is ignored.
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
            // A failed page fetch keeps the shown page, so the page index goes back to it.
            if ((e != null || result == null || result.size() == 0) && page > 0) {
                page--;
            }
            // Skips all view work once the fragment is detached.
            if (RestaurantSearchFragment.this.isAdded()) {
                // Results are shown only if ErrorUtils reported the exception as not handled and
                // the list is non-empty.
                if (!ErrorUtils.handleExceptions(RestaurantSearchFragment.this, e)) {
                    if (result != null && result.size() > 0) {
                        places = result;
                        addMarkersToMap();
                        resultViewVisible = true;
                        viewHolder.viewSwitcher.setDisplayedChild(1);

                        setupResult(result);
                    } else {
                        ErrorUtils.showAlert(RestaurantSearchFragment.this.getFragmentManager(), R.string.http_err_no_result);
                    }
                }
            }
        }
    }

    /**
     * Rows for the current result page. A null entry is the "next page" row.
     */
    private class RestaurantAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final ArrayList<PlacesResult> data;

        public RestaurantAdapter(Context context, ArrayList<PlacesResult> restaurants) {
            inflater = LayoutInflater.from(context);
            data = restaurants;
            // The list must be non-empty, because its last element is read. Callers only pass
            // non-empty lists.
            if (pageTokens.get(page + 1) != null) {
                // The list is the cached page object, so showing the same page again after going
                // back would otherwise append a second null.
                if (data.get(data.size() - 1) != null) { // don't add a second next-page entry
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses the recycled row's child views through the tag, instead of looking them up
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_restaurant_search, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.address = (TextView) convertView.findViewById(R.id.adress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            PlacesResult restaurant = (PlacesResult) getItem(position);
            if (restaurant != null) {
                if (restaurant.imageReference != null) {
                    imgLoader.download(URLUtils.getPlacesPhotosURL(restaurant.imageReference, 100, 0), viewHolder.image);
                } else {
                    viewHolder.image.setImageResource(R.drawable.restaurant_big);
                }
                viewHolder.name.setText(restaurant.name);
                viewHolder.address.setText(restaurant.address);
                // Highlight is decided by position alone. notifyDataSetChanged from the click
                // handlers repaints it.
                if (selectedPosition == position) {
                    convertView.setBackgroundResource(R.color.selection_very_transparent);
                } else {
                    convertView.setBackgroundResource(R.color.main_grey);
                }
            } else {
                // The null entry is drawn as the next-page row, with no image or address.
                viewHolder.image.setImageResource(R.color.transparent);
                viewHolder.name.setText(R.string.next_page);
                viewHolder.address.setText("");
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            TextView name;
            TextView address;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks until the map exists and while the position is outside the current list.
        if (map != null && places != null && places.size() > position) {
            if (view != null) {
                view.setSelected(true);
            }

            PlacesResult restaurant = places.get(position);
            // The null row advances to the next page. page is incremented before the fetch, and
            // the next page's token is already in pageTokens.
            if (restaurant == null) {
                page++;
                new RestaurantSearchTask().execute();
            } else {
                selectedRestaurant = restaurant;
                selectedPosition = position;
                ((BaseAdapter) viewHolder.listView.getAdapter()).notifyDataSetChanged();

                LatLng latlng = new LatLng(restaurant.lat, restaurant.lon);
                // Zooms to level 15 on the restaurant and opens the info window of the marker
                // stored on this entry.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
                restaurant.getMarker().showInfoWindow();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (places != null) {
            int i = 0;
            for (PlacesResult place : places) {
                if (place != null && marker.equals(place.getMarker())) {
                    selectedRestaurant = place;
                    selectedPosition = i;
                    viewHolder.listView.requestFocusFromTouch();
                    ((BaseAdapter) viewHolder.listView.getAdapter()).notifyDataSetChanged();
                    viewHolder.listView.setSelection(i);
                    break;
                }
                i++;
            }
        }
        // Returning false lets the map still apply its default marker-click behaviour.
        return false;
    }

    @Override
    public void onAddressSelected(int requestType, String address) {
        // Returns to the back-stack entry named "restaurant_search", leaving that entry on the
        // stack. In edit mode, the setText below also ends save-only mode through
        // NewSearchDetector.
        getFragmentManager().popBackStackImmediate("restaurant_search", 0);
        viewHolder.city.setText(address);
        restaurantLatLng = null;
    }

    @Override
    public void onAddressSelected(int requestType, String address, double latitude, double longitude) {
        // The delegate clears restaurantLatLng, so the coordinates must be set after it returns.
        onAddressSelected(requestType, address);
        restaurantLatLng = new LatLng(latitude, longitude);
    }

    /**
     * Holds the form and list views of this fragment, unlike the per-row ViewHolder inside
     * RestaurantAdapter.
     */
    class ViewHolder {

        ViewSwitcher viewSwitcher;
        ListView listView;
        ClearableEditText city;
        ClearableEditText restaurant;
        LinearLayout dateContainer;
        Button beginDateButton;
        Button endDateButton;
        Button beginTimeButton;
        Button endTimeButton;
        Button searchButton;
        Button addButton;

        private View beginDateContainer;
        private View endDateContainer;
        private TextView beginDateText;
        private TextView endDateText;

        void findViews(View view) {

            dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
            city = (ClearableEditText) view.findViewById(R.id.city);
            restaurant = (ClearableEditText) view.findViewById(R.id.name);
            beginDateButton = (Button) view.findViewById(R.id.beginDate);
            endDateButton = (Button) view.findViewById(R.id.endDate);
            beginTimeButton = (Button) view.findViewById(R.id.beginTime);
            endTimeButton = (Button) view.findViewById(R.id.endTime);
            searchButton = (Button) view.findViewById(R.id.button_search);

            beginDateContainer = view.findViewById(R.id.start_date_button_container);
            beginDateText = (TextView) view.findViewById(R.id.start_date_button_text);
            endDateContainer = view.findViewById(R.id.end_date_button_container);
            endDateText = (TextView) view.findViewById(R.id.end_date_button_text);

            TextView forwardHint = (TextView) view.findViewById(R.id.forward_hint);
            forwardHint.setText(getString(R.string.add_event_forward_hint, getString(R.string.forward_mail)));
            forwardHint.setOnClickListener(new Utils.OnForwardMailClickListener(RestaurantSearchFragment.this));


            viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
            listView = (ListView) view.findViewById(android.R.id.list);

            // Also sets the fragment's mapContainer, which setupMapIfNeed reads when initViews
            // runs.
            mapContainer = (FrameLayout) view.findViewById(R.id.map_container);
            addButton = (Button) view.findViewById(R.id.button_add);
        }

        void initViews() {
            dateContainer.setOnClickListener(new OnBeginDateClickListener());
            city.setEditId(R.id.clearable1);
            city.setHint(R.string.hint_city);
            city.getEditText().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the city field opens the location chooser instead of the keyboard.
                    // The touch is always consumed, so the field cannot be typed in directly. It
                    // also clears the error left by isValid.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        viewHolder.city.getEditText().setError(null);
                        MainActivity parentActivity = (MainActivity) getActivity();
                        parentActivity.openLocationChooser(102, viewHolder.city.getText().toString(),
                                RestaurantSearchFragment.this);
                    }
                    return true;
                }
            });
            restaurant.setEditId(R.id.clearable2);
            restaurant.setHint(R.string.restaurant_tip);
            restaurant.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            beginDateButton.setOnClickListener(new OnBeginDateClickListener());
            beginDateContainer.setOnClickListener(new OnBeginDateClickListener());
            endDateButton.setOnClickListener(new OnEndDateClickListener());
            endDateContainer.setOnClickListener(new OnEndDateClickListener());
            beginTimeButton.setOnClickListener(new OnBeginTimeClickListener());
            endTimeButton.setOnClickListener(new OnEndTimeClickListener());

            // Runs here because mapContainer was assigned in findViews.
            setupMapIfNeed();

            listView.setOnItemClickListener(RestaurantSearchFragment.this);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideKeyboard(getActivity(), viewHolder.restaurant.getEditText());
                    DateFormat df = DateFormat.getInstance();

                    // Without a selected restaurant the button does nothing. The message lists
                    // name, address and the window in the default date-time format. The manager
                    // then decides whether AddRestaurantTask runs, the message is sent, or both.
                    if (selectedRestaurant != null) {
                        String emailMessage = getString(R.string.cmtp_booking_request_email_message_head);

                        emailMessage += "\n\n" + getString(R.string.restaurant) + ": " + selectedRestaurant.name;
                        emailMessage += "\n" + getString(R.string.address) + ": " + selectedRestaurant.address;

                        emailMessage += "\n\n" + getString(R.string.begin) + ": " + df.format(from.getTime());
                        emailMessage += "\n" + getString(R.string.end) + ": " + df.format(to.getTime());

                        addEventManager = new AddEventOrBookOrBothManager(RestaurantSearchFragment.this, new AddRestaurantTask(selectedRestaurant), emailMessage, true);
                        addEventManager.showAddBookBothDialog();
                    }
                }
            });
        }

        /**
         * Called whenever the window or the save-only flag changes. It sets the search listener
         * first, then replaces it in edit mode. In save-only mode, the button saves the new dates
         * of editEvent instead of searching.
         */
        void updateViews() {
            updateRestaurantDateTime();
            searchButton.setOnClickListener(new SearchPlacesOnClickListener());
            if (editEvent != null) {
                if (editEventSaveOnly) {
                    viewHolder.searchButton.setText(R.string.save);
                    viewHolder.searchButton.setOnClickListener(new SaveOnclickListener());
                } else {
                    viewHolder.searchButton.setText(R.string.new_search);
                    viewHolder.searchButton.setOnClickListener(new SearchPlacesOnClickListener());
                }
            }
        }

        private void updateRestaurantDateTime() {
            TextView dateHeaderTitle = ((TextView) dateContainer.findViewById(R.id.date_header_title));
            // The header shows the weekday and date of the start only. The buttons use the full
            // date format and the short time format of the default locale.
            dateHeaderTitle.setText(DateUtils.getWeekdayString(from.getTime()));
            ((TextView) dateContainer.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(from.getTime()));
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
            beginDateButton.setText(dateFormat.format(from.getTime()));
            endDateButton.setText(dateFormat.format(to.getTime()));
            beginDateText.setText(dateFormat.format(from.getTime()));
            endDateText.setText(dateFormat.format(to.getTime()));
            DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
            beginTimeButton.setText(timeFormat.format(from.getTime()));
            endTimeButton.setText(timeFormat.format(to.getTime()));
        }
    }

    private final class OnBeginDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), v);
            ((MainActivity) getActivity()).showDatePicker(from, new DatePickerFragment.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                    // Changes only the date of from, keeping its time. For example, moving a
                    // Monday 20:00 start to Wednesday while the end stays at Monday 22:00 gives a
                    // negative span, so the end becomes Wednesday 22:00.
                    from.set(year, month, dayOfMonth);
                    long timeSpanMillis = to.getTimeInMillis() - from.getTimeInMillis();
                    if (timeSpanMillis < 1800000L || timeSpanMillis > 43200000L) { // shorter than 30 mins or longer than 12 hours
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR_OF_DAY, 2);
                    }
                    // Calls updateViews rather than updateRestaurantDateTime, so the button
                    // listeners are also set again.
                    viewHolder.updateViews();
                }
            });
        }
    }

    private final class OnEndDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), v);
            ((MainActivity) getActivity()).showDatePicker(to, new DatePickerFragment.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                    // Mirrors the begin-date rule but moves the start. For example, moving a
                    // Monday 22:00 end to Friday with a Monday 20:00 start gives a span over 12
                    // hours, so the start becomes Friday 20:00.
                    to.set(year, month, dayOfMonth);
                    long timeSpanMillis = to.getTimeInMillis() - from.getTimeInMillis();
                    if (timeSpanMillis < 1800000L || timeSpanMillis > 43200000L) { // shorter than 30 mins or longer than 12 hours
                        from.setTime(to.getTime());
                        from.add(Calendar.HOUR_OF_DAY, -2);
                    }
                    viewHolder.updateViews();
                }
            });
        }
    }

    private final class OnBeginTimeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AndroidTimePickerFragment timePicker = new AndroidTimePickerFragment();
            timePicker.setListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Changes only the time of from. For example, a start of 23:00 with an end of
                    // 22:00 on the same day gives a span of -1h, so the end becomes 01:00 on the
                    // next day.
                    from.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    from.set(Calendar.MINUTE, minute);
                    long timeSpanMillis = to.getTimeInMillis() - from.getTimeInMillis();
                    if (timeSpanMillis < 1800000L || timeSpanMillis > 43200000L) {
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR, 2);
                    }
                    viewHolder.updateRestaurantDateTime();
                }
            });
            timePicker.setArguments(timePicker, R.string.time, from);
            timePicker.show(getActivity().getSupportFragmentManager(), "time_picker");
        }

    }

    private final class OnEndTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AndroidTimePickerFragment timePicker = new AndroidTimePickerFragment();
            timePicker.setListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    to.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    to.set(Calendar.MINUTE, minute);
                    // An end hour earlier than the start hour on the same day of the month is
                    // taken as the next day. For example, a start of 20:00 with the end set to
                    // 01:00 gives the next day at 01:00, a span of 5h, which is kept.
                    if (from.get(Calendar.HOUR_OF_DAY) > to.get(Calendar.HOUR_OF_DAY) && from.get(Calendar.DAY_OF_MONTH) == to.get(Calendar.DAY_OF_MONTH)) {
                        to.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    // The span is computed once, before the end is moved to the start's day. The
                    // inner test reuses it, so a span over 12 hours always moves the start to two
                    // hours before the new end.
                    long timeSpanMillis = to.getTimeInMillis() - from.getTimeInMillis();
                    if (from.after(to) || timeSpanMillis > 43200000L) {
                        to.set(Calendar.YEAR, from.get(Calendar.YEAR));
                        to.set(Calendar.DAY_OF_YEAR, from.get(Calendar.DAY_OF_YEAR));
                        if (from.after(to) || timeSpanMillis > 43200000L) {
                            from.setTime(to.getTime());
                            from.add(Calendar.HOUR, -2);
                        }
                    }
                    viewHolder.updateRestaurantDateTime();
                }
            });
            timePicker.setArguments(timePicker, R.string.time, to);
            timePicker.show(getActivity().getSupportFragmentManager(), "time_picker");
        }
    }

    private final class SearchPlacesOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears the selection, so the add button does nothing until a restaurant from the new
            // results is chosen.
            Utils.hideKeyboard(getActivity(), getView());
            selectedRestaurant = null;
            if (isValid()) {
                // A new search drops all cached pages and tokens. Page 0 is mapped to a null
                // token, so the first request is sent without one.
                page = 0;
                pageCache = new SparseArray<ArrayList<PlacesResult>>(3);
                pageTokens = new SparseArray<String>();
                pageTokens.put(0, null);
                new RestaurantSearchTask().execute();
            }
        }

        private boolean isValid() {
            // Only the city is required. An empty restaurant name still searches the city's
            // restaurants.
            if (viewHolder.city.getText().length() > 0) {
                return true;
            } else {
                viewHolder.city.getEditText().setError(getString(R.string.mandatory_field));
                return false;
            }
        }
    }

    /**
     * Used only in save-only edit mode. It sends the event's cid with the current window and then
     * asks the activity to refresh the itinerary. The response text is not inspected here.
     */
    private final class SaveOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), viewHolder.city.getEditText());
            String url = URLUtils.getUpdateDatesUrl(editEvent.cid, from.getTime(), to.getTime());
            new HttpUtils.XmlHttpAccessTask(RestaurantSearchFragment.this, true, url) {
                @Override
                public void onPostExecute(String result, Fragment fragment, Activity activity) {
                    ((FragmentCallback) RestaurantSearchFragment.this.getActivity()).onItineraryRequestUpdate(true);
                }
            }.execute();
        }
    }

    /**
     * Reads from and to when it runs, not when it is created, so date changes made before the
     * manager starts it are included.
     */
    private class AddRestaurantTask extends SimpleAsyncTask<Object, Void, Void> {

        private PlacesResult restaurant;

        public AddRestaurantTask(PlacesResult selectedRestaurant) {
            super(RestaurantSearchFragment.this, true);
            restaurant = selectedRestaurant;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (imgLoader != null) {
                imgLoader.cancelAllDownloads();
            }
        }

        @Override
        public Void doInBackground() throws Exception {
            PlacesResult place = restaurant;
            // Place details are fetched by the entry's reference, and both the place and its
            // details go into the add request URL.
            JSONObject details = new JSONObject(HttpUtils.doHttpGet(URLUtils.getPlacesDetailsURL(place.reference)));
            String url = URLUtils.getAddRestaurantUrl(place, details, from, to);

            String requestResult = HttpUtils.doHttpGet(url);
            // ErrorUtils.checkXMLError inspects the response, and the method returns nothing on
            // success.
            ErrorUtils.checkXMLError(requestResult, url);
            return null;
        }

        @Override
        public void onPostExecute(Void result, Fragment fragment, Activity activity) {
            // In edit mode the edited event is replaced; otherwise the itinerary is refreshed.
            if (editEvent != null) { // editing an existing event, replace it
                ((MainActivity) RestaurantSearchFragment.this.getActivity()).replaceEvent(editEvent);
            } else { // new event added
                ((MainActivity) RestaurantSearchFragment.this.getActivity()).onItineraryRequestUpdate(true);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Returns true when the back press was used here. For example, from page 2 the first press
        // shows page 1 from the cache, the second page 0, and the third the form. A fourth returns
        // false so the activity handles it.
        if (page > 0) {
            page--;
            new RestaurantSearchTask().execute();
            handled = true;
        } else if (resultViewVisible) {
            // Switches the ViewSwitcher from the list back to the form and brings back the
            // add-event menu state that setupResult hid.
            viewHolder.viewSwitcher.showPrevious();
            resultViewVisible = false;
            ((MainActivity) getActivity()).setOptionsMenuState("restaurant_search", MainActivity.OptionsMenuState.SHOW_ADD_EVENT);
            handled = true;
        }
        return handled;
    }

    /**
     * Ends save-only edit mode once a field's text differs from the text it had when the watcher
     * was attached. editEventSaveOnly is never set back to true, so restoring the original text
     * keeps the button on new search.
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
                    editEventSaveOnly = false;
                    viewHolder.updateViews();
                }
            }
        }

    }

}
