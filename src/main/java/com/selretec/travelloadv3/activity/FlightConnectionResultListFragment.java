/*
 * Lists flight connection search results grouped under date headers, with each row opening the
 * connection in MainActivity. The arguments supply the flights, an optional event being edited and
 * an arrival flag. When that event has an airline IATA code, a radio group switches between
 * connections whose every leg belongs to that airline and all connections; otherwise the group is
 * hidden and nothing is filtered. Each call to setup rebuilds the header texts and a new
 * ItemListAdapter from the chosen list. In arrival mode both the days and the connections within
 * each day are listed in reverse order.
 */
package com.selretec.travelloadv3.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.ItemListAdapter;
import com.selretec.travelloadv3.views.SectionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class FlightConnectionResultListFragment extends ListFragment implements RadioGroup.OnCheckedChangeListener {
    public static final String ARG_FLIGHTS = "flights";
    public static final String ARG_EDIT_EVENT = "edit_event";
    private static final String ARG_IS_ARIVAL = "is_arrival";
    private ArrayList<FlightConnection> allFlights;
    private static final String TAG = FlightConnectionResultListFragment.class.getSimpleName();
    private String iata;
    private TLEvent editEvent;
    private boolean isArrival;

    private ProgressDialog progressDialog = null;

    public static FlightConnectionResultListFragment newinstance(ArrayList<FlightConnection> flights, TLEvent editEvent, boolean isArrival) {
	FlightConnectionResultListFragment fragment = new FlightConnectionResultListFragment();
	Bundle b = new Bundle();
	b.putSerializable(ARG_FLIGHTS, flights);
	b.putSerializable(ARG_EDIT_EVENT, editEvent);
	b.putBoolean(ARG_IS_ARIVAL, isArrival);
	fragment.setArguments(b);
	return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public FlightConnectionResultListFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout parameters from XML are
        // not applied against the container.
        View view = inflater.inflate(R.layout.fragment_flight_connection_result_list, null);
        ((RadioGroup) view.findViewById(R.id.line_radiogroup)).setOnCheckedChangeListener(this);
        if (getArguments() != null) {
            allFlights = (ArrayList<FlightConnection>) getArguments().getSerializable(ARG_FLIGHTS);
            isArrival = getArguments().getBoolean(ARG_IS_ARIVAL, false);
            editEvent = (TLEvent) getArguments().getSerializable(ARG_EDIT_EVENT);
            if (editEvent != null){
        	iata = editEvent.getAirlineIata();
            }
            if (iata != null){
        	TextView zeroButton = (TextView) view.findViewById(R.id.button_zero);
        	zeroButton.setText(iata);
            }else {
        	view.findViewById(R.id.line_radiogroup).setVisibility(View.GONE);
            }
            
            // Filtering starts switched on, but it only has an effect when iata was found above.
            setup(view, allFlights, true);
        }
	return view;

    }

    private void setup(View view, ArrayList<FlightConnection> flights, boolean dofilter){
	
	ArrayList<FlightConnection> displayFlights = new ArrayList<FlightConnection>();
	// Filtering needs both the switch and an airline code; otherwise displayFlights is the
	// caller's list itself, not a copy.
	if (dofilter && iata != null){
		for (FlightConnection flightConnection : flights) {
			boolean add = true;
			for (FlightLeg leg : flightConnection.legs) {
				// The airline is taken as the first two characters of each flight number and
				// compared ignoring case. With iata "lh", a connection with legs LH123 and LH456
				// is kept, while one with LH123 and UA45 is dropped because any single mismatch
				// clears add.
				String sub = leg.flightNumber.substring(0, 2);
				if (!sub.equalsIgnoreCase(iata)){
					add = false;
				}
			}
			if (add){
				displayFlights.add(flightConnection);
			}
		}
	}else {
		displayFlights = flights;
	}
	
        // setup airport stuff
        TextView tv = (TextView) view.findViewById(R.id.textView2);
        TextView tv2 = (TextView) view.findViewById(R.id.textView4);
        TextView tv3 = (TextView) view.findViewById(R.id.textView6);
        // The headers describe only the first displayed connection: origin from its first leg,
        // destination from its last leg, and a date from the first ten characters of its departure
        // string. With an empty list the header texts keep whatever they showed before.
        if (displayFlights.size() > 0) { // At least one flight result is returned
            Airport airport = Airport.getAirportByIata(displayFlights.get(0).legs.get(0).departureAirportIata);
            if (airport != null) {
                tv.setText(airport.iata + " - " + airport.name + ", " + airport.country);
            }
            
            airport = Airport.getAirportByIata(displayFlights.get(0).legs.get(displayFlights.get(0).legs.size() - 1).arrivalAirportIata);
			if (airport != null) {
				tv2.setText(airport.iata + " - " + airport.name + ", " + airport.country);
			}
			tv3.setText(DateUtils.getDateHeader(displayFlights.get(0).legs.get(0).departureDate.substring(0, 10)));
        }

        // sort flight options by day
        TreeMap<Integer, List<FlightConnection>> flightsByDay = new TreeMap<Integer, List<FlightConnection>>();
        for (FlightConnection connection : displayFlights) {
            int day = connection.legs.get(0).getDepartureDay();
            List<FlightConnection> list = flightsByDay.get(day);
            if (list == null) {
                list = new ArrayList<FlightConnection>();
                flightsByDay.put(day, list);
            }
            list.add(connection);
        }

        // add list item for each day
        List<Item> result = new ArrayList<Item>();
        List<Integer> keys = new ArrayList<Integer>(flightsByDay.keySet());
        // Arrival searches list the latest day first.
        if (isArrival) {
            Collections.reverse(keys);
        }
        for (Integer key : keys) {
            List<FlightConnection> flights2 = flightsByDay.get(key);
            String dateStr = DateUtils.getDateHeader(flights2.get(0).legs.get(0).departureDate.substring(0, 10));
            result.add(new SectionItem(dateStr, ""));
            if (isArrival) {
                // This reverses only the per-day list built just above, so the order of allFlights
                // is unchanged and a later setup starts from the original order.
                Collections.reverse(flights2);
            }
            for (FlightConnection conn : flights2) {
                result.add(new FlightConnectionItem(conn));
            }
        }

        setListAdapter(new ItemListAdapter(getActivity(), result));
	
    }

    private class FlightConnectionItem implements Item {
        private FlightConnection conn;

        public FlightConnectionItem(FlightConnection conn) {
            this.conn = conn;
        }

        private class ViewHolder {
            TextView departureTime, arrivalTime, duration, stops, using;
            TextView from, to;

            public ViewHolder(View row) {
                departureTime = (TextView) row.findViewById(R.id.textView1);
                arrivalTime = (TextView) row.findViewById(R.id.textView2);
                duration = (TextView) row.findViewById(R.id.textView3);
                stops = (TextView) row.findViewById(R.id.textView4);
                using = (TextView) row.findViewById(R.id.textView5);
                from = (TextView) row.findViewById(R.id.from);
                to = (TextView) row.findViewById(R.id.to);
            }

            public void populate(FlightConnection conn) {
                String dateStr = conn.legs.get(0).departureDate;
                // The time is the last five characters of the departure string, e.g. a value
                // ending in "14:35" shows "14:35".
                departureTime.setText(dateStr.substring(dateStr.length() - 5));
                dateStr = conn.legs.get(conn.legs.size() - 1).arrivalDate;
                arrivalTime.setText(dateStr.substring(dateStr.length() - 5));
                duration.setText(conn.duration);

                stops.setText(getStopAirports(conn));
                using.setText(getAirlines(conn));

                Airport airport = Airport.getAirportByIata(conn.legs.get(0).departureAirportIata);
                if (airport != null) {
                    from.setText(airport.iata + " - " + airport.name + ", " + airport.country);
                }
                
                airport = Airport.getAirportByIata(conn.legs.get(conn.legs.size()-1).arrivalAirportIata);
                if (airport != null) {
                	to.setText(airport.iata + " - " + airport.name + ", " + airport.country);
                }

            }

            /**
             * For each leg except the last, this appends its stops and the airport where it lands,
             * then adds the last leg's stops, collapses double spaces and trims. For two legs with
             * empty stops that change at FRA, the text " FRA " + "" becomes "FRA". A single leg
             * with empty stops gives "", which is shown as the non-stop text.
             */
            private CharSequence getStopAirports(FlightConnection conn) {
                String result = "";
                for (int i = 0; i < conn.legs.size() - 1; i++) {
                    FlightLeg leg = conn.legs.get(i);
                    result += leg.stops + " ";
                    result += leg.arrivalAirportIata + " ";
                }
                result = (result + conn.legs.get(conn.legs.size() - 1).stops).replaceAll("  ", " ").trim();

                if ("".equals(result)) {
                    result = getString(R.string.non_stop);
                }
                return result;
            }

            /**
             * Joins the flight numbers with ", ", e.g. "LH123, UA45". The final substring removes
             * the trailing separator and needs at least one leg.
             */
            private CharSequence getAirlines(FlightConnection conn) {
                ArrayList<String> airlines = new ArrayList<String>();
                for (FlightLeg leg : conn.legs) {
                    airlines.add(leg.flightNumber);
                }
                String string = "";
                for (String line : airlines) {
                    string += line + ", ";
                }
                return string.substring(0, string.length() - 2);
            }
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The ViewHolder is kept in the row's tag, so recycled rows skip the findViewById
            // calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_flight_connection_result_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.populate(conn);

            // The listener is set again on every bind so that a recycled row opens the connection
            // it shows now, not the one it first held.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openFlightConnectionResult(conn, editEvent);
                }
            });
            return convertView;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getViewType() {
            return Item.ItemType.FLIGHT_CONNECTION_RESULT.ordinal();
        }
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		switch (group.getId()){
		case R.id.line_radiogroup:
			// The button_zero option, labelled with the airline code, filters; any other option
			// shows all connections unfiltered.
			setup(getView(), allFlights, checkedId == R.id.button_zero);
			break;

		default:
			break;
		}
		
	}

}
