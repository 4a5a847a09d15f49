/*
 * Turns Directions API responses into JSONRoute lists and converts route geometry. getRoute
 * fetches a URL, such as one built by getUrl, and passes the text to parseJSON. parseJSON reads
 * the first leg of each route and decodes every step's polyline into Location points, with
 * optional thinning. When thinning is on, it re-encodes the kept points with encodePolyLine so the
 * stored strings match them. decodePoints and encodePolyLine apply the same 1e5-scaled, delta,
 * five-bit-chunk scheme in opposite directions, and convert adapts Location lists to map LatLng
 * values.
 */
package com.selretec.travelloadv3.map;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.activity.DirectionSearchFragment;
import com.selretec.travelloadv3.model.transit.JSONTransitParser;
import com.selretec.travelloadv3.utils.Config;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONRouteUtils {
    private static final String TAG = "TL.RouteJSONUtils";


	/**
	 * Downloads the Google Maps API JSON response from the given url and
	 * returns it as a {@link JSONRoute} object list
	 * 
	 * @param stringUrl
	 *            Google Maps API url string
	 * @param minDistance
     * @return route list
	 * @throws IOException
	 */
	@SuppressWarnings("serial")
    public static List<JSONRoute> getRoute(String stringUrl, double minDistance) throws IOException {

		List<JSONRoute> route = new ArrayList<JSONRoute>();
		// Network errors from doHttpGet surface as IOException; parse problems do not, since
		// parseJSON logs them and returns what it managed to parse.
		String jsonOutput = HttpUtils.doHttpGet(stringUrl);
		return parseJSON(jsonOutput, minDistance);
	}

    /**
     * Returns an empty list when status is not OK. On a malformed response it returns the routes
     * completed before the failure, since one catch covers the whole loop. Only legs[0] of each
     * route is read, so a multi-leg route keeps just its first leg's addresses, steps, distance
     * and duration.
     */
    public static ArrayList<JSONRoute> parseJSON(String jsonOutput, double minDistance) {
        ArrayList<JSONRoute> routes = new ArrayList<JSONRoute>();
        try {
            JSONObject jsonObject = new JSONObject(jsonOutput);
            // A missing status key throws here and is caught below, giving an empty list like any
            // non-OK status.
            if (!jsonObject.getString("status").equals("OK")) {
                Log.w(TAG, "Could not get any route! STATUS:" + jsonObject.getString("status"));
                return routes;
            }
            JSONArray routesJSONArray = jsonObject.getJSONArray("routes");
            for (int i = 0; i < routesJSONArray.length(); i++) {
                JSONObject routeJSON = routesJSONArray.getJSONObject(i);
                JSONArray legsJSONArray = routeJSON.getJSONArray("legs");
                JSONObject legsJSON = legsJSONArray.getJSONObject(0);
                JSONObject distanceJSON = legsJSON.getJSONObject("distance");
                JSONObject durationJSON = legsJSON.getJSONObject("duration");
                JSONArray stepsJSONArray = legsJSON.getJSONArray("steps");

                JSONRoute route = new JSONRoute();
                route.copyrights = routeJSON.getString("copyrights");
                route.index = i;
                route.flow = JSONRoute.NO_TRAFFIC_FLOW;
                if (routeJSON.has("summary")) {
                    route.name = routeJSON.getString("summary");
                }

                if (legsJSON.has("start_address")) {
                    route.startAddress = legsJSON.getString("start_address");
                }
                if (legsJSON.has("end_address")) {
                    route.endAddress = legsJSON.getString("end_address");
                }
                if (legsJSON.has("departure_time")) {
                    route.departureTime = legsJSON.getJSONObject("departure_time").getString("text");
                }
                if (legsJSON.has("arrival_time")) {
                    route.arrivaleTime = legsJSON.getJSONObject("arrival_time").getString("text");
                }

                // Fresh lists replace the defaults so points and encodedRoute collect exactly this
                // route's steps.
                route.points = new ArrayList<Location>();
                route.encodedRoute = new ArrayList<String>();

                for (int step = 0, n = stepsJSONArray.length(); step < n; step++) {
                    JSONObject steps = stepsJSONArray.getJSONObject(step);
                    JSONObject points = steps.getJSONObject("polyline");
                    ArrayList<Location> stepPoints = decodePoints(points.getString("points"), minDistance);
                    route.points.addAll(stepPoints);
                    // With thinning on, the API string would still hold the dropped points, so the
                    // kept points are re-encoded to keep encodedRoute and points in step; with
                    // thinning off, the API string is stored unchanged.
                    if (minDistance > 0) {
                        route.encodedRoute.add(encodePolyLine(stepPoints));
                    } else {
                        route.encodedRoute.add(points.getString("points"));
                    }
                }
                // text is the display form and value the number; getInt throws if value is
                // missing, which ends parsing of this and later routes.
                route.distance = distanceJSON.getString("text");
                route.distanceValue = distanceJSON.getInt("value");
                route.duration = durationJSON.getString("text");
                route.durationValue = durationJSON.getInt("value");

                // Runs after geometry and totals are set, handing the route and its first leg to
                // the transit parser.
                JSONTransitParser.parseSteps(route, legsJSON);

                routes.add(route);
            }
        } catch (Exception e) {
            Log.e(TAG, "parse JSON!", e);
        }
        return routes;
    }

    /**
     * Returns the directions api url for the given points without departure or arrival time.
     *
     * @param from
     * @param to
     * @return url string
     */
    public static String getUrl(LatLng from, LatLng to, DirectionSearchFragment.Mode mode) {
        // Passes null for both times, so TRANSIT mode here makes the full getUrl throw
        // IllegalStateException.
        return getUrl(from.latitude, from.longitude, to.latitude, to.longitude, null, null, mode);
    }

    /**
     * Builds the directions maps api search url.
     *
     * @param from
     * @param to
     * @return url string
     */
    public static String getUrl(double f_lat, double f_lon, double t_lat, double t_lon, Date from, Date to, DirectionSearchFragment.Mode mode) {
        // Appends origin and destination as latitude,longitude pairs using Double.toString, for
        // example origin=48.1,11.5, after the configured server base URL.
        StringBuffer urlString = new StringBuffer().append(Config.getServerUrl() + "maps/api/directions/json?").append("origin=").append(Double.toString(f_lat)).append(",")
                .append(Double.toString(f_lon)).append("&destination=").append(Double.toString(t_lat)).append(",")
                .append(Double.toString(t_lon));

		// use default mode, if not defined
		if (mode == null) {
			// A null mode falls back to DRIVE in the URL; since null is not TRANSIT, no time
			// parameter is added.
			urlString.append("&mode="+DirectionSearchFragment.Mode.DRIVE.googleUrlMode);
		} else {
			urlString.append("&mode="+mode.googleUrlMode);
		}
        // Transit requires a time. Departure wins when both dates are given, and the value is
        // whole seconds since the epoch, so a Date of 12,345 ms becomes 12.
        if (mode == DirectionSearchFragment.Mode.TRANSIT) {
            if (from == null && to == null) {
                throw new IllegalStateException(
                        "For Transit Directions: One of departure_time or arrival_time must be specified when requesting directions.");
            } else if (from != null) {
                urlString.append("&departure_time=" + (from.getTime() / 1000));
            } else if (to != null) {
                urlString.append("&arrival_time=" + (to.getTime() / 1000));
            }
        }
        // Language comes from the device locale; alternatives=true asks for several routes, which
        // parseJSON indexes in order.
        urlString.append("&language=" + Locale.getDefault().getLanguage()).append("&sensor=true").append("&alternatives=true");
        return urlString.toString();
    }

    /**
     * Decode Points from String
     *
     * @param encoded_points
     * @param minDistance
     * @return the decoded points; with a positive 'minDistance', points lying within
     * 'minDistance' meters of the last but one kept point are skipped.
     */
    public static ArrayList<Location> decodePoints(String encoded_points,
                                          double minDistance) {

        // index walks the string, while lat and lng hold running sums, because each encoded pair
        // is a delta from the previous point, starting from zero.
        int index = 0, len = encoded_points.length();
        int lat = 0, lng = 0;
        ArrayList<Location> out = new ArrayList<Location>();
        try {
            while (index < len) {
                // Decode Latitude
                int shift = 0, result = 0;
                while (true) {
                    // Each character minus 63 carries five value bits and a continuation flag in
                    // 0x20, with chunks stacked least significant first. Example: 'g' is 103,
                    // giving 40, so bits 8 with continuation; then '@' gives 1 shifted by 5, for a
                    // total of 40.
                    int b = encoded_points.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                    if (b < 0x20) {
                        break;
                    }
                }
                // The low bit marks a negative value in zigzag form: result 2 gives +1, and result
                // 1 gives ~0 = -1.
                lat += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));

                // Decode Longitude
                shift = 0;
                result = 0;
                while (true) {
                    int b = encoded_points.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                    if (b < 0x20) {
                        break;
                    }
                }
                lng += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));

                Location geo = new Location("");
                // The accumulated integers are degrees times 1e5, so 4812345 becomes 48.12345.
                geo.setLatitude(((double) lat / 1e5));
                geo.setLongitude(((double) lng / 1e5));

                // Line points
                if (minDistance > 0 && out.size() >= 2) {
                    float dis = geo.distanceTo(out.get(out.size() - 2));
                    if (dis <= minDistance) {
                        continue;
                    }
                }
                out.add(geo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    private static float distance(LatLng current, LatLng last) {
        if (last == null) {
            return 0;
        }
        Location cL = new Location("");
        cL.setLatitude(current.latitude);
        cL.setLongitude(current.longitude);
        Location lL = new Location("");
        lL.setLatitude(last.latitude);
        lL.setLongitude(last.longitude);
        return lL.distanceTo(cL);
    }

    /**
     * Encode Points to string
     *
     * @param points
     */
    public static String encodePolyLine(List<Location> points) {
        // Inverse of decodePoints: each point becomes the rounded 1e5 delta of latitude, then
        // longitude, from the previous point, with the first point measured from 0,0. Example:
        // latitude 0.00001 rounds to 1, delta 1, zigzag 2, encoded as 'A' (2 + 63).
        StringBuilder encodedPoints = new StringBuilder();

        int plat = 0;
        int plng = 0;

        for (int i = 0; i < points.size(); i++) {
            Location geoPoint = points.get(i);
            int late5 = floor1e5(geoPoint.getLatitude());
            int lnge5 = floor1e5(geoPoint.getLongitude());
            int dlat = late5 - plat;
            int dlng = lnge5 - plng;

            plat = late5;
            plng = lnge5;

            encodedPoints.append(encodeSignedNumber(dlat)).append(
                    encodeSignedNumber(dlng));
        }
        // Backslashes in the encoded text are already doubled by encodeNumber.
        return encodedPoints.toString();
    }

    /**
     * Rounds to the nearest integer, so 0.000019 gives 2 rather than 1.
     */
    private static int floor1e5(double coordinate) {
        return (int) Math.round(coordinate * 1e5);
    }

    private static String encodeSignedNumber(int num) {
        // Zigzag form: shifting left frees the low bit for the sign, and inverting negatives sets
        // it, so -1 becomes ~(-2) = 1 and +1 becomes 2, matching decodePoints.
        int sgn_num = num << 1;
        if (num < 0) {
            sgn_num = ~(sgn_num);
        }
        return (encodeNumber(sgn_num));
    }

    private static String encodeNumber(int num) {
        StringBuffer encodeString = new StringBuffer();
        // Emits five-bit chunks low first, each flagged with 0x20 and offset by 63, while more
        // than five bits remain; 40 gives 'g' then '@'.
        while (num >= 0x20) {
            int nextValue = (0x20 | (num & 0x1f)) + 63;
            if (nextValue == 92) {
                encodeString.append((char) (nextValue));
            }
            encodeString.append((char) (nextValue));
            num >>= 5;
        }
        num += 63;
        if (num == 92) {
            encodeString.append((char) (num));
        }
        encodeString.append((char) (num));
        return encodeString.toString();
    }

    /**
     * Converts list of Location's to List of {@link LatLng}
     * @param list list of Locations
     * @return converted list
     */
    public static List<com.google.android.gms.maps.model.LatLng> convert(List<Location> list) {
        // A null input yields an empty list rather than null, so callers can iterate the result
        // directly.
        List<LatLng> result = new ArrayList<LatLng>();
        if (list != null) {
            for (Location geoPoint : list) {
                result.add(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
            }
            return result;
        } else {
            return result;
        }
    }

}
