/*
 * Shows live status for one flight of an itinerary event in three tabs: departure and arrival
 * details, an optional web status page, and the list of codeshare flight numbers. The flight and
 * the event come from the arguments Bundle in onCreate. onCreateView builds the tabs, and
 * setupTab1 to setupTab3 fill them from the flight field. Choosing reload starts a FlightStatsTask
 * for the event. Its result comes back through onFlightStatsReceived, which replaces the stored
 * rows, swaps in the matching flight and calls refresh to repaint every tab on the existing view.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.views.WebFragment;
import com.selretec.travelloadv3.views.tasks.FlightStatsTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Also serves as the callback of FlightStatsTask, so a reload result is delivered to
 * onFlightStatsReceived on this same instance.
 */
public class FlightStatsFragment extends Fragment implements FlightStatsTask.FlightStatsCallback {

    private static final String TAG = "travelloadV3.FlighStatsFragment";

    /**
     * Bundle keys for the arguments; the copy entry is never read here except to pass it unchanged
     * to the WebFragment in the second tab.
     */
    private static final String ARG_FLIGHT  = "flight";
    private static final String ARG_COPY    = "copy";
    private static final String ARG_EVENT   = "event";

    /**
     * Flight currently shown; onFlightStatsReceived replaces it when a refresh returns a flight
     * with the same departure airport code.
     */
    private Flight flight;
    /**
     * Stores all three values as serializable arguments so the framework can recreate the fragment
     * with them through the empty constructor.
     */
    public static FlightStatsFragment newInstance(Flight flight, TLEvent event, String[][] copy) {

        FlightStatsFragment fragment = new FlightStatsFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_FLIGHT, flight);
        args.putSerializable(ARG_EVENT, event);
        args.putSerializable(ARG_COPY,  copy);

