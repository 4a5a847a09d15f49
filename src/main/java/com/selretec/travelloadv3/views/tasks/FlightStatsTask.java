/*
 * Fetches live flight stats for a travel event on a background thread. It picks the departure and
 * arrival airport ids from the event component's data, builds a request URL from them, parses the
 * flights, and hands the list to the callback on completion.
 */
package com.selretec.travelloadv3.views.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLFields;
import com.selretec.travelloadv3.parser.FlightStatsParser;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;

import java.util.ArrayList;

public class FlightStatsTask extends SimpleAsyncTask<TLEvent, Void, ArrayList<Flight>> {

    public interface FlightStatsCallback {
        void onFlightStatsReceived(ArrayList<Flight> flightstats);
    }

    private final FlightStatsCallback callback;

    public FlightStatsTask(Activity activity, FlightStatsCallback callback) {
        super(activity, true);
        this.callback = callback;
    }

    @Override
    protected ArrayList<Flight> doInBackground() throws Exception {
        TLEvent event = getParams()[0];
        TLComponent comp = event.getComponent();
        TLFields field = comp.fields;
        String dep = null;
        String arr = null;

        // If several entries share a key, the last one wins. If no entry matches, dep or arr stays
        // null and is passed on as null.
        for (TLData data : field.datas) {
            if (data.key.equalsIgnoreCase("departure.airport"))
                dep = data.aid;
            if (data.key.equalsIgnoreCase("arrival.airport"))
                arr = data.aid;
        }
        // event.sum and comp.ddt are combined with the two airport ids to form the query.
        String url = URLUtils.getFlightState(event.sum, comp.ddt, dep, arr);
        FlightStatsParser fsp = new FlightStatsParser(url);
        ArrayList<Flight> allFlight = new ArrayList<>(fsp.parseFlight());
        if (allFlight.size() > 0) {
            for (Flight f : allFlight) {
                // Stamps each flight with the event's cid so results can be linked back to that
                // event.
                f.cid = event.cid;
            }
            return allFlight;
        }
        return allFlight;
    }

    @Override
    protected void onPostExecute(ArrayList<Flight> result, Fragment fragment, Activity activity) {
        // A null result never reaches the callback.
        if (callback != null && result != null) {
            callback.onFlightStatsReceived(result);
        }
    }
}
