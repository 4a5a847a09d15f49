/*
 * Downloads a directions JSON response over HTTP and turns it into a list of JSONTransit objects,
 * one for each leg of each route. getTransit fetches the text and passes it to parseJSON.
 * parseJSON walks routes and legs, fills each leg using small helpers for times, distances,
 * durations and locations, then calls parseSteps to append its steps. The caller's Calendar is
 * shared state: legs with no times move it forward, and it is reset to its starting time at the
 * start of each route.
 */
package com.selretec.travelloadv3.model.transit;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.map.JSONDirection;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSONTransitParser parses transit routes from a directions JSON response.
 *
 */
public class JSONTransitParser {

    private static final String TAG = "TL." + JSONTransitParser.class.getSimpleName();

    /**
     * An IOException from the HTTP call reaches the caller. Parse errors do not; they only shorten
     * the returned list, possibly to empty.
     */
    public static ArrayList<JSONTransit> getTransit(String stringUrl,
                                                    double speed, Calendar cal) throws IOException {

        String jsonOutput = HttpUtils.doHttpGet(stringUrl);
        return parseJSON(jsonOutput, speed, cal);
    }

    /**
     * Returns an empty list when status is not "OK" or the text is not valid JSON. On a
     * JSONException midway, legs already added stay in the list and the leg being built is
     * dropped.
     */
    private static ArrayList<JSONTransit> parseJSON(String data,
                                                    double defaultSpeed, Calendar cal) {
        JSONTime time;
        JSONDistance distance;
        JSONDuration duration;
        int i, j;
        JSONObject jObject;
        JSONObject jLeg;
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONTransit transit;
        ArrayList<JSONTransit> transitList = new ArrayList<JSONTransit>();

        try {

            jObject = new JSONObject(data);

            String status = jObject.getString("status");
            if (status.equals("OK")) {

                jRoutes = jObject.getJSONArray("routes");
                // Saved so that every route measures its fallback times from the same starting
                // point.
                long routeStart = cal.getTimeInMillis();

                for (j = 0; j < jRoutes.length(); j++) {
                    // Resets the shared calendar before each route, undoing the shifts made by the
                    // previous route's legs.
                    cal.setTimeInMillis(routeStart);
                    JSONObject jRoute = jRoutes.getJSONObject(j);
                    jLegs = jRoute.getJSONArray("legs");

                    for (i = 0; i < jLegs.length(); i++) {

                        jLeg = jLegs.getJSONObject(i);

                        transit = new JSONTransit();
                        transit.numberOfTransits = 0;
                        transit.copyrights = jRoute.getString("copyrights");

                        // Distance
                        distance = parseDistance(jLeg.getJSONObject("distance"));
                        transit.distance = distance;

                        // Duration
                        duration = parseDuration(jLeg.getJSONObject("duration"));
                        transit.duration = duration;

                        // Departure Time
                        if (jLeg.has("departure_time")) {
                            time = parsTime(jLeg.getJSONObject("departure_time"));
                        } else {
                            // With no departure_time, the leg departs at the calendar's current
                            // time. If an earlier leg of this route had no arrival_time, that time
                            // is the arrival computed for that leg.
                            time = new JSONTime(cal);
                        }
                        transit.departureTime = time;

                        // Arrival Time
                        if (jLeg.has("arrival_time")) {
                            time = parsTime(jLeg.getJSONObject("arrival_time"));
                        } else {
                            // This changes the caller's calendar, so the shift adds up across
                            // the legs of a route; each route starts again from the original
                            // time. For example, two legs of 600 s each move it by 1200 s, and the
                            // next leg with no departure time starts from there.
                            cal.add(Calendar.SECOND, (int) transit.duration.value);
                            time = new JSONTime(cal);
                        }
                        transit.arrivalTime = time;

                        // Start Address
                        transit.departure = filterAddress(jLeg.getString("start_address"));
                        // End address
                        transit.arrival = filterAddress(jLeg.getString("end_address"));

                        transit.startAddress = jLeg.getString("start_address");
                        transit.endAddress = jLeg.getString("end_address");

                        // DepartureLocation
                        LatLng startLocation = parseLocation(jLeg.getJSONObject("start_location"));
                        transit.departureLocation = startLocation;

                        // Destination/Arrival Location
                        LatLng endlocation = parseLocation(jLeg.getJSONObject("end_location"));
                        transit.arrivalLocation = endlocation;

                        // Appends this leg's steps to its list and raises its numberOfTransits for
                        // each transit step.
                        parseSteps(transit, jLeg);

                        transitList.add(transit);

                    }
                }
            } else {
                Log.w(TAG, "Could not get any route! STATUS:" + jObject.getString("status"));
            }

        } catch (JSONException e) {
            // Logged and swallowed, so the caller only sees a shorter list.
            Log.e(TAG, "parse JSON!", e);
        }
        return transitList;

    }

