/*
 * Shows the details of one itinerary event. It reads a serialized TLEvent from the fragment
 * arguments, takes the event component's data fields and the stored locations, and the inner
 * ViewHolder fills one shared layout in a different way for each event type string. A small map
 * lives inside this fragment on phones; in dual-pane mode it is borrowed from MainActivity.
 * Background tasks draw lines, routes or markers on that map. The status button is reused per
 * type: flight or rail stats, a phone dialler, a traffic toggle or a late-arrival share. Menu
 * items lead to MainActivity navigation, calendar export, street view, directions, boarding card
 * images and online ticket files cached in private storage.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.JSONRouteUtils;
import com.selretec.travelloadv3.map.LineTask;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.map.TrafficFlow;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.EventImage;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTrip;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TrafficFlowParser;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.FileCache;
import com.selretec.travelloadv3.views.AlertDialogFragment;
import com.selretec.travelloadv3.views.StatusButton;
import com.selretec.travelloadv3.views.TLProgressDialog;
import com.selretec.travelloadv3.views.tasks.FlightStatsTask;
import com.selretec.travelloadv3.views.tasks.RailStatsTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class EventDetailsFragment extends Fragment implements View.OnClickListener, FlightStatsTask.FlightStatsCallback, RailStatsTask.RailStatsCallback, GoogleMap.OnMapClickListener {

    /**
     * Log tag shared by the instance methods, the static helpers and the static OnlineTicketTask.
     */
    private static final String TAG = "travelloadV3.EventDetailFragment";

    /**
     * Argument key for the serialized event; loadEvent reads it and showEvent overwrites it, so a
     * recreated fragment shows the last event passed in.
     */
    public static final String ARG_EVENT = "event";
    /**
     * Argument key for the push flag. When it is absent, onCreate reads false, as with the
     * single-argument newInstance.
     */
    public static final String ARG_SHOW_FLIGHTSTATS_BY_PUSH = "show_flightstats_push";

    /**
     * Request code for the image picker started by ticketImageAction; onActivityResult reacts only
     * to results carrying this code together with RESULT_OK.
     */
    public static final int REQUEST_PICK_BOARD_CARD = 10002;

    /**
     * Data fields of the event component, keyed by data key (for example "ticketstate",
     * "duration", "departure.airport"). Insertion order is kept, which decides which phone number
     * wins in setupDetails and the order in which detail categories appear. loadEvent replaces the
     * map.
     */
    private LinkedHashMap<String, TLData> datas;

    /**
     * Stored coordinates of the event, read under the keys "dep" and "arr" by onClick, RouteTask
     * and TrafficTask. moveMapToEvent does nothing while this is null.
     */
    private HashMap<String, LatLng> eventLocations;

    private TLEvent event;
    /**
     * Map fragment created only on phones; its callback fills map and mapHelper once the map is
     * ready.
     */
    private TLMapFragment mapFrag;
    /**
     * Null until the map callback fires on phones, or until it is taken from MainActivity in
     * dual-pane mode; every map access checks for null first.
     */
    private GoogleMap map;
    private StatusButton statusButton;
    private MapHelper mapHelper;
    /**
     * Set only in onCreateView when an event exists; setupViewForEvent shows or hides it per event
     * type.
     */
    private FrameLayout mapContainer;
    private ScrollView root;

    /**
     * Progress dialog shown by TrafficTask in onPreExecute and dismissed in its onPostExecute.
     */
    private AlertDialog progressDialog = null;
    private AsyncTask<JSONRoute, Void, JSONRoute> trafficTask;

    /**
     * Last route drawn for a drive or walk event. moveMapToEvent clears it, RouteTask and
     * TrafficTask set it, and onMapClick hands it to the full map.
     */
    private JSONRoute route;

    /**
     * Set from the arguments in onCreate and cleared by the first flightStatsActionShow call, so
     * only the first stats display skips the flight chooser.
     */
    private boolean showFlightStatsByPush;

    /**
     * Looks up all views from root while the holder is being constructed, so root must already be
     * inflated. onStart and showEvent build a fresh holder each time, and every setup pass starts
     * from resetViewsToDefault because the same views are reused between events.
     */
    protected class ViewHolder {
        final ViewGroup back = (ViewGroup) root.findViewById(R.id.event_back);
        final ImageView image = (ImageView) root.findViewById(R.id.image);
        final TextView title = (TextView) root.findViewById(R.id.title);
        final TextView line2 = (TextView) root.findViewById(R.id.line2);
        final TextView line3 = (TextView) root.findViewById(R.id.line3);
        final TextView depTime = (TextView) root.findViewById(R.id.dep_time);
        final TextView arrTime = (TextView) root.findViewById(R.id.arr_time);
        final TextView depAddress = (TextView) root.findViewById(R.id.dep_address);
        final TextView arrAddress = (TextView) root.findViewById(R.id.arr_address);

        /**
         * Ticket status line and its divider; setupCmtpTicketStatusLine hides both when there is
         * no "ticketstate" datum.
         */
        final ViewGroup cmtpStatusLine = (ViewGroup) root.findViewById(R.id.cmtp_status_line);
        final TextView cmtpStatusText = (TextView) root.findViewById(R.id.cmtp_status_text);
        final TextView cmtpStatusDuration = (TextView) root.findViewById(R.id.cmtp_status_duration);
        final View cmtpStatusDivider = root.findViewById(R.id.cmtp_status_divider);

        /**
         * Online ticket button; it is visible only when the booking names a ticket identifier.
         */
        final Button ticketButton = (Button) root.findViewById(R.id.button_ticket);

        /**
         * Order matters here. setupDetails first sets the phone text and enabled state of the
         * status button. The field is then bound, resetViewsToDefault resets the button and the
         * texts, and the type-specific setup overwrites what it needs. Moving resetViewsToDefault
         * before the statusButton assignment would use the button from the previous holder, or
         * null on the first pass.
         */
        public void setupViewForEvent(View root, TLEvent event) {
            setupDetails(root);
            statusButton = (StatusButton) root.findViewById(R.id.button_status);
            // reset views to defaults
            resetViewsToDefault(root, event);

            // FLIGHT is matched case-sensitively, while the other types are matched ignoring case.
            // The rail variants differ only in the icon passed to setupRail.
            if (event.ctp.equals("FLIGHT")) {
                // flight
                setupFlight(root, event);

            } else if (event.ctp.equalsIgnoreCase("CAR")) {
                // car
                setupCar(event);

            } else if (event.ctp.equalsIgnoreCase("RAIL")) {
                // rail
                setupRail(event, R.drawable.rail_big);

            } else if (event.ctp.equalsIgnoreCase("RAILBUS")) {
                setupRail(event, R.drawable.bus_big);

            } else if (event.ctp.equalsIgnoreCase("RAILSHIP")) {
                setupRail(event, R.drawable.ship_big);

            } else if (event.ctp.equalsIgnoreCase("RAILWALK")) {
                setupRail(event, R.drawable.walk_big);

            } else if (event.ctp.equalsIgnoreCase("RAILANDFLY")) {
                setupRail(event, R.drawable.flight_big);

            } else if (event.ctp.equalsIgnoreCase("HOTEL")) {
                setupHotel(event);

            } else if (event.ctp.equalsIgnoreCase("RESTAURANT")) {
                setupRestaurant(event);

            } else if (event.ctp.equalsIgnoreCase("EVENT")) {
                setupGeneric(event);

            } else if (event.ctp.equalsIgnoreCase("DRIVE")) {
                setupDriveWalk(event, true);

            } else if (event.ctp.equalsIgnoreCase("WALK")) {
                setupDriveWalk(event, false);

            } else {
                // Unknown types keep the default texts from resetViewsToDefault and only hide the
                // type icon.
                image.setVisibility(View.INVISIBLE);
            }

            // show map on phones only for certain event types
            if (!Utils.isDualPane() && (event.isWalkDrive() || "RESTAURANT".equals(event.ctp) || "EVENT".equals(event.ctp))) {
                mapContainer.setVisibility(View.VISIBLE);
                // enable traffic flow
                if (map != null) {
                    map.setTrafficEnabled("DRIVE".equals(event.ctp));
                }
            } else {
                mapContainer.setVisibility(View.GONE);
                // disable traffic flow
                if (map != null) {
                    map.setTrafficEnabled(false);
                }
            }

            // Runs after the type setup so that it can read the same datas map and override
            // nothing else.
            setupCmtpTicketStatusLine();

            // A cancelled booking disables the status button after every type-specific setup has
            // run, so no type can re-enable it.
            if (event.isCancelledBookingEvent()) {
                statusButton.setEnabled(false);
                back.setBackgroundResource(R.color.cmt_event_cancel);
            } else if (event.isToday()) {
                back.setBackgroundResource(R.color.main_alpha);
            }

            // The ticket button runs the same onlineTicketAction as the PDF ticket menu item; an
            // empty oti hides it.
            TLTrip booking = event.getBooking();
            if (booking != null && !booking.oti.isEmpty()) {
                ticketButton.setVisibility(View.VISIBLE);
                ticketButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onlineTicketAction();
                    }
                });
            } else {
                ticketButton.setVisibility(View.GONE);
            }
        }

        /**
         * Restores every field that any type-specific setup changes (box visibility, max lines,
         * text colours, button state and listener), so that switching events through showEvent
         * does not leave values from the previous type.
         */
        private void resetViewsToDefault(View root, TLEvent event) {
            ((TextView) root.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(event.day.ymd));
            ((TextView) root.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(event.day.ymd));
            root.findViewById(R.id.dep_pos).setOnClickListener(EventDetailsFragment.this);
            root.findViewById(R.id.arr_pos).setOnClickListener(EventDetailsFragment.this);
            statusButton.setEnabled(true);
            statusButton.setOnClickListener(EventDetailsFragment.this);
            statusButton.setText(R.string.status);
            statusButton.reset();
            root.findViewById(R.id.normal_box).setVisibility(View.VISIBLE);
            root.findViewById(R.id.flight_box).setVisibility(View.GONE);
            depAddress.setTextColor(getResources().getColor(R.color.event_text));
            arrAddress.setTextColor(getResources().getColor(R.color.event_text));
            title.setText(event.sum);
            title.setMaxLines(1);
            line2.setVisibility(View.VISIBLE);
            line3.setVisibility(View.VISIBLE);
            line2.setText(event.dib);
            line3.setText(event.aib);
            depTime.setText(event.getStartTimeString());
            arrTime.setText(event.getEndTimeString());
            depAddress.setText(event.dlo);
            arrAddress.setText(event.alo);

            // Except for hotel and car rental, grey out the open and close text
            if (!"HOTEL".equals(event.ctp) && !"CAR".equals(event.ctp)) {
                // Open event
                if (event.isEtpOpen()) {
                    arrAddress.setTextColor(getActivity().getResources().getColor(R.color.main_greyout_font));
                    arrAddress.setText(event.getArrivalAddressString());
                }
                // Close event
                if (event.isEtpClose()) {
                    depAddress.setTextColor(getActivity().getResources().getColor(R.color.main_greyout_font));
                    depAddress.setText(event.getDepartureAddressString());
                }
            }

            // Equal addresses are shown once. The comparison uses the texts as set above,
            // including the greyed-out substitutions for open and close events.
            if (depAddress.getText().equals(arrAddress.getText())) {
                // For close event we always want to display the arrival address
                if (event.isEtpClose()) {
                    depAddress.setText("");
                    // In other cases we want to display the departure address
                } else {
                    arrAddress.setText("");
                }
            }
        }

        /**
         * Shows the ticket state with its text and colour, plus a duration. The duration comes
         * from the "duration" datum when there is one. Otherwise, for DRIVE and WALK it is
         * computed from the component's departure and arrival times, and for RAIL the value of the
         * "type" datum is shown under the duration label. With no source at all the duration text
         * is hidden.
         */
        private void setupCmtpTicketStatusLine() {
            TLData data = datas.get("ticketstate");
            if (data == null) {
                cmtpStatusLine.setVisibility(View.GONE);
                cmtpStatusDivider.setVisibility(View.GONE);
            } else {
                cmtpStatusLine.setVisibility(View.VISIBLE);
                cmtpStatusDivider.setVisibility(View.VISIBLE);
                cmtpStatusText.setText(data.getValueText());
                try {
                    // The stored colour has no leading '#', so one is added; for example "FF0000"
                    // becomes "#FF0000". Color.parseColor throws on unknown input, and the
                    // exception is only logged while the text keeps its current colour.
                    cmtpStatusText.setTextColor(Color.parseColor("#" + data.getValueColor()));
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                }
                // try to find a description wrapped to data with "key" = duration
                String duration = null;
                TLData data2 = datas.get("duration");
                if (data2 != null) {
                    duration = data2.val;
                } else if (event.ctp.equalsIgnoreCase("DRIVE") || event.ctp.equalsIgnoreCase("WALK")) {
                    // For walk/drive we have to calculate duration between
                    // departure and arrival
                    TLComponent comp = event.getComponent();
                    if (comp != null) {
                        Date d1 = DateUtils.getDateTimeFromString(comp.ddt);
                        Date d2 = DateUtils.getDateTimeFromString(comp.adt);
                        // DateUtils.difference formats the span between the component's departure
                        // time (ddt) and arrival time (adt) as the displayed duration.
                        duration = DateUtils.difference(d1, d2);
                    }
                } else if (event.ctp.equalsIgnoreCase("RAIL")) {
                    data2 = datas.get("type");
                    if (data2 != null) {
                        duration = data2.val;
                    }
                }
                if (duration != null) {
                    cmtpStatusDuration.setText(getText(R.string.duration).toString() + ": " + duration);
                } else {
                    cmtpStatusDuration.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Distance and duration default to the event's dib/aib and getDuration. Data whose key
         * matches "duration" or "distance" (ignoring case) replace them, labelled with the datum's
         * own name: nam "Distance" and val "12 km" give "Distance: 12 km". The button toggles
         * traffic, so it is enabled only for drives.
         */
        private void setupDriveWalk(TLEvent event, boolean drive) {
            title.setText(drive ? R.string.drive : R.string.walk);
            image.setImageResource(drive ? R.drawable.drive_big : R.drawable.walk_big);
            line2.setText(getString(R.string.event_distance) + ": " + event.dib + " " + event.aib);
            line3.setText(getString(R.string.event_duration) + ": " + event.getDuration());
            statusButton.setEnabled(drive);
            statusButton.setText(R.string.load_traffic_flow);

            for (String key : datas.keySet()) {
                TLData data = datas.get(key);

                if (data.key.equalsIgnoreCase("duration")) {
                    line3.setText(data.nam + ": " + data.val);
                }

                if (data.key.equalsIgnoreCase("distance")) {
                    line2.setText(data.nam + ": " + data.val);
                }
            }
        }

        /**
         * The button starts disabled with the no-phone text. A "hotel.phone" key, matched ignoring
         * case, puts the number on it and enables it, and onClick later dials the button text.
         */
        private void setupHotel(TLEvent event) {
            image.setImageResource(R.drawable.hotel_big);
            statusButton.setEnabled(false);
            statusButton.setText(getString(R.string.no_phone));

            for (String key : datas.keySet()) {
                if (key.equalsIgnoreCase("hotel.phone")) {
                    TLData data = datas.get(key);
                    statusButton.setText(data.val);
                    statusButton.setEnabled(true);
                }
            }
        }

        /**
         * Restaurant titles may wrap to three lines, so the two info lines are hidden and the
         * arrival address is cleared. The phone comes from the component's "phone" datum instead
         * of the datas map.
         */
        private void setupRestaurant(TLEvent event) {
            // change some View properties for long (multi-line) restaurant
            // titles
            image.setImageResource(R.drawable.restaurant_big);
            title.setMaxLines(3);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            arrAddress.setText("");

            statusButton.setEnabled(false);
            statusButton.setText(getString(R.string.no_phone));

            TLData data = event.getComponentData("phone");
            if (data != null) {
                statusButton.setText(data.val);
                statusButton.setEnabled(true);
            }
        }

        /**
         * Replaces the fragment-wide click listener with one that opens the late-arrival dialog. A
         * "phone" key only changes the button label; the listener stays the late-arrival dialog.
         */
        private void setupGeneric(TLEvent event) {
            // change some View properties for long (multi-line) titles
            image.setImageResource(R.drawable.generic_big);
            title.setMaxLines(3);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);

            statusButton.setEnabled(true);
            statusButton.setText(getString(R.string.generic_details_too_late));
            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTooLateDialog();
                }
            });

            for (String key : datas.keySet()) {
                if (key.equalsIgnoreCase("phone")) {
                    TLData data = datas.get(key);
                    statusButton.setText(data.val);
                    statusButton.setEnabled(true);
                }
            }
        }

        /**
         * The status comes from stored rail stats, and both info lines show track numbers. The
         * button is disabled once today's Julian day is past the departure's: a train that left
         * yesterday is disabled, while one leaving today stays enabled.
         */
        private void setupRail(TLEvent event, int imgResId) {
            image.setImageResource(imgResId);
            setRailStatus();
            line2.setText(getString(R.string.event_track) + ": " + event.dib);
            line3.setText(getString(R.string.event_track) + ": " + event.aib);

            if (DateUtils.julianDay(new Date()) > DateUtils.julianDay(event.getDepartureDate())) {
                statusButton.setEnabled(false);
            }
        }

        /**
         * An opening (pickup) event looks up "pickup.phone"; any other event looks up
         * "dropoff.phone". A closing event with no dropoff phone and no "dropoff.station.name"
         * falls back to the pickup phone. A confirmation number replaces line2 and clears line3.
         */
        private void setupCar(TLEvent event) {
            image.setImageResource(R.drawable.car_big);
            statusButton.setText(R.string.event_no_phone);

            String kt;
            if (event.isEtpOpen()) {
                // pickup
                kt = "pickup";
            } else {
                // dropoff
                kt = "dropoff";
            }

            TLData data = datas.get(kt + ".phone");

            if (data == null && event.isEtpClose() && datas.get("dropoff.station.name") == null) {
                // fall back to the pickup phone number
                data = datas.get("pickup" + ".phone");
            }

            if (data != null) {
                statusButton.setText(data.val);
            }

            // show confirmation number
            data = datas.get("confirmation.number");
            if (data != null) {
                line2.setText(data.nam + ": " + data.val);
                line3.setText("");
            }
        }

        /**
         * Swaps the normal box for the flight box. Terminal and gate texts are reset to "-"
         * placeholders first, because these views are reused between flights. The airport datum
         * gives the code (aid) for the large labels and its value for the address lines; times in
         * the data override the event's times.
         */
        private void setupFlight(View root, TLEvent event) {
            image.setImageResource(R.drawable.flight_big);
            setFlightStatus();
            root.findViewById(R.id.normal_box).setVisibility(View.GONE);
            root.findViewById(R.id.flight_box).setVisibility(View.VISIBLE);

            TextView dac = (TextView) root.findViewById(R.id.dac);
            TextView aac = (TextView) root.findViewById(R.id.aac);
            TextView depTerm = (TextView) root.findViewById(R.id.dep_term);
            TextView arrTerm = (TextView) root.findViewById(R.id.arr_term);
            TextView depGate = (TextView) root.findViewById(R.id.dep_gate);
            TextView arrGate = (TextView) root.findViewById(R.id.arr_gate);
            ViewGroup group = (ViewGroup) root.findViewById(R.id.tableRow1);
            ViewGroup group1 = (ViewGroup) root.findViewById(R.id.tableRow2);

            // reset fixed texts
            depTerm.setText(getString(R.string.event_terminal) + ": -");
            arrTerm.setText(getString(R.string.event_terminal) + ": -");
            depGate.setText(getString(R.string.event_gate) + ": - ");
            arrGate.setText(getString(R.string.event_gate) + ": - ");

            TLData data = datas.get("departure.airport");
            if (data != null) {
                dac.setText(data.aid);
            }

            data = datas.get("arrival.airport");
            if (data != null) {
                aac.setText(data.aid);
            }

            data = datas.get("departure.airport.terminal");
            if (data != null) {
                depTerm.setText(getString(R.string.event_terminal) + ": " + data.val);
            }

            data = datas.get("arrival.airport.terminal");
            if (data != null) {
                arrTerm.setText(getString(R.string.event_terminal) + ": " + data.val);
            }

            data = datas.get("departure.airport.gate");
            if (data != null) {
                depGate.setText(getString(R.string.event_gate) + ": " + data.val);
            }

            data = datas.get("arrival.airport.gate");
            if (data != null) {
                arrGate.setText(getString(R.string.event_gate) + ": " + data.val);
            }

            data = datas.get("departure.time");
            if (data != null) {
                depTime.setText(data.val);
            }

            data = datas.get("arrival.time");
            if (data != null) {
                arrTime.setText(data.val);
            }

            data = datas.get("departure.airport");
            if (data != null) {
                depAddress.setText(data.val);
            }

            data = datas.get("arrival.airport");
            if (data != null) {
                arrAddress.setText(data.val);
            }
        }

        /**
         * Builds the status button's phone text and the grouped list of detail rows. The phone is
         * used only for events that are neither flights nor rail, whose button shows stats
         * instead.
         */
        private void setupDetails(View root) {
            root.findViewById(R.id.details_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
            TextView detailsHeader = (TextView) root.findViewById(R.id.textView8);
            detailsHeader.setText(getString(R.string.detailInfoView_label).toUpperCase());

            // set phone
            Button button = (Button) root.findViewById(R.id.button_status);
            // if flightstats is possible, then no phone button will be
            // displayed
            if (!event.ctp.equalsIgnoreCase("FLIGHT") && !event.isRail()) {
                // Starts empty so the length check below can decide. Any of the four phone keys
                // matches ignoring case, and the last one in map order wins.
                String phoneNumber = new String();
                boolean bool = false;
                for (String key : datas.keySet()) {
                    bool = key.equalsIgnoreCase("pickup.phone") || key.equalsIgnoreCase("dropoff.phone") || key.equalsIgnoreCase("hotel.phone") || key.equalsIgnoreCase("phone");

                    if (bool) {
                        TLData data = datas.get(key);
                        phoneNumber = data.val;
                    }
                }
                // if there is a phone number, then display it
                if (phoneNumber.length() > 0) {
                    button.setText(phoneNumber);
                } else {
                    // disable button
                    button.setEnabled(false);
                    button.setText(R.string.no_phone);
                }
            } else {
                button.setText(R.string.status);
            }

            ((ViewGroup) root.findViewById(R.id.details_container)).removeAllViews();

            // Groups the data by category in order of first appearance, skipping negative
            // categories. For example, categories 2, 1, 2, -1 give group 2 with the first and
            // third items, then group 1 with the second; the -1 item is dropped.
            if (datas != null) {

                LinkedList<TLData> list = new LinkedList<TLData>(datas.values());
                int size = list.size();

                // group the data by category, skipping negative categories
                LinkedHashMap<Integer, ArrayList<TLData>> map = new LinkedHashMap<Integer, ArrayList<TLData>>();
                for (int i = 0; i < size; i++) {
                    TLData data = list.get(i);
                    Integer key = Integer.valueOf(data.cat);

                    if (key.intValue() < 0) {
                        continue;
                    }

                    ArrayList<TLData> category;
                    if (map.containsKey(key)) { // existing category
                        category = map.get(key);
                    } else {
                        category = new ArrayList<TLData>();
                    }
                    category.add(data);
                    map.put(key, category);
                }

                ViewGroup detailsContainer = (ViewGroup) root.findViewById(R.id.details_container);

                for (Integer key : map.keySet()) {
                    addDetailsCategory(map.get(key), detailsContainer);
                }

                // Each category ends with a plain View divider, and the last one is removed so the
                // list does not end on a line. Inflated rows are layout subclasses, so the exact
                // class check matches only dividers. An empty container yields a null child, which
                // is skipped.
                View divider = detailsContainer.getChildAt(detailsContainer.getChildCount() - 1);
                if (divider != null && divider.getClass() == View.class) {
                    detailsContainer.removeView(divider);
                }
            }
        }

        /**
         * Sorts one category by TLData's natural ordering and inflates one row per datum, then
         * appends a divider View. A value shorter than 100 characters with fewer than 3 line
         * breaks goes into textView2; a 120-character value or a value with 3 line breaks goes
         * into textView3 instead.
         */
        private void addDetailsCategory(ArrayList<TLData> list, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            Collections.sort(list);

            int size = list.size();
            for (int i = 0; i < size; i++) {
                TLData data = list.get(i);

                View line = inflater.inflate(R.layout.item_event_details, parent, false);
                TextView label = (TextView) line.findViewById(R.id.textView1);
                TextView value;

                String stringValue = Utils.unescape(getModifiedVal(data));
                if (stringValue.length() < 100 && Utils.countOccurrences(stringValue, '\n') < 3) {
                    value = (TextView) line.findViewById(R.id.textView2);
                    line.findViewById(R.id.textView3).setVisibility(View.GONE);
                } else {
                    line.findViewById(R.id.textView2).setVisibility(View.GONE);
                    value = (TextView) line.findViewById(R.id.textView3);
                }

                label.setText(data.nam);
                value.setLinkTextColor(Utils.getColor(R.color.main));

                // Only PHONE data get phone-number links; every other type links web addresses,
                // e-mail addresses and map addresses.
                if (data.typ.equals("PHONE")) {
                    value.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                } else {
                    value.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                }
                value.setText(stringValue);
                parent.addView(line);
            }

            View tile = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tile.setLayoutParams(params);
            tile.setBackgroundResource(R.drawable.line_twocolors);
            parent.addView(tile);
        }

        /**
         * A "stops" value that is a known IATA code is expanded to "name (CODE), country"; an
         * unknown code or any other key returns the raw value.
         */
        private String getModifiedVal(TLData data) {
            if ("stops".equals(data.key)) {
                Airport airport = Airport.getAirportByIata(data.val);
                if (airport != null) {
                    return airport.name + " (" + data.val + "), " + airport.country;
                }
            }
            return data.val;
        }
    }

    /**
     * Only the event is stored, so the push flag reads as false in onCreate.
     */
    public static EventDetailsFragment newInstance(TLEvent event) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventDetailsFragment newInstance(TLEvent event, boolean showFlightStatsByPush) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EVENT, event);
        args.putBoolean(ARG_SHOW_FLIGHTSTATS_BY_PUSH, showFlightStatsByPush);
        fragment.setArguments(args);
        return fragment;
    }

    public EventDetailsFragment() {
    }

    /**
     * loadEvent must run before the push check because the check reads event.ctp. Flight stats
     * triggered by a push start here, before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        loadEvent();

        showFlightStatsByPush = getArguments().getBoolean(ARG_SHOW_FLIGHTSTATS_BY_PUSH, false);

        if (showFlightStatsByPush) {
            if ("FLIGHT".equals(event.ctp)) {
                flightStatsAction();
            }
        }
    }

    /**
     * Without ARG_EVENT, event, datas and eventLocations keep their previous values (null on first
     * creation). The call to getComponent() here expects every passed event to have a component.
     */
    private void loadEvent() {
        if (getArguments().containsKey(ARG_EVENT)) {
            event = (TLEvent) getArguments().getSerializable(ARG_EVENT);
            datas = event.getComponent().getDataFields();
            eventLocations = TLApplication.getDB().getLocation(event);
        }
    }

    /**
     * The map and the status button listener are set up only when an event was loaded; root is
     * inflated in every case because onStart and showEvent use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ScrollView) inflater.inflate(R.layout.fragment_event_detail, container, false);

        // hide the date button
        root.findViewById(R.id.button_date).setVisibility(View.GONE);

        if (event != null) {
            mapContainer = (FrameLayout) root.findViewById(R.id.map_container);
            setupMapIfNeed();
            root.findViewById(R.id.button_status).setOnClickListener(this);
        }

        return root;
    }

    /**
     * Rebuilds the whole view on every start, so changes made while stopped, such as newly stored
     * flight stats, show up again.
     */
    @Override
    public void onStart() {
        ViewHolder holder = new ViewHolder();
        holder.setupViewForEvent(root, event);
        super.onStart();

    }

    /**
     * Only turns items on. Items not matched here keep the visibility given by the menu
     * definition. The push e-mail item also needs the user to have selected-flights-only mode and
     * at least one address.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (event != null) {
            // enable/disable special menu items
            if (event.ctp.equals("FLIGHT")) {
                setMenuItemVisibility(menu, R.id.menu_ticket, true);
                setMenuItemVisibility(menu, R.id.menu_alternative_flight, true);
                if (event.getComponent().checkinURL != null) {
                    setMenuItemVisibility(menu, R.id.menu_checkin, true);
                }
                User user = User.getInstance();
                if (user.isPushEmailSelectedFlightsOnly() && user.getPushEmailAdresses().length > 0) {
                    setMenuItemVisibility(menu, R.id.menu_push_email, true);
                }
            }
            if (event.getBooking() != null) {
                setMenuItemVisibility(menu, R.id.menu_agency, true);
            }
            if (event.hasPdfOnlineTicket()) {
                setMenuItemVisibility(menu, R.id.menu_pdf_online_ticket, true);
            }
        }
    }

    private void setMenuItemVisibility(Menu menu, int itemId, boolean visibility) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visibility);
        }
    }

    /**
     * Most items forward to MainActivity, so the hosting activity must be a MainActivity. Every
     * item, including unknown ones, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                ((MainActivity) getActivity()).editEvent(event);
                break;

            case R.id.menu_agency:
                TLTrip trip = event.getBooking();
                if (trip != null) {
                    ((MainActivity) getActivity()).openAgencyFragment(trip.getAgency());
                }
                break;

            case R.id.details_back:
            case R.id.details_back_sub:
                ((MainActivity) getActivity()).onClickDetailsBack(item);
                break;

            case R.id.details_forward:
            case R.id.details_forward_sub:
                ((MainActivity) getActivity()).onClickDetailsForward(item);
                break;
            case R.id.menu_event_details_map:
                // The LatLng argument of onMapClick is not read, so null opens the full map the
                // same way a map tap does.
                onMapClick(null); // launch map
                break;
            case R.id.menu_delete:
                ((MainActivity) getActivity()).onClickDetailsDelete(item);
                break;
            case R.id.menu_checkin:
                if (event.ctp.equals("FLIGHT")) {
                    checkInAction();
                }
                break;
            case R.id.menu_ticket:
                if (event.ctp.equals("FLIGHT")) {
                    ticketImageAction();
                }
                break;
            case R.id.menu_alternative_flight:
                ((MainActivity) getActivity()).openFlightSearch(null, event, false);
                break;
            case R.id.menu_push_email:
                pushMailAction();
                break;
            case R.id.menu_pdf_online_ticket:
                onlineTicketAction();
                break;
            case R.id.menu_weather:
                ((MainActivity) getActivity()).showWeatherRawList(event.getCities());
                break;
            case R.id.menu_currency:
                ((MainActivity) getActivity()).openCurrency();
                break;
            case R.id.menu_share:
                ((MainActivity) getActivity()).onClickDetailsShare(item);
                break;

            case R.id.menu_add_to_cal:
                // Events already in the calendar (looked up by cid and etp) get an info dialog;
                // otherwise the event is added in the background.
                if (TLEventManager.checkIfEventExistsInCalendar(event.cid, event.etp)) {
                    AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
                    dlg.setMessage(R.string.cal_exists);
                    dlg.setTitle(R.string.attention);
                    dlg.setIcon(android.R.drawable.ic_dialog_info);
                    dlg.show(getFragmentManager(), "cal_exists");
                } else {
                    new AddToCalendarTask().execute(event);
                }
                break;

            case R.id.menu_wikitravel:
                ((MainActivity) getActivity()).showWikiTravel(event);
                break;

            case R.id.menu_streetview:
                showStreetViewDialog();
                break;

            // A drive or walk is routed to its arrival address, but only when alo is not empty,
            // with walking mode for WALK. Every other type is routed in driving mode to its
            // departure address.
            case R.id.menu_directions:
                // if is already walk or drive, then get destination location
                if (event.ctp.equals("DRIVE") || event.ctp.equals("WALK")) {
                    if (event.alo.length() > 0) {
                        directionsAction(getActivity(), event.getArrivalAddressString(), event.ctp.equals("WALK"));
                    }
                } else {
                    directionsAction(getActivity(), event.getDepartureAddressString(), false);
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * The ticket is downloaded first when the cache lacks the file for oti or reports that an
     * update is needed. needsSync is handed both to the task's base constructor and to its own
     * flag.
     */
    private void onlineTicketAction() {
        TLTrip booking = event.getBooking();
        if (booking != null) {
            FileCache cache = OnlineTicketTask.getCache(booking.ott);
            boolean needsSync = !cache.isCached(booking.oti) || cache.isUpdateNeeded(booking.oti);
            new OnlineTicketTask(booking, EventDetailsFragment.this, needsSync).execute();
        }
    }

    /**
     * Shows the first stored flight for this event. The button stays enabled through the arrival
     * day: an arrival today keeps it enabled, an arrival yesterday disables it.
     */
    private void setFlightStatus() {
        List<Flight> flights = TLApplication.getDB().loadFlights(event.cid);
        if (flights != null && !flights.isEmpty())
            statusButton.setStatus(flights.get(0));
        // status button is greyed out after flight occures
        statusButton.setEnabled(DateUtils.julianDay(event.getArrivalDate()) >= DateUtils.julianDay(new Date()));
    }

    /**
     * Looks for the station whose name equals the departure location (ignoring case) and shows its
     * status; no match leaves the button as reset.
     */
    private void setRailStatus() {
        RailStats stats = TLApplication.getDB().loadRailStats(event.cid);
        if (stats != null) {
            RailStation abRailStation = null;
            for (RailStation station : stats.stations) {
                if (station.name.equalsIgnoreCase(event.dlo)) {
                    abRailStation = station;
                    break;
                }
            }

            if (abRailStation != null) {
                statusButton.setStatus(abRailStation);
            }
        }
    }

    private void setTrafficStatus(int flow) {
    }

    /**
     * On phones a TLMapFragment is put into map_container. Its callback binds the map and disables
     * gestures, so a tap goes to onMapClick and opens the full map. If the setup throws, the back
     * stack is popped down to the "event_list" entry. In dual-pane mode the container is hidden
     * and MainActivity's map and helper are reused.
     */
    private void setupMapIfNeed() {

        if (mapContainer != null) {

            if (!Utils.isDualPane()) {
                Log.v(TAG, "setupMapIfNeed");
                try {
                    mapFrag = TLMapFragment.newInstance(new TLMapFragment.TLMapCallBack() {
                        @Override
                        public void onMapCreated() {
                            Log.v(TAG, "mapFrag.getMap()");
                            map = mapFrag.getMap();
                            if (map != null) {
                                mapHelper = new MapHelper(getActivity(), map, mapFrag.getView());
                                moveMapToEvent(event);
                                map.setOnMapClickListener(EventDetailsFragment.this);
                                map.getUiSettings().setAllGesturesEnabled(false);
                            } else {
                                Log.w(TAG, "map is null");
                            }
                        }
                    });
                    getFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commit();

                } catch (Exception e) {
                    Log.e(TAG, "setupMapIfNeeded", e);
                    getFragmentManager().popBackStackImmediate("event_list", 0);
                }
            } else {
                mapContainer.setVisibility(View.GONE);
                if (Utils.isDualPane()) {
                    map = ((MainActivity) getActivity()).getMap();
                    mapHelper = ((MainActivity) getActivity()).getMapHelper();
                }
                moveMapToEvent(event);

            }

        }
    }

    /**
     * Clears route first so that onMapClick does not pass the previous event's route. Flight and
     * rail types draw a line, drive and walk load a route, and places get markers. Any other type
     * leaves the map as it is. The checks require the fragment to be attached, the map to exist
     * and locations to be loaded.
     */
    public void moveMapToEvent(TLEvent event) {
        if (isAdded() && map != null && eventLocations != null) {
            route = null;

            if (event.ctp.equalsIgnoreCase("FLIGHT") || event.ctp.equalsIgnoreCase("RAIL") || event.ctp.equalsIgnoreCase("RAILANDFLY")
                    || event.ctp.equalsIgnoreCase("RAILBUS") || event.ctp.equalsIgnoreCase("RAILSHIP") || event.ctp.equalsIgnoreCase("RAILWALK")) {
                new LineTask(this, map, mapHelper, event, true).execute();
            } else if (event.ctp.equalsIgnoreCase("DRIVE") || event.ctp.equalsIgnoreCase("WALK")) {
                new RouteTask().execute();
            } else if (event.ctp.equalsIgnoreCase("HOTEL") || event.ctp.equalsIgnoreCase("CAR") || event.ctp.equalsIgnoreCase("RESTAURANT")
                    || event.ctp.equalsIgnoreCase("EVENT"))
                new PositionMapTask().execute();
        }
    }

    /**
     * Shared listener for the two position icons and the status button. The icons move the camera
     * to the stored "dep" or "arr" point. The status button's action depends on the type, and for
     * hotel, car and restaurant it dials whatever text the button shows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dep_pos:
                LatLng from = eventLocations.get("dep");

                if (mapHelper != null) {
                    mapHelper.moveCamera(from, true);
                }
                break;
            case R.id.arr_pos:
                LatLng to = eventLocations.get("arr");
                if (mapHelper != null) {
                    mapHelper.moveCamera(to, true);
                }
                break;
            case R.id.button_status:
                if (event.ctp.equalsIgnoreCase("FLIGHT")) {
                    flightStatsAction();
                }
                if (event.ctp.equalsIgnoreCase("RAIL")) {
                    railStatsAction();
                }
                if (event.ctp.equalsIgnoreCase("HOTEL") || event.ctp.equalsIgnoreCase("CAR") || event.ctp.equalsIgnoreCase("RESTAURANT")) {
                    callNumber(((Button) v).getText().toString());
                }
                if (event.ctp.equalsIgnoreCase("DRIVE")) {
                    trafficAction();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flips the map's traffic layer and sets the button label from the new state; without a map
     * nothing changes.
     */
    private void trafficAction() {
        if (map != null) {
            map.setTrafficEnabled(!map.isTrafficEnabled());
            if (map.isTrafficEnabled()) {
                statusButton.setText(R.string.unload_traffic_flow);
            } else {
                statusButton.setText(R.string.load_traffic_flow);
            }
        }
    }

    /**
     * Stats are offered only up to two days ahead: an event three days away shows the info message
     * and makes no request. Flights already stored for the event are shown directly. Otherwise
     * FlightStatsTask fetches them and reports back through onFlightStatsReceived.
     */
    private void flightStatsAction() {
        // check date, only events within the next two days are supported
        if (DateUtils.daysBetweenDays(new Date(), DateUtils.getDateFromString(event.day.ymd)) > 2) {
            ErrorUtils.showInfo(getFragmentManager(), ErrorUtils.getMessageResource("2"));
        } else {
            List<Flight> flights = TLApplication.getDB().loadFlights(event.cid);
            if (flights != null) {
                flightStatsActionShow(flights);
            } else {
                new FlightStatsTask(getActivity(), this).execute(event);
            }
        }
    }

    /**
     * Each received flight is stored so later taps and setFlightStatus can read it from the
     * database; null or an empty result shows an alert.
     */
    @Override
    public void onFlightStatsReceived(ArrayList<Flight> flights) {
        if (flights != null && flights.size() > 0) {
            for (Flight f : flights) {
                TLApplication.getDB().persistFlight(f);
            }
            flightStatsActionShow(flights);
        } else {
            ErrorUtils.showAlert(getFragmentManager(), R.string.flightstats_err_message);
        }
    }

    /**
     * A single flight, or the first display after a push, opens stats directly for the first
     * flight. Clearing the flag makes later taps with several flights show the chooser.
     */
    public void flightStatsActionShow(List<Flight> flights) {

        if (flights.size() == 1 || showFlightStatsByPush) {
            showFlightStatsByPush = false;
            if (isAdded()) {
                ((MainActivity) getActivity()).showFlightStats(flights.get(0), event, getCopyableFlightStrings());
            }
        } else {
            showFlightStatsChooserDialog(new ArrayList<Flight>(flights));
        }
    }

    /**
     * Each entry reads "<flight name> from <code> to <code>", and the tapped position indexes the
     * same list, so the order of labels and flights must stay the same.
     */
    private void showFlightStatsChooserDialog(final ArrayList<Flight> flights) {
        if (isAdded()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
            for (Flight flight : flights) {
                adapter.add(flight.getFlightName() + " from " + flight.departure.airportCode + " to " + flight.arrival.airportCode);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.flight);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Flight flight = flights.get(which);
                    ((MainActivity) getActivity()).showFlightStats(flight, event, getCopyableFlightStrings());
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The button text doubles as the number. The no-phone label is compared ignoring case, so it
     * never starts the dialler, and each dial is tracked as a hotline call.
     */
    private void callNumber(String number) {
        if (!number.equalsIgnoreCase(getString(R.string.no_phone))) {
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            startActivity(dial);
            Tracking.track(Tracking.TRACK_KEYS.HOTLINE);
        }
    }

    /**
     * Same two-day limit as flight stats. Stored rail stats open directly; otherwise RailStatsTask
     * fetches them and calls onRailStatsReceived.
     */
    private void railStatsAction() {

        // check date, only events within the next two days are supported
        if (DateUtils.daysBetweenDays(new Date(), DateUtils.getDateFromString(event.day.ymd)) > 2) {
            ErrorUtils.showInfo(getFragmentManager(), ErrorUtils.getMessageResource("2"));
        } else {

            RailStats rail = TLApplication.getDB().loadRailStats(event.cid);

            if (rail != null) {
                ((MainActivity) getActivity()).showRailStats(rail, event);
            } else {
                new RailStatsTask(getActivity(), getFragmentManager(), this).execute(event);
            }
        }

    }

    /**
     * The result is ignored when it is null or the fragment has been detached in the meantime.
     */
    @Override
    public void onRailStatsReceived(RailStats rail) {
        if (rail != null && isAdded()) {
            ((MainActivity) getActivity()).showRailStats(rail, event);
        }
    }

    /**
     * Shows the copy dialog with flight number, file keys and airport codes, then opens the
     * check-in page, which gets the same strings.
     */
    private void checkInAction() {
        TLComponent component = event.getComponent();
        if (component.checkinURL != null) {
            // check action
            String[][] list = getCopyableFlightStrings();
            Utils.showCopyDialog(getActivity(), list[0], list[1]);
            ((MainActivity) getActivity()).showWebFragment(component.checkinURL.url, "CHECK-IN", list);

        }
    }

    /**
     * Returns two parallel arrays: display titles ("name: value") and raw values, in the fixed
     * order flight, filekey, airline.filekey, departure airport, arrival airport. Missing keys are
     * skipped in both arrays, so index i refers to the same datum in each. Airports contribute
     * their code (aid) rather than their value.
     */
    private String[][] getCopyableFlightStrings() {
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        TLData data = datas.get("flight");
        if (data != null) {
            titles.add(data.nam + ": " + data.val);
            values.add(data.val);
        }
        data = datas.get("filekey");
        if (data != null) {
            titles.add(data.nam + ": " + data.val);
            values.add(data.val);
        }
        data = datas.get("airline.filekey");
        if (data != null) {
            titles.add(data.nam + ": " + data.val);
            values.add(data.val);
        }
        data = datas.get("departure.airport");
        if (data != null) {
            titles.add(data.nam + ": " + data.aid);
            values.add(data.aid);
        }
        data = datas.get("arrival.airport");
        if (data != null) {
            titles.add(data.nam + ": " + data.aid);
            values.add(data.aid);
        }

        return new String[][] { titles.toArray(new String[titles.size()]), values.toArray(new String[values.size()]) };
    }

    /**
     * Switches the shown event in place. The event is written into the arguments so that a
     * recreation keeps it, datas and locations are reloaded, and the views and map are rebuilt. It
     * needs onCreateView to have run, because the holder reads root.
     */
    public void showEvent(TLEvent event) {
        if (event != null) {
            this.getArguments().putSerializable(ARG_EVENT, event);
            loadEvent();
            ViewHolder holder = new ViewHolder();
            holder.setupViewForEvent(root, event);
            moveMapToEvent(event);
        }
    }

    /**
     * In dual-pane mode the panorama replaces the slave map container under a back-stack entry and
     * is committed even after state saving. On phones it goes to the master pane through
     * MainActivity.
     */
    public static void streetViewAction(MainActivity main, LatLng location) {
        StreetViewPanoramaOptions options = new StreetViewPanoramaOptions();
        options.position(location);
        StreetViewFragment fragment = StreetViewFragment.newInstanceWithOptions(options);
        if (Utils.isDualPane()) {
            main.getSupportFragmentManager().beginTransaction().replace(R.id.slave_map_fragment_container, fragment, "stack_streetview").addToBackStack("stack_streetview")
                    .commitAllowingStateLoss();
        } else {

            main.commitFragmentToMaster(R.id.menu_calendar, fragment, R.string.menu_streetview, MainActivity.OptionsMenuState.SHOW_NOTHING, "streetview");
        }
    }

    /**
     * A missing location or a latitude of 0 counts as no location. Only dep valid opens dep, and
     * only arr valid opens arr. Both valid and equal opens arr directly. Both valid and different
     * shows a chooser whose items are departure (0) and arrival (1). Cancel delivers
     * DialogInterface.BUTTON_NEGATIVE, which falls to the default case and dismisses.
     */
    public void showStreetViewDialog() {
        final LatLng dep = event.getDepartureLocation();
        final LatLng arr = event.getArrivalLocation();

        if ((dep == null || dep.latitude == 0) && (arr == null || arr.latitude == 0)) {
            Toast.makeText(getActivity(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
        } else if (dep != null && dep.latitude != 0 && (arr == null || arr.latitude == 0)) {
            streetViewAction((MainActivity) getActivity(), dep);
        } else if (arr != null && arr.latitude != 0 && (dep == null || dep.latitude == 0)) {
            streetViewAction((MainActivity) getActivity(), arr);
        } else if (dep != null && dep.latitude != 0 && dep.equals(arr)) {
            streetViewAction((MainActivity) getActivity(), arr);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.menu_streetview);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            streetViewAction((MainActivity) getActivity(), dep);
                            break;
                        case 1:
                            streetViewAction((MainActivity) getActivity(), arr);
                            break;

                        default:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            String[] items = new String[] { event.getDepartureAddressString(), event.getArrivalAddressString() };
            b.setItems(items, onClick);
            b.setNegativeButton(getString(R.string.cancel), onClick);
            b.create().show();
        }
    }

    /**
     * Builds a google.navigation intent for the address after URLUtils encodes it, and adds
     * "&mode=w" for walking. A null address does nothing, and a device without a handler gets a
     * toast.
     */
    public static void directionsAction(Context ctx, String arrivalLocation, boolean walk) {
        if (arrivalLocation != null) {
            String url = "google.navigation:q=" + URLUtils.encodeString(arrivalLocation);
            if (walk)
                url += "&mode=w";
            Log.i(TAG, "NAVIGATION: " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                ctx.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(ctx, R.string.no_directions_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the picked images into the app, stores them for this event and shows them right away.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_BOARD_CARD) {
            ((MainActivity) getActivity()).showImages(persistImage(data), event.cid);
        }

    }

    /**
     * Shows the stored boarding card images whose files still exist. When none are left, it opens
     * an image picker through the activity with REQUEST_PICK_BOARD_CARD.
     */
    private void ticketImageAction() {
        List<EventImage> imgs = TLApplication.getDB().loadEventImages(event.cid);
        ArrayList<String> paths = new ArrayList<String>();

        if (imgs != null && imgs.size() > 0) {
            for (EventImage eventImage : imgs) {
                if (BitmapUtils.exitsImage(eventImage.path)) {
                    paths.add(eventImage.path);
                }
            }
        }
        if (paths.size() > 0) {
            ((MainActivity) getActivity()).showImages(paths, event.cid);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            intent.putExtra("return-data", true);
            getActivity().startActivityForResult(intent, REQUEST_PICK_BOARD_CARD);
        }
    }

    /**
     * Reads the file path and display name of the picked content. CursorLoader.loadInBackground
     * runs the query on the calling thread. Each row is copied into the app's external files
     * directory and stored as an EventImage named after the event cid and valid until the event
     * day. The cursor is closed in finally even if a copy throws.
     */
    private ArrayList<String> persistImage(Intent data) {
        ArrayList<String> paths = new ArrayList<String>();
        Uri selectedImageUri = data.getData();
        if (selectedImageUri != null) {
            String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
            CursorLoader loader = new CursorLoader(getActivity(), selectedImageUri, projection, null, null, null);
            Cursor cursor = loader.loadInBackground();
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                            // add image to the app
                            String newPath = BitmapUtils.copyImageToExternalFilesDir(path, name);
                            EventImage img = new EventImage();
                            img.cid = event.cid;
                            img.name = event.cid;
                            img.validTillDate = event.day.ymd;
                            img.path = newPath;
                            paths.add(newPath);
                            TLApplication.getDB().persistEventImage(img);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return paths;
    }

    /**
     * Asks for confirmation, then asks the server to watch this flight for push e-mails.
     * ErrorUtils handles transport errors first; otherwise a body of exactly "ok" counts as
     * success and any other body shows the server error toast.
     */
    private void pushMailAction() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getText(R.string.push_email_observe_flight_confirm));
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                new HttpUtils.HttpAccessTask(URLUtils.getPushEmailSelectFlightUrl(event.cid)) {

                    @Override
                    protected void onPostExecute(Exception e, String responseBody) {
                        if (!ErrorUtils.handleExceptions(EventDetailsFragment.this, e)) {
                            if ("ok".equals(responseBody)) {
                                Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.push_email_observe_done, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(EventDetailsFragment.this.getActivity(), R.string.server_err, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                }.execute();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing
            }
        });

        alert.show();
    }

    /**
     * Opens the full map with the current route (null for non-route events) and the current state
     * of the traffic layer.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        ((MainActivity) getActivity()).openMap(event, route, map != null && map.isTrafficEnabled());
    }

    /**
     * Loads the drive or walk route, first from the route cache and then by URL, and draws it with
     * start and end markers. The marker title and icon are chosen in onPreExecute on the UI
     * thread, because getString needs the attached fragment.
     */
    private class RouteTask extends AsyncTask<Void, Void, JSONRoute> {

        private String mapMarkerTitle;
        private int mapMarkerDrawable;
        private ArrayList<MapHelper.MapMarker> markers;

        @Override
        protected void onPreExecute() {
            mapMarkerTitle = "";
            mapMarkerDrawable = R.drawable.pin_default;
            if (event.ctp.equalsIgnoreCase("DRIVE")) {
                mapMarkerTitle = getString(R.string.drive);
                mapMarkerDrawable = R.drawable.map_drive;
            } else if (event.ctp.equalsIgnoreCase("WALK")) {
                mapMarkerTitle = getString(R.string.walk);
                mapMarkerDrawable = R.drawable.map_walk;
            }
            super.onPreExecute();
        }

        @Override
        protected JSONRoute doInBackground(Void... params) {
            int which = 0;

            // the summary may hold the index of the chosen route
            try {
                // A numeric summary selects the route index: "1" picks the second route.
                // Non-numeric text throws, and the exception leaves the index at 0.
                if (event.sum.length() > 0) {
                    which = Integer.parseInt(event.sum);
                }
            } catch (Exception e) {
            }

            JSONRoute r = null;
            try {
                // The first lookup passes no URL. Any exception, including an index past the end
                // of the cached list, leaves r null so that the URL-based load below runs.
                JSONRoute.Cache routeCache = JSONRoute.getCache();
                routeCache.cleanup();
                ArrayList<JSONRoute> cachedData = routeCache.load(event.cid, 100, null, false);
                r = cachedData.get(which);
            } catch (Exception e) {
            }

            try {
                markers = new ArrayList<MapHelper.MapMarker>();
                // Both "dep" and "arr" must be present. A missing point throws here, and the outer
                // catch reports the error and returns null, so no route is drawn.
                LatLng from = eventLocations.get("dep");
                LatLng to = eventLocations.get("arr");
                markers.add(MapHelper.newMapMarker(mapMarkerTitle, event.dlo, mapMarkerDrawable, from.latitude, from.longitude));
                markers.add(MapHelper.newMapMarker(mapMarkerTitle, event.alo, mapMarkerDrawable, to.latitude, to.longitude));

                if (r != null) {
                    Log.v(TAG, "Got route from cache");
                } else {
                    Log.v(TAG, "load new route");

                    if (eventLocations != null && eventLocations.size() == 2) {
                        DirectionSearchFragment.Mode mode = DirectionSearchFragment.Mode.DRIVE;
                        if (event.ctp.equalsIgnoreCase("WALK")) {
                            mode = DirectionSearchFragment.Mode.WALK;
                        }

                        ArrayList<JSONRoute> routes = JSONRoute.getCache().load(event.cid, 100, JSONRouteUtils.getUrl(from, to, mode), false);

                        // Clamps the requested index to the last route: asking for 3 with 2 routes
                        // gives 1. An empty list makes which -1, and that case goes to the warning
                        // branch instead.
                        if (which >= routes.size()) {
                            which = routes.size() - 1;
                        }

                        if (routes.size() > 0 && which < routes.size()) {
                            try {
                                r = routes.get(which);
                                if (r.index != which) {
                                    Log.w(TAG, "Route index is different from requested index");
                                }
                            } catch (IndexOutOfBoundsException e) {
                                Log.e(TAG, "", e);
                            }
                        } else {
                            Log.w(TAG, "No routes found or 'which' is greater than size of route list!");
                            Log.v(TAG, "routes.size(): " + routes.size());
                            Log.v(TAG, "which: " + which);
                        }
                    }

                }
                return r;
            } catch (Exception e) {
                ErrorUtils.handleExceptions(EventDetailsFragment.this, e);
                return null;
            }
        }

        /**
         * Only routes with points are drawn, and only those become the fragment's route for
         * onMapClick.
         */
        @Override
        protected void onPostExecute(JSONRoute result) {

            if (result != null && result.points != null) {
                try {
                    route = result;
                    mapHelper.showPolyline(result, markers);
                    setTrafficStatus(result.flow);
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                }
            }

        }

    }

    /**
     * Adds traffic data to a route. Without a progress dialog no request is made, and the route
     * comes back with the flow stored in the database. With a progress dialog the encoded route
     * segments are joined with spaces and sent to the traffic flow service. The parsed data and
     * flow are put on the route, the route is saved to the cache, and the stored flow is replaced
     * by deleting and then inserting it.
     */
    private class TrafficTask extends AsyncTask<JSONRoute, Void, JSONRoute> {

        private boolean withProgress = false;
        private final Context ctx;

        public TrafficTask(Context context, boolean progress) {
            withProgress = progress;
            ctx = context;
        }

        @Override
        protected void onPreExecute() {
            if (withProgress)
                progressDialog = TLProgressDialog.show(ctx);
        }

        /**
         * Filled in doInBackground and read in onPostExecute, where it is passed to showPolyline.
         */
        private ArrayList<MapHelper.MapMarker> markers;

        private void setupMarkers() {
            markers = new ArrayList<MapHelper.MapMarker>();
            String title = "";
            int drawable = R.drawable.pin_default;
            if (event.ctp.equalsIgnoreCase("DRIVE")) {
                title = getString(R.string.drive);
                drawable = R.drawable.map_drive;
            } else if (event.ctp.equalsIgnoreCase("WALK")) {
                title = getString(R.string.walk);
                drawable = R.drawable.map_walk;
            }

            LatLng from = eventLocations.get("dep");
            LatLng to = eventLocations.get("arr");
            markers.add(MapHelper.newMapMarker(title, event.dlo, drawable, from.latitude, from.longitude));
            markers.add(MapHelper.newMapMarker(title, event.alo, drawable, to.latitude, to.longitude));
        }

        @Override
        protected JSONRoute doInBackground(JSONRoute... params) {
            JSONRoute route = params[0];
            if (route == null) {
                return null;
            }

            setupMarkers();

            ArrayList<TrafficFlow> trafficData = null;

            route.flow = TLApplication.getDB().getFlowForRoute(event.cid);

            if (route.trafficData == null) {
                if (!withProgress) {
                    trafficData = new ArrayList<TrafficFlow>();
                } else {
                    try {

                        TrafficFlowParser parser = new TrafficFlowParser(URLUtils.getTrafficFlow());
                        StringBuilder sb = new StringBuilder();
                        for (String s : route.encodedRoute) {
                            sb.append(s).append(" ");
                        }

                        trafficData = (ArrayList<TrafficFlow>) parser.parseTrafficFlowData(sb.toString());
                        route.flow = parser.getFlowInformation();

                        route.trafficData = trafficData;

                        // save JSONRoute to cache
                        route.saveObject(ctx, event.cid);

                        TLApplication.getDB().deleteFlowForRoute(event.cid);
                        TLApplication.getDB().persistFlowForRoute(event.cid, route.flow);

                    } catch (Exception e) {
                        // A failed traffic request is only logged; the route is still returned and
                        // drawn without new traffic data.
                        Log.e(TAG, "traffic", e);
                    }
                }
            }

            return route;
        }

        @Override
        protected void onPostExecute(JSONRoute result) {
            // The dismissal is wrapped because the dialog may already be gone; the result is drawn
            // only while the fragment is still attached.
            try {
                if (withProgress)
                    progressDialog.dismiss();
            } catch (Exception e) {
            }

            if (isAdded() && result != null) {
                route = result;
                if (mapHelper != null) {
                    mapHelper.showPolyline(result, markers);
                }
                setTrafficStatus(result.flow);
            }
        }

    }

    /**
     * Puts place markers on the map for hotel, car, restaurant and generic events. Addresses
     * without stored coordinates are geocoded in the background, and addresses that cannot be
     * located are left out. The arrival marker is skipped when it is empty or the same as the
     * departure.
     */
    private class PositionMapTask extends AsyncTask<Void, Void, List<MapHelper.MapMarker>> {

        List<MapHelper.MapMarker> markers = new ArrayList<MapHelper.MapMarker>();

        @Override
        protected List<MapHelper.MapMarker> doInBackground(Void... params) {
            // departure
            String dep = event.getDepartureAddressString();
            if (!"".equals(dep)) {
                addMarker(event, dep, event.getDepartureLocation());
            }
            // arrival
            String arr = event.getArrivalAddressString();
            if (!"".equals(arr) && !arr.equals(dep)) {
                addMarker(event, arr, event.getArrivalLocation());
            }

            return markers;
        }

        private void addMarker(TLEvent event, String address, LatLng pos) {
            if (pos == null) {
                pos = MapHelper.getGeopointFromAdress(address, event);
            }
            if (pos != null) {
                markers.add(MapHelper.newMapMarker(event.sum, address, event.getMapIcon(), pos.latitude, pos.longitude));
            }
        }

        @Override
        protected void onPostExecute(List<MapHelper.MapMarker> result) {
            super.onPostExecute(result);
            // Markers are shown only while the fragment is visible, so a result that arrives after
            // the user leaves is dropped.
            if (isVisible() && mapHelper != null) {
                mapHelper.showMarkers(result);
            }
        }

    }

    /**
     * Adds the event to the device calendar in the background. The dialog shows the saved or error
     * message, and a title is set only on success.
     */
    private class AddToCalendarTask extends SimpleAsyncTask<TLEvent, Void, Boolean> {

        public AddToCalendarTask() {
            super(EventDetailsFragment.this, false);
        }

        @Override
        public Boolean doInBackground() {
            TLEvent event = getParams()[0];
            return TLEventManager.addSingleEvent(event);
        }

        @Override
        public void onPostExecute(Boolean result, Fragment fragment, Activity activity) {
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
            dlg.setMessage(result ? R.string.cal_saved : R.string.cal_error);
            if (result)
                dlg.setTitle(R.string.info);
            dlg.show(EventDetailsFragment.this.getFragmentManager(), "AddToCalendarResult");
        }
    }

    /**
     * Static so that sync and cleanup can be called without a fragment, for example for the whole
     * future itinerary. Each file type (the booking's ott, such as "pdf" or "png") has its own
     * private cache with the prefix "online-ticket-". doInBackground optionally downloads the
     * file, then returns its path inside the app's files directory.
     */
    public static class OnlineTicketTask extends SimpleAsyncTask<Void, Void, File> {

        private TLTrip booking;
        private FileCache cache;
        private boolean needsSync;

        public OnlineTicketTask(TLTrip b, Fragment f, boolean sync) {
            super(f, sync);
            this.booking = b;
            this.needsSync = sync;
            this.cache = getCache(b.ott);
        }

        @Override
        protected File doInBackground() throws Exception {
            if (needsSync)
                sync(booking);

            return new File(new StringBuilder().append(activity.getFilesDir().getAbsolutePath()).append(File.separator).append(cache.getFileNameForAccess(booking.oti)).toString());

        }

        @Override
        protected void onPostExecute(File file, Fragment fragment, Activity activity) {
            // File.length() returns 0 both for an empty file and for a missing one, so either case
            // shows the not-available toast.
            if (file.length() == 0) {
                Toast.makeText(activity, R.string.online_ticket_not_available, Toast.LENGTH_SHORT).show();

            } else {
                Log.i(TAG, "open file " + file.getAbsolutePath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The viewer reads the private file through the FileProvider.
                Uri uri = Uri.parse(com.dalrotia.cmt.FileProvider.CONTENT_URI + file.getName());
                intent.setDataAndType(uri, "application/pdf"); // PDF by default

                // PDF is the default type; only the "png" ticket type switches the MIME type.
                // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets it
                // open the content URI.
                if (booking.ott.equals("png")) {
                    intent.setDataAndType(uri, "image/png");

                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("IR", "error: " + e.getMessage());
                    Toast.makeText(activity, activity.getString(R.string.no_app_installed_to_view, booking.ott), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Downloads the ticket of every future booking that has an identifier, then removes every
         * cached PDF and PNG whose name is not in the kept list. An IOException from one download
         * stops the loop, and the cleanup is then skipped.
         */
        public static void sync() throws IOException {
            List<TLTrip> bookings = TLItinerary.getFutureItinerary().tds;

            List<String> keepNames = new ArrayList<String>();
            for (TLTrip booking : bookings) {
                if (!"".equals(booking.oti)) {
                    sync(booking);
                    keepNames.add(booking.oti);
                }
            }
            getCache("pdf").cleanup(keepNames); // remove old pdfs from cache
            getCache("png").cleanup(keepNames); // remove old pngs from cache
        }

        /**
         * The stream returned by the cache is closed right away; the call is made only to store
         * the file in the cache.
         */
        private static void sync(TLTrip booking) throws IOException {
            String url = URLUtils.getOnlineTicketUrl(booking.oti);
            getCache(booking.ott).load(booking.oti, url, false).close();
        }

        /**
         * Returns a new cache object on each call, configured for files private to the app.
         */
        public static FileCache getCache(String postfix) {
            FileCache cache = new FileCache("online-ticket-", "." + postfix);
            cache.setFileMode(Context.MODE_PRIVATE);
            return cache;
        }

        /**
         * Runs cleanup on both ticket caches with no list of names to keep.
         */
        public static void cleanup() {
            getCache("png").cleanup(null, true);
            getCache("pdf").cleanup(null, true);
        }
    }

    /**
     * Offers 5, 10, 15, 20 or 30 minutes. The tapped position indexes the same array, so the third
     * entry sends 15. The chosen minutes and the event description go into a plain-text share
     * intent through a chooser.
     */
    private void showTooLateDialog() {
        if (isAdded()) {
            final int[] minutes = new int[] { 5, 10, 15, 20, 30 };
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
            for (int minute : minutes) {
                adapter.add(getString(R.string.generic_details_too_late_minutes, minute));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.generic_details_too_late);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.generic_details_too_late));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.generic_details_too_late_text, minutes[which], event.getDescription()));

                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
