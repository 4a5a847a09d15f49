/*
 * Shows the flights found by a flight-number search in a list, draws the chosen flight's route on
 * a map, and lets the user add one or more of them to the itinerary. The static FlightSearch task
 * fetches the flights in the background and, when there are any, builds this fragment through
 * newInstance and commits it through MainActivity; the results travel in the arguments bundle and
 * are read back in onCreateView. updateViews wires up the map, the list and the add button, and
 * addFlights hands an AddFlightTask plus an email body to AddEventOrBookOrBothManager. The host
 * must implement FragmentCallback and is also cast to MainActivity.
 */
package com.selretec.travelloadv3.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.selretec.travelloadv3.activity.rail.AddEventOrBookOrBothManager;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.FlightObject;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.parser.FlightSearchParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.EventAddable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightNumberResultFragment extends Fragment implements EventAddable {

  /**
   * Bundle key under which newInstance stores the result list and onCreateView reads it back.
   */
  private static final String ARG_FLIGHT_OBJECTS = "arg_flight_objects";
  private static final String TAG = "travelloadV3.FlightNumberSearchFragment";
  /**
   * Map fragment embedded by this instance on a single pane.
   */
  private TLMapFragment mapFrag;

  /**
   * The adapter sorts this same list in place, so after updateViews its order matches the rows
   * shown.
   */
  private ArrayList<FlightObject> flights;
  /**
   * Null until the map is ready; on a single pane it comes from the embedded fragment's callback,
   * on dual pane it is borrowed from MainActivity. addFlightToMap checks it before drawing.
   */
  private GoogleMap map;
  private MapHelper mapHelper;
  /**
   * Created in addFlights and kept so that onActivityResult can forward results to it.
   */
  private AddEventOrBookOrBothManager addEventManager;
  private AlertDialog progressDialog = null;

  /**
   * The list is stored as a Serializable argument, so the fragment can rebuild it when recreated;
   * with a null result no arguments are set at all.
   */
  public static FlightNumberResultFragment newInstance(final ArrayList<FlightObject> result) {
  	FlightNumberResultFragment fragment = new FlightNumberResultFragment();
  	if (result != null){
      Bundle args = new Bundle();
      args.putSerializable(ARG_FLIGHT_OBJECTS, result);
      fragment.setArguments(args);
  	}
      return fragment;
  }

  @SuppressLint("InflateParams")
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
  	View v=inflater.inflate(R.layout.fragment_flightnumber_result, null);
    v.setFocusableInTouchMode(true);
    v.requestFocus();
    @SuppressWarnings("unchecked")
    ArrayList<FlightObject> result = (ArrayList<FlightObject>)getArguments().getSerializable(ARG_FLIGHT_OBJECTS);
  	// Must be assigned before updateViews, because both the adapter and the map callback read
  	// flights.
  	flights = result;
  	updateViews(v);
  	return v;
  }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked at attach time because AddFlightTask later casts the activity to
		// FragmentCallback when an add succeeds.
		if (!(activity instanceof FragmentCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

  /**
   * Does nothing if the layout has no map_container. On a single pane it embeds a new map fragment
   * whose callback draws the first flight once the map exists; on dual pane it hides the container
   * and reuses the activity's map and helper.
   */
  private void setupMapIfNeed(View rootView) {
    FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.map_container);
    if (mapContainer != null) {
      if (!Utils.isDualPane()) {
        mapFrag = TLMapFragment.newInstance(new TLMapFragment.TLMapCallBack(){
          @Override
          public void onMapCreated() {
            Log.v(TAG, "mapFrag.getMap()");
            map = mapFrag.getMap();
            if (map != null){
              mapHelper = new MapHelper(getActivity(), map, mapFrag.getView());
              addFlightToMap(flights.get(0));
            }else{
              Log.w(TAG,"map is null");
            }
          }
        });
        // commitAllowingStateLoss does not throw if the activity state was already saved, at the
        // cost that the transaction may be lost.
        getFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commitAllowingStateLoss();
      } else {
        mapContainer.setVisibility(View.GONE);
        map = ((MainActivity) getActivity()).getMap();
        mapHelper = ((MainActivity) getActivity()).getMapHelper();
      }
    }
  }

  /**
   * Looks up both airports by IATA code. If both are known a polyline joins them; if only one is
   * known just that airport gets a marker; if neither is known, or the map is not ready, nothing
   * is drawn.
   */
  private void addFlightToMap(FlightObject flight) {
    if (map != null) {
      Airport a1 = Airport.getAirportByIata(flight.departureAirportCode);
      Airport a2 = Airport.getAirportByIata(flight.arrivalAirportCode);
      if (a1 != null && a2 != null) {
        mapHelper.showPolyline(a1, a2, -.3f);
      } else if (a1 != null) {
        mapHelper.showMarker(a1);
      } else if (a2 != null) {
        mapHelper.showMarker(a2);
      }
    }
  }

  private void updateViews(View v){
  	((MainActivity)getActivity()).setOptionsMenuState("flight_number_result", MainActivity.OptionsMenuState.SHOW_NOTHING);
    setupMapIfNeed(v);

    final ListView listView = (ListView) v.findViewById(R.id.listView1);
    // The adapter constructor sorts flights in place before the first row is bound.
    listView.setAdapter(new FlightListAdapter(getActivity(), flights));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.setSelected(true);
        FlightListAdapter adapter = (FlightListAdapter) listView.getAdapter();
        FlightObject flight = (FlightObject) adapter.getItem(position);
        addFlightToMap(flight);
      }
    });

    // Posted to the main looper so it runs after onCreateView returns, selecting the first row and
    // drawing its flight as if the user had tapped it.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        listView.performItemClick(listView.getChildAt(0), 0, listView.getAdapter().getItemId(0));
      }
    });
    

    v.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With one flight the checkbox is hidden (see getView), so that flight is added directly.
        // With several, only checked rows are collected: for three rows with rows 0 and 2 checked,
        // fl holds those two flights; with none checked nothing happens.
        if (flights.size() == 1) {
          addFlights(flights);
        } else if (flights.size() > 1) {
          FlightListAdapter adapter = (FlightListAdapter) listView.getAdapter();
          ArrayList<FlightObject> fl = new ArrayList<FlightObject>(flights.size());
          SparseBooleanArray checked = adapter.getCheckedItems();
          for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i)) {
              fl.add((FlightObject) adapter.getItem(i));
            }
          }
          if (fl.size() > 0) {
            addFlights(fl);
          }
        }
      }
    });
  }

  /**
   * A virtual user whose limit preference is already true gets the login prompt instead. Because
   * AddFlightTask sets that preference after any successful add, a virtual user can add flights
   * once; other users are never blocked by this check.
   */
  void addFlights(ArrayList<FlightObject> flights){
    User user = User.getInstance();
    if (!user.isVirtualUser() || !User.getPreference("pref_virtual_user_limit_flight_search", false)){
    	// Locale default short date and time format, used for both departure and arrival in the
    	// email text.
    	DateFormat df = DateFormat.getInstance();
    	String emailMessage = getString(R.string.cmtp_booking_request_email_message_head);
      for (FlightObject flight :flights){
        emailMessage += "\n\n" + flight.airlineName + " " + flight.flightNumber;
        emailMessage += "\n\n" + getString(R.string.event_flight_departure) + ":";
        emailMessage += "\n" + df.format(flight.departureDate);
        emailMessage += "\n" + flight.departureAirportCode + " - " + flight.departureAirportName + ", " + flight.departureAirportCountryCode;
        emailMessage += "\n\n" + getString(R.string.event_flight_arrival) + ":";
        emailMessage += "\n" + df.format(flight.arrivalDate);
        emailMessage += "\n" + flight.arrivalAirportCode + " - " + flight.arrivalAirportName + ", " + flight.arrivalAirportCountryCode;
      }
      addEventManager = new AddEventOrBookOrBothManager(this, new AddFlightTask(flights), emailMessage, false);
      addEventManager.showAddBookBothDialog();
    }
    else{
      ErrorUtils.showLoginInfo(getActivity(), getFragmentManager(), R.string.http_err_loginonly_flight2);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // addEventManager is set only in addFlights, so a result arriving before any add is attempted
    // is not forwarded.
    if (addEventManager != null) {
      addEventManager.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Binds the sorted flights to rows and keeps each row's checked state by position, which the add
   * button reads back.
   */
  private class FlightListAdapter extends BaseAdapter {

    private final Context context;

    private final ArrayList<FlightObject> list;
    
    private final LayoutInflater inflater;

    /**
     * Maps position to checked; positions never set read as false. getCheckedItems returns this
     * live array, so callers see later changes.
     */
    private SparseBooleanArray checked;

    public FlightListAdapter(Context ctx, ArrayList<FlightObject> flights) {
      this.list = flights;
      // Requires FlightObject to be Comparable; it reorders the caller's list too, not a copy.
      Collections.sort(list);
      this.inflater = LayoutInflater.from(ctx);
      this.context = ctx;
      checked = new SparseBooleanArray(list.size());
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public Object getItem(int position) {
      return list.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, which performItemClick passes along for row 0.
      return position;
    }
    
    /**
     * notifyDataSetChanged redraws the rows so every visible checkbox reflects the new state.
     */
    public void setChecked(int position, boolean value){
    	checked.put(position, value);
    	notifyDataSetChanged();
    }
    
    public void clearSelection(){
    	checked = new SparseBooleanArray(list.size());
    	notifyDataSetChanged();
    }
    
    public SparseBooleanArray getCheckedItems(){
      return checked;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      
      // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
      ViewHolder holder;
      
      // When convertView is not null, we can reuse it directly, there is no need to reinflate it.
      // We only inflate a new View when the view supplied by ListView is null.
      if (convertView == null) {
          convertView = inflater.inflate(R.layout.item_flight_list, parent, false);
          // to reference the child views for later actions
          holder = new ViewHolder(context, convertView);
          convertView.setTag(holder);
      }else {
          // we recover the holder that's fast
          holder = (ViewHolder) convertView.getTag();
      }

      FlightObject rp = ((FlightObject)getItem(position));
      // Checkboxes appear only when there is more than one flight, matching the add button, which
      // ignores checks for a single flight.
      holder.setCheckBoxVisibiliyt(getCount() > 1);
      holder.populate(rp, checked.get(position));
      // Set again on every bind because recycled rows move to other positions; the listener
      // captures the current position and toggles the stored state, not the checkbox's own state.
      holder.check.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
         setChecked(position, !checked.get(position));
			 }
      });

      return convertView;
  }

    /**
     * Holds the row's child views, looked up once when the row is inflated and reused on every
     * later bind.
     */
    private class ViewHolder {

        private final Context ctx;
        private final TextView depTime;
        private final TextView arrTime;
        private final TextView line1;
        private final TextView line2;
        private final TextView line3;
        private final TextView term1;
        private final TextView term2;
        private final ImageView img;
        final CheckBox check;

        public ViewHolder(Context ctx, final View row) {
            this.ctx = ctx;
            depTime = (TextView) row.findViewById(R.id.textView3);
            arrTime = (TextView) row.findViewById(R.id.textView4);
            line1 = (TextView) row.findViewById(R.id.textView1);
            line2 = (TextView) row.findViewById(R.id.textView2);
            line3 = (TextView) row.findViewById(R.id.textView5);
            term1 = (TextView) row.findViewById(R.id.textView6);
            term2 = (TextView) row.findViewById(R.id.textView7);
            img = (ImageView) row.findViewById(R.id.imageView2);
            check = (CheckBox) row.findViewById(R.id.checkBox);
        }

        public void setCheckBoxVisibiliyt(boolean show){
          check.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        
        public void populate(FlightObject rp, boolean checked){
          // Only the time of day is shown, in the locale's short format; the date is left out of
          // the row.
          depTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(rp.departureDate)); 
          arrTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(rp.arrivalDate)); 
          img.setImageResource(R.drawable.flight_small);
          line1.setText(rp.airlineName + " " + rp.flightNumber);
          line2.setText(rp.departureAirportName);
          line3.setText(rp.arrivalAirportName);
          term1.setText(rp.departureTerminal);
          term2.setText(rp.arrivalTerminal);
          check.setChecked(checked);
        }
    }
  }

  /**
   * In the background, wraps the flights' JSON events as {"flights": [...]} and posts them; the
   * result is whether the server answered ok.
   */
  private class AddFlightTask extends SimpleAsyncTask<Object, Void, Boolean>{
    private ArrayList<FlightObject> flights;
    
    public AddFlightTask(ArrayList<FlightObject> flights){
      super(FlightNumberResultFragment.this, true);
      this.flights = flights;
    }
    
    @Override
    protected Boolean doInBackground() throws Exception {
      AddTripCmdBatchPost parser = new AddTripCmdBatchPost();
      JSONArray trip = JSONTripEditUtils.getJsonEventsFlightObjects(flights, FlightNumberResultFragment.this.getActivity());
      JSONObject trips = new JSONObject();
      trips.put("flights", trip);
      return parser.addTrips(trips).isOk();
    }
    
    @Override
    protected void onPostExecute(Boolean result, Fragment f,
        Activity act) {
      // A null result counts as failure. On success the virtual-user limit is switched on and the
      // activity is asked to refresh the itinerary.
      if (result != null && result) {
        User.setPreference("pref_virtual_user_limit_flight_search", true);
        ((FragmentCallback) FlightNumberResultFragment.this.getActivity()).onItineraryRequestUpdate(true);
      }
    }
  }
  
  /**
   * Static, so it keeps no implicit reference to a fragment instance; the fragment passed to the
   * constructor goes to SimpleAsyncTask, which hands it back in onPostExecute.
   */
  public static class FlightSearch extends SimpleAsyncTask<Void, Void, ArrayList<FlightObject>>{

  	private String iata;
  	private String flightNumber;
  	private Date date;
  	
  	public FlightSearch(Fragment fragment, String iata, String flightNumber, Date date) {
  		super(fragment, true);
  		this.iata = iata;
  		this.flightNumber = flightNumber;
  		this.date = date;
  	}
  	
  	@Override
  	protected ArrayList<FlightObject> doInBackground() throws Exception {
      // The request URL is built from the airline IATA code, the flight number and the date turned
      // into a string by DateUtils.
      FlightSearchParser parser = new FlightSearchParser(URLUtils.getSearchFlight(iata, flightNumber, DateUtils.getStringFromDate(date)));
      return parser.parseFlightObject();
  	}

    @Override
    protected void onPostExecute(ArrayList<FlightObject> result, Fragment f, Activity act) {
      // A null result shows nothing; an empty list shows the no-result alert; otherwise a new
      // result fragment replaces the master pane.
      if (result != null) {
        Log.i(TAG, result.toString());
        if (result.isEmpty()) {
          ErrorUtils.showAlert(f.getFragmentManager(), R.string.http_err_no_result);
        }else {
          FlightNumberResultFragment fragment = FlightNumberResultFragment.newInstance(result);
          ((MainActivity)act).commitFragmentToMaster(0, fragment, R.string.itin_add_flight1, MainActivity.OptionsMenuState.SHOW_NOTHING, "flight_number_result");
        }
      }
    }
  }
}
