/*
 * Shows one chosen flight connection as an itinerary list of its days, with a map of its airports
 * on single-pane screens, and lets the user add it to the trip. The connection comes from the
 * arguments in onCreate and the edit event in onCreateView, and updateView fills the list and
 * wires the add button. The map arrives later through a callback, so the route line is drawn by
 * whichever of updateView or that callback first finds both a map and a connection. The add button
 * hands a text summary of the legs and an AddFlightConnectionTask to AddEventOrBookOrBothManager.
 * On success the task tells the callback either to replace the edited event or to refresh the
 * itinerary.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.ItineraryListAdapter;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightConnectionResultFragment extends Fragment implements EventAddable {

	private static final String TAG = "travelloadV3.FlightConnectionResultFragment";
	public static final String ARG_FLIGHT = "connection";
	private FlightConnection connection;
	public AlertDialog progressDialog;
	private FrameLayout mapContainer;
	/**
	 * This field belongs to each instance. The map callback below reads it after creation, so
	 * each instance's callback sees its own map fragment.
	 */
	private TLMapFragment mapFrag;
	private GoogleMap map;
	private MapHelper mapHelper;

	AddEventOrBookOrBothManager addEventManager;
	private FragmentCallback callback;
	private TLEvent editEvent;

	// setup instance with arguments
	public static FlightConnectionResultFragment newInstance(FlightConnection connection, FragmentCallback callback, TLEvent ev) {
		FlightConnectionResultFragment fragment = new FlightConnectionResultFragment();
		// The callback is stored only on this instance and is not kept in the arguments. A
		// fragment recreated by the system takes its activity as the callback in onCreate.
		fragment.callback = callback;
		Bundle args = new Bundle();
		args.putSerializable(ARG_FLIGHT, connection);
		args.putSerializable("edit_event", ev);
		fragment.setArguments(args);
		return fragment;
	}

	public FlightConnectionResultFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the key is absent, connection stays null and updateView builds neither the list nor
		// the add button.
		if (getArguments().containsKey(ARG_FLIGHT)) {
			connection = (FlightConnection) getArguments().getSerializable(ARG_FLIGHT);
		}
		if (callback == null) {
			// The hosting activity must implement FragmentCallback, or this cast throws
			// ClassCastException.
			callback = (FragmentCallback) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			editEvent = (TLEvent) getArguments().getSerializable("edit_event");
		}
		
		View v = inflater.inflate(R.layout.fragment_flightconnection_result, container, false);
		// This runs before setupMapIfNeed, so on a first creation map is still null and the route
		// line is drawn later in onMapCreated.
		updateView(connection, v);
		
		mapContainer  = (FrameLayout) v.findViewById(R.id.map_container);
		setupMapIfNeed();
		
		return v;
	}
	
	
	public void updateView(final FlightConnection connection, View v){

		if (connection != null) {
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			// The hosting activity must be a MainActivity, because of this cast.
			final ItineraryListAdapter listAdapter = new ItineraryListAdapter(null, (MainActivity) getActivity(), connection.getDays(getActivity()));
			lv.setAdapter(listAdapter);
			listAdapter.setAbsListView(lv);
			
			// Dual-pane layouts hide the map container, so no route line is drawn there.
			if (!Utils.isDualPane()){
				if (map != null){
					mapHelper.showPoyline(new ArrayList<Airport>(connection.getAirports(getActivity())), -0.3F);
				}
			}
			
			v.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					User user = User.getInstance();
					// The preference is set to true after any successful add (see onPostExecute).
					// A virtual user can therefore add one connection, and later clicks only show
					// the login notice.
					if (user.isVirtualUser() && User.getPreference("pref_virtual_user_limit_flight_search", false)) {
						ErrorUtils.showLoginInfo(getActivity(), getFragmentManager(), R.string.http_err_loginonly_flight2);
					} else {
						// This is the locale's default short date-and-time format, used for every
						// time in the message.
						DateFormat df = DateFormat.getInstance();
						String msg = getString(R.string.cmtp_booking_request_email_message_head);
						// Each leg adds a block to the message header: airline and flight number,
						// then the departure label with departure IATA and time, then the arrival
						// label with arrival IATA and time. For example a leg LH 123 from FRA
						// gives a block that starts "LH 123", followed by the departure label and
						// then "FRA" and its formatted time.
						for (FlightLeg leg : connection.legs) {
							msg += "\n\n" + leg.airline + " " + leg.flightNumber;
							msg += "\n\n" + getString(R.string.event_flight_departure) + ":";
							msg += "\n" + leg.departureAirportIata + " " + df.format(leg.getDepartureDate());
							msg += "\n\n" + getString(R.string.event_flight_arrival) + ":";
							msg += "\n" + leg.arrivalAirportIata + " " + df.format(leg.getArrivalDate());
						}

						addEventManager = new AddEventOrBookOrBothManager(FlightConnectionResultFragment.this, new AddFlightConnectionTask(connection), msg, false);
						addEventManager.showAddBookBothDialog();
					}
				}
			});

			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// addEventManager is created only when the add button is clicked. A result that arrives
		// before that is ignored here.
		if (addEventManager != null) {
			// The manager's dialog may start other activities, and their results are passed back
			// to it through here.
			addEventManager.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setupMapIfNeed(){
		if (mapContainer != null){
			if (Utils.isDualPane()){
				mapContainer.setVisibility(View.GONE);
			}else {					
				try {
					mapFrag = TLMapFragment.newInstance(new TLMapFragment.TLMapCallBack() {
						
						@Override
						public void onMapCreated() {
							Log.v(TAG, "mapFrag.getMap()");
							map = mapFrag.getMap();
							if (map != null) {
								mapHelper = new MapHelper(getActivity(), map, mapFrag.getView());
								
								if(connection != null){
									mapHelper.showPoyline(new ArrayList<Airport>(connection.getAirports(getActivity())), -0.3F);
								}
							} else {
								Log.w(TAG, "map is null");
							}
						}
					});
					// The map fragment goes through the activity's fragment manager into this
					// fragment's map_container view.
					getFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commit();
						
				}catch (Exception e) {
					Log.e(TAG, "setupMapIfNeeded", e);
					// popBackStackImmediate with flag 0 pops the entries above the "event_list"
					// entry and keeps that entry itself, leaving this result screen.
					getFragmentManager().popBackStackImmediate("event_list", 0);
				}
			}
		}		
	}
	

	/**
	 * Posts the connection as a trip edit in the background and reports success back to the
	 * fragment. It reads callback and editEvent from the enclosing fragment when it finishes.
	 */
	private class AddFlightConnectionTask extends SimpleAsyncTask<Object, Void, Boolean> {

		private FlightConnection flight;

		public AddFlightConnectionTask(FlightConnection fc) {
			super(FlightConnectionResultFragment.this, true);
			flight = fc;
		}

		@Override
		protected Boolean doInBackground() throws Exception {
			AddTripCmdBatchPost parser = new AddTripCmdBatchPost();
			// getActivity() is read here on the background thread. The connection's events go
			// under the "flightConnection" key of the request object.
			JSONArray arr = JSONTripEditUtils.getJsonEventsFlightConnection(flight, getActivity());
			JSONObject obj = new JSONObject();
			obj.put("flightConnection", arr);
			return parser.addTrips(obj).isOk();
		}

		@Override
		protected void onPostExecute(Boolean result, Fragment frag, Activity act) {
			// Only a non-null true counts as success; the callback is not notified for false or
			// null.
			if (result != null && result) {
				User.setPreference("pref_virtual_user_limit_flight_search", true);
				if(callback != null){
					// A non-null editEvent means this screen was opened to change an existing
					// event, so that event is replaced instead of the whole itinerary being
					// reloaded.
					if (editEvent != null){
						callback.replaceEvent(editEvent);
					}else {						
						callback.onItineraryRequestUpdate(true);
					}
				}
			}
		}
	}

	/**
	 * Fills one row per leg with short departure and arrival times, airline and flight number,
	 * city and name of each airport, and the terminals.
	 */
	private class LegsListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Context context;
		private final FlightConnection connection;

		public LegsListAdapter(Context context, FlightConnection connection) {
			this.context = context;
			this.connection = connection;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return connection.legs.size();
		}

		@Override
		public Object getItem(int position) {
			return connection.legs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; every field below is set again, so no text is left
			// over from an earlier leg.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tl_event_list_item, parent, false);
			}

			TextView depTime = (TextView) convertView.findViewById(R.id.start_time);
			TextView arrTime = (TextView) convertView.findViewById(R.id.end_time);
			TextView line1 = (TextView) convertView.findViewById(R.id.line1);
			TextView line2 = (TextView) convertView.findViewById(R.id.line2);
			TextView line3 = (TextView) convertView.findViewById(R.id.line3);
			TextView term1 = (TextView) convertView.findViewById(R.id.textView6);
			TextView term2 = (TextView) convertView.findViewById(R.id.textView7);
			ImageView img = (ImageView) convertView.findViewById(R.id.event_icon);

			FlightLeg leg = (FlightLeg) getItem(position);
			
			depTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(leg.getDepartureDate()));
			arrTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(leg.getArrivalDate()));
			
			img.setImageResource(R.drawable.flight_small);

			line1.setText(leg.airline + " " + leg.flightNumber);
			
			Airport airport;
			airport = Airport.getAirportByIata(leg.departureAirportIata);
			// An IATA code that is not in the airport lookup gives an empty line rather than stale
			// text.
			if (airport != null) {
				line2.setText(airport.city + ", " + airport.name);
			} else {
				line2.setText("");
			}
			airport = Airport.getAirportByIata(leg.arrivalAirportIata);
			if (airport != null) {
				line3.setText(airport.city + ", " + airport.name);
			} else {
				line3.setText("");
			}

			term1.setText(leg.departureTerminal);
			term2.setText(leg.arrivalTerminal);

			return convertView;
		}
	};
}