    /**
     * Appends each step of a leg to the direction's list in JSON order, choosing the step type
     * from travel_mode. Transit steps become JSONTransitStep with stop names, times and vehicle.
     * Walking and driving steps become plain JSONStep with the matching mode. Other modes are
     * logged and skipped. A JSONException on any step ends the loop, and steps added before it
     * stay in the list.
     */
    public static void parseSteps(JSONDirection direction, JSONObject jLeg) throws JSONException {
        JSONArray jSteps = jLeg.getJSONArray("steps");

        for (int k = 0; k < jSteps.length(); k++) {
            JSONObject jStep = jSteps.getJSONObject(k);

            String mode = jStep.getString("travel_mode");
            JSONStep step = null;

            // The comparison ignores case, so "transit" and "Transit" both match.
            if (mode.equalsIgnoreCase(JSONStep.TravelMode.TRANSIT.googleType)) {
                JSONTransitStep stepTransit = new JSONTransitStep();

                JSONObject jTransit = jStep.getJSONObject("transit_details");

                // Departure
                stepTransit.departure = jTransit.getJSONObject("departure_stop").getString("name");

                // Arrival
                stepTransit.arrival = jTransit.getJSONObject("arrival_stop").getString("name");

                // Departure time
                stepTransit.departureTime = parsTime(jTransit.getJSONObject("departure_time"));

                // Arrival time
                stepTransit.arrivalTime = parsTime(jTransit.getJSONObject("arrival_time"));

                // Vehicle
                stepTransit.vehicle = parseVehicel(jTransit.getJSONObject("line"));

                step = stepTransit;

                // Only JSONTransit keeps a counter; other JSONDirection types just receive the
                // step.
                if (direction instanceof JSONTransit) {
                    ((JSONTransit) direction).numberOfTransits++;
                }
            } else if (mode.equalsIgnoreCase(JSONStep.TravelMode.WALKING.googleType)) {
                step = new JSONStep();
            } else if (mode.equalsIgnoreCase(JSONStep.TravelMode.DRIVING.googleType)) {
                step = new JSONStep();
                step.mode = JSONStep.TravelMode.DRIVING;
            } else {
                step = null;
                Log.w(TAG, "Unsupported travel mode: " + jStep.getString("travel_mode"));
            }

            if (step != null) {
                // Distance
                step.distance = parseDistance(jStep.getJSONObject("distance"));
                // Duration
                step.duration = parseDuration(jStep.getJSONObject("duration"));
                // End location
                LatLng location = parseLocation(jStep.getJSONObject("end_location"));
                step.arrivalLocation = location;
                // Start Location
                location = parseLocation(jStep.getJSONObject("start_location"));
                step.departureLocation = location;
                // Summary
                step.summary = filterAddress(jStep.getString("html_instructions"));
                // Polyline
                step.polyline = jStep.getJSONObject("polyline").getString("points");
                // The unfiltered HTML is kept next to the filtered summary.
                step.htmlInstructions = jStep.getString("html_instructions");
                // Adding to the direction's steps
                direction.getSteps().add(step);
            }

        }
    }

    /**
     * Parsing JSON Time
     *
     * @param jObject
     * @return JSONTime
     * @throws JSONException
     */
    private static JSONTime parsTime(JSONObject jObject) throws JSONException {
        // All three keys are required. A missing one throws JSONException, which ends the whole
        // parse in parseJSON.
        JSONTime t = new JSONTime();
        t.text = jObject.getString("text");
        t.timeZone = jObject.getString("time_zone");
        t.value = jObject.getLong("value");
        return t;
    }

    /**
     * Parsing JSON Distance
     *
     * @param jObject
     * @return JSONDistance
     * @throws JSONException
     */
    private static JSONDistance parseDistance(JSONObject jObject)
            throws JSONException {
        JSONDistance d = new JSONDistance();
        d.text = jObject.getString("text");
        d.value = jObject.getLong("value");
        return d;
    }

    /**
     * Parsing JSON Duration
     *
     * @param jObject
     * @return JSONDuration
     * @throws JSONException
     */
    private static JSONDuration parseDuration(JSONObject jObject)
            throws JSONException {
        JSONDuration d = new JSONDuration();
        d.text = jObject.getString("text");
        d.value = jObject.getLong("value");
        return d;
    }

    /**
     * Parsing LatLng
     *
     * @param jObject
     * @return LatLng
     * @throws JSONException
     */
    private static LatLng parseLocation(JSONObject jObject)
            throws JSONException {
        // Both "lat" and "lng" must be numbers or numeric strings, or getDouble throws
        // JSONException.
        return new LatLng(jObject.getDouble("lat"), jObject.getDouble("lng"));
    }

    /**
     * Parsing vehicle
     *
     * @param jObject
     * @return JSONVehicle
     * @throws JSONException
     */
    private static JSONVehicle parseVehicel(JSONObject jObject)
            throws JSONException {

        JSONVehicle v = new JSONVehicle();
        JSONObject jVeh = jObject.getJSONObject("vehicle");
        JSONArray jAgn = jObject.getJSONArray("agencies");
        // optString yields "" when short_name is absent; the check below then uses the vehicle
        // name instead.
        v.shortName = jObject.optString("short_name");
        v.name = jVeh.getString("name");
        if (jVeh.has("type")) {
            v.type = jVeh.getString("type");
        } else {
            // A vehicle with no type gets the name of the RAIL constant.
            v.type = JSONVehicle.VehicleType.RAIL.name();
        }
        if (v.shortName.length() == 0) {
            v.shortName = v.name;
        }
        // Only the first agency is read, and an empty agencies array throws JSONException. The url
        // is optional and becomes "" when absent.
        v.agency_name = jAgn.getJSONObject(0).getString("name");
        v.agency_url = jAgn.getJSONObject(0).optString("url");

        return v;
    }

    /**
     * Removes every occurrence of the two prefixes, not only a leading one, and trims after each.
     * For example, "Walk to  Main St " trims to "Walk to  Main St", loses the prefix to give "
     * Main St", and trims to "Main St".
     */
    private static String filterAddress(String stringToFilter) {
        String correctString = stringToFilter.replace("Laufen bis ", "");
        correctString = correctString.trim();
        correctString = correctString.replace("Walk to ", "");
        correctString = correctString.trim();
        return correctString;
    }

}