        fragment.setArguments(args);
        return fragment;
    }

    public FlightStatsFragment() {
        // Required empty public constructor
    }

    /**
     * Event the flight belongs to; its component supplies the optional status URL, and the event
     * itself is the input of the reload task.
     */
    private TLEvent event;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked on every creation of the fragment, including recreation by the framework.
        Tracking.track(Tracking.TRACK_KEYS.FLIGHTSTATS);

        // When the key is absent both fields stay null, and onCreateView and refresh then fill
        // nothing; a key stored with a null value still passes this check.
        if (getArguments().containsKey(ARG_FLIGHT)) {
            flight = (Flight)getArguments().getSerializable(ARG_FLIGHT);
            event  = (TLEvent) getArguments().getSerializable(ARG_EVENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_flightstats, container, false);
        // Without a flight the inflated layout is returned as is, with no tabs set up.
        if (flight != null) {
            TabHost host = (TabHost)root.findViewById(android.R.id.tabhost);
            // Setup the tabs
            host.setup();
            //Tab 1
            TabHost.TabSpec spec = host.newTabSpec("tag1");
            // Tab content points at views already inside the inflated layout, so setupTab1 can
            // fill them right after the tab is added.
            spec.setContent(R.id.tab1);
            spec.setIndicator(flight.getFlightName());
            host.addTab(spec);

            // The event and its component must be non-null here; the component's statusURL decides
            // whether the web tab is usable.
            TLComponent comp = event.getComponent();
            setupTab1(root);

            //Tab 2
            spec = host.newTabSpec("tag2");
            spec.setContent(R.id.tab2);
            spec.setIndicator("Web");
            host.addTab(spec);

            // With no status URL the tab is still added, but its indicator, the last child just
            // created, is disabled and its title tinted black; the cast is guarded in case that
            // title view is not a TextView.
            if (comp.statusURL == null) {
                host.getTabWidget().getChildAt(host.getTabWidget().getChildCount()-1).setEnabled(false);
                try {
                    TextView tv = (TextView) host.getTabWidget().getChildAt(host.getTabWidget().getChildCount()-1).findViewById(android.R.id.title);
                    if (tv != null)
                        tv.setTextColor(getResources().getColor(R.color.black));
                } catch (ClassCastException e) {; }
            }
            else {
                setupTab2(root, comp.statusURL.url);
            }

            // The codeshare list is filled before its tab is added; both refer to the same
            // android.R.id.list view.
            setupTab3(root);
            //Tab 3: codeshares
            spec = host.newTabSpec("tag3");
            spec.setContent(android.R.id.list);
            spec.setIndicator(getString(R.string.flightstats_codeshare_title));
            host.addTab(spec);
        }

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_reload:
                // Starts a new task on every tap; the result arrives later in
                // onFlightStatsReceived, where a null result is treated as failure.
                new FlightStatsTask(getActivity(), this).execute(event);
                break;
        }

        // Every item, reload included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFlightStatsReceived(ArrayList<Flight> flights) {

        // The task may finish after the fragment was detached; the result is then dropped, neither
        // stored nor shown.
        if (isAdded()) {

            if (flights != null) {

                // An empty list is ignored: nothing is stored, nothing is redrawn and no alert
                // appears.
                if (flights.size() > 0) {

                    // All old rows are deleted before any new one is persisted, so a flight listed
                    // twice cannot have its fresh insert removed by a later delete.
                    for (Flight f : flights)
                        TLApplication.getDB().deleteFlight(f);

                    for (Flight f : flights)
                        TLApplication.getDB().persistFlight(f);

                    // Keeps the returned flight whose departure airport matches the shown one; for
                    // legs A to B and B to C while B to C is shown, the second leg is kept. With
                    // several matches the last wins, with none the old flight stays.
                    for (Flight f : flights) {
                        if (f.departure.airportCode.equals(flight.departure.airportCode))
                            flight = f;
                    }

                    // getView() returns the view made in onCreateView; refresh rewrites its
                    // contents in place instead of rebuilding the tabs.
                    refresh(getView());
                }
            }
            else {
                // A null list is the only case that shows an error alert.
                ErrorUtils.showAlert(getFragmentManager(), R.string.flightstats_err_message);
            }
        }
    }

    /**
     * Repaints all three tabs on an existing view; unlike onCreateView it adds no tabs and leaves
     * the web tab's enabled state alone, only replacing its page when a status URL exists.
     */
    private void refresh(View view) {

        if (flight != null) {
            setupTab1(view);

            TLComponent comp = event.getComponent();
            if (comp.statusURL != null) {
                setupTab2(view, comp.statusURL.url);
            }

            setupTab3(view);
        }
    }

    /**
     * Fills departure, then arrival, with one pattern: scheduled, actual, terminal and gate are
     * string maps whose head key names a string resource and whose hStyle, tStyle and vStyle keys
     * name color resources, resolved by getFlightString and getFlightColor; time, value and delay
     * are shown as given.
     */
    private void setupTab1(View root) {

        if (flight != null) {

            TextView depIata = (TextView) root.findViewById(R.id.fs_depIATA);
            TextView depAirport = (TextView) root.findViewById(R.id.fs_depAirport);
            TextView depScheduledHeading = (TextView) root.findViewById(R.id.fs_depScheduledHeading);
            TextView depScheduledTime = (TextView) root.findViewById(R.id.fs_depScheduledTime);
            TextView depScheduledDelay = (TextView) root.findViewById(R.id.fs_depScheduledDelay);
            TextView depActualHeading = (TextView) root.findViewById(R.id.fs_depActualHeading);
            TextView depActualTime = (TextView) root.findViewById(R.id.fs_depActualTime);
            TextView depActualDelay = (TextView) root.findViewById(R.id.fs_depActualDelay);
            TextView depTerminalHeading = (TextView) root.findViewById(R.id.fs_depTerminalHeading);
            TextView depTerminalValue = (TextView) root.findViewById(R.id.fs_depTerminalValue);
            TextView depGateHeading = (TextView) root.findViewById(R.id.fs_depGateHeading);
            TextView depGateValue = (TextView) root.findViewById(R.id.fs_depGateValue);


            depIata.setText(flight.departure.airportCode);
            depAirport.setText(flight.departure.airportName);
            depScheduledHeading.setText(getFlightString(flight.departure.scheduled.get("head")));
            depScheduledHeading.setTextColor(getFlightColor(flight.departure.scheduled.get("hStyle")));
            depScheduledTime.setText(flight.departure.scheduled.get("time"));
            depScheduledTime.setTextColor(getFlightColor(flight.departure.scheduled.get("tStyle")));
            // The delay box is made visible only for green or red, ignoring case; any other style
            // leaves its visibility and background as they were. The dStyle entry must be present
            // for equalsIgnoreCase to be called on it.
            String style = flight.departure.scheduled.get("dStyle");
            if (style.equalsIgnoreCase("green")) {
                depScheduledDelay.setVisibility(View.VISIBLE);
                depScheduledDelay.setBackgroundResource(R.drawable.box_green);
            }
            else if (style.equalsIgnoreCase("red")) {
                depScheduledDelay.setVisibility(View.VISIBLE);
                depScheduledDelay.setBackgroundResource(R.drawable.box_red);
            }

            depScheduledDelay.setText(flight.departure.scheduled.get("delay"));
            depActualHeading.setText(getFlightString(flight.departure.actual.get("head")));
            depActualHeading.setTextColor(getFlightColor(flight.departure.actual.get("hStyle")));
            depActualTime.setText(flight.departure.actual.get("time"));
            depActualTime.setTextColor(getFlightColor(flight.departure.actual.get("tStyle")));
            // Same delay box rule as for the scheduled departure.
            style = flight.departure.actual.get("dStyle");
            if (style.equalsIgnoreCase("green")) {
                depActualDelay.setVisibility(View.VISIBLE);
                depActualDelay.setBackgroundResource(R.drawable.box_green);
            }
            else if (style.equalsIgnoreCase("red")) {
                depActualDelay.setVisibility(View.VISIBLE);
                depActualDelay.setBackgroundResource(R.drawable.box_red);
            }

            depActualDelay.setText(flight.departure.actual.get("delay"));
            depTerminalHeading.setText(getFlightString(flight.departure.terminal.get("head")));
            depTerminalHeading.setTextColor(getFlightColor(flight.departure.terminal.get("hStyle")));
            depTerminalValue.setText(flight.departure.terminal.get("value"));
            depTerminalValue.setTextColor(getFlightColor(flight.departure.terminal.get("vStyle")));
            depGateHeading.setText(getFlightString(flight.departure.gate.get("head")));
            depGateHeading.setTextColor(getFlightColor(flight.departure.gate.get("hStyle")));
            depGateValue.setText(flight.departure.gate.get("value"));
            depGateValue.setTextColor(getFlightColor(flight.departure.gate.get("vStyle")));


            // Arrival views mirror the departure ones and are read from flight.arrival.
            TextView arrIata = (TextView) root.findViewById(R.id.fs_arrIATA);
            TextView arrAirport = (TextView) root.findViewById(R.id.fs_arrAirport);
            TextView arrScheduledHeading = (TextView) root.findViewById(R.id.fs_arrScheduledHeading);
            TextView arrScheduledTime = (TextView) root.findViewById(R.id.fs_arrScheduledTime);
            TextView arrScheduledDelay = (TextView) root.findViewById(R.id.fs_arrScheduledDelay);
            TextView arrActualHeading = (TextView) root.findViewById(R.id.fs_arrActualHeading);
            TextView arrActualTime = (TextView) root.findViewById(R.id.fs_arrActualTime);
            TextView arrActualDelay = (TextView) root.findViewById(R.id.fs_arrActualDelay);
            TextView arrTerminalHeading = (TextView) root.findViewById(R.id.fs_arrTerminalHeading);
            TextView arrTerminalValue = (TextView) root.findViewById(R.id.fs_arrTerminalValue);
            TextView arrGateHeading = (TextView) root.findViewById(R.id.fs_arrGateHeading);
            TextView arrGateValue = (TextView) root.findViewById(R.id.fs_arrGateValue);

            arrIata.setText(flight.arrival.airportCode);
            arrAirport.setText(flight.arrival.airportName);
            arrScheduledHeading.setText(getFlightString(flight.arrival.scheduled.get("head")));
            arrScheduledHeading.setTextColor(getFlightColor(flight.arrival.scheduled.get("hStyle")));
            arrScheduledTime.setText(flight.arrival.scheduled.get("time"));
            arrScheduledTime.setTextColor(getFlightColor(flight.arrival.scheduled.get("tStyle")));
            // Same delay box rule as for departure.
            style = flight.arrival.scheduled.get("dStyle");
            if (style.equalsIgnoreCase("green")) {
                arrScheduledDelay.setVisibility(View.VISIBLE);
                arrScheduledDelay.setBackgroundResource(R.drawable.box_green);
            }
            else if (style.equalsIgnoreCase("red")) {
                arrScheduledDelay.setVisibility(View.VISIBLE);
                arrScheduledDelay.setBackgroundResource(R.drawable.box_red);
            }

            arrScheduledDelay.setText(flight.arrival.scheduled.get("delay"));
            arrActualHeading.setText(getFlightString(flight.arrival.actual.get("head")));
            arrActualHeading.setTextColor(getFlightColor(flight.arrival.actual.get("hStyle")));
            arrActualTime.setText(flight.arrival.actual.get("time"));
            arrActualTime.setTextColor(getFlightColor(flight.arrival.actual.get("tStyle")));
            // Same delay box rule as for departure.
            style = flight.arrival.actual.get("dStyle");

            if (style.equalsIgnoreCase("green")) {
                arrActualDelay.setVisibility(View.VISIBLE);
                arrActualDelay.setBackgroundResource(R.drawable.box_green);
            }
            else if (style.equalsIgnoreCase("red")) {
                arrActualDelay.setVisibility(View.VISIBLE);
                arrActualDelay.setBackgroundResource(R.drawable.box_red);
            }

            arrActualDelay.setText(flight.arrival.actual.get("delay"));
            arrTerminalHeading.setText(getFlightString(flight.arrival.terminal.get("head")));
            arrTerminalHeading.setTextColor(getFlightColor(flight.arrival.terminal.get("hStyle")));
            arrTerminalValue.setText(flight.arrival.terminal.get("value"));
            arrTerminalValue.setTextColor(getFlightColor(flight.arrival.terminal.get("vStyle")));
            arrGateHeading.setText(getFlightString(flight.arrival.gate.get("head")));
            arrGateHeading.setTextColor(getFlightColor(flight.arrival.gate.get("hStyle")));
            arrGateValue.setText(flight.arrival.gate.get("value"));
            arrGateValue.setTextColor(getFlightColor(flight.arrival.gate.get("vStyle")));

            // The stamp must be non-null, because it is both compared with today and formatted.
            setLastupdate(flight.timeStamp, root);
        }

    }

    /**
     * Shows when the flight data was fetched: red text when DateUtils.equalDays says the stamp and
     * now are on different days, white when they match.
     */
    private void setLastupdate(Date d, View root) {

        TextView lastUpdate = (TextView)root.findViewById(R.id.lastUpdate);

        if (!DateUtils.equalDays(d, new Date()))
            lastUpdate.setTextColor(getResources().getColor(R.color.red));
        else
            lastUpdate.setTextColor(getResources().getColor(R.color.white));

        // Day.month.year with a 24-hour clock, in the device's default locale and time zone,
        // inserted into the stats_date template through String.format.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        lastUpdate.setText(String.format(getString(R.string.stats_date), sdf.format(d)));
    }

    /**
     * Looks up the string resource named flightstats_ plus the key, so key X reads flightstats_X;
     * there is no fallback, so every head value must have a matching string resource.
     */
    private String getFlightString(String key) {

        Context context = TLApplication.getAppContext();
        String val = context.getString(context.getResources().getIdentifier("flightstats_"+ key, "string", context.getPackageName()));

        return val;
    }

    /**
     * Resolves flightstats_ plus the key as a color resource. A missing name gives identifier 0
     * and getColor throws, so the catch logs it and uses yellow; an unknown or null style never
     * stops the tab from rendering.
     */
    private int getFlightColor(String key) {

        int color = 0;

        try {
            color = getResources().getColor(getResources().getIdentifier("flightstats_" + key, "color", TLApplication.getAppContext().getPackageName()));
        } catch (Exception e) {
            Log.e(TAG, "getFlightColor: " + key, e);
            color = getResources().getColor(R.color.yellow);
        }

        return color;
    }

    /**
     * Uses replace rather than add, so repeated refreshes keep one WebFragment in the tab
     * container; commitAllowingStateLoss lets this also run from the task callback after the
     * activity has saved its state.
     */
    private void setupTab2(View root, String url) {
        Log.v(TAG, url);
        WebFragment fragment = WebFragment.newInstance(url, getArguments().getSerializable(ARG_COPY));
        getFragmentManager().beginTransaction().replace(R.id.tab2, fragment).commitAllowingStateLoss();
    }

    /**
     * Turns the codeshare collection into an array for a one-line-per-item adapter; an empty
     * collection gives an empty list, while codeShares itself must not be null.
     */
    private void setupTab3(View root) {

        ListView listView = (ListView) root.findViewById(android.R.id.list);
        String[] cs = flight.codeShares.toArray(new String[flight.codeShares.size()]);
        listView.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, cs));
    }
}
