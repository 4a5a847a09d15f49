/*
 * Builds the JSON command objects that add hotels, generic events, car rentals, routes, transit
 * legs and flights to a trip, or delete trip components, each tagged with a "cmd" key naming the
 * action and filled from places results, route, transit or flight models. Most times pass through
 * DateUtils without seconds; generic events use their own minute-precision pattern. createTrips
 * can then wrap a single command or an array of commands in an object keyed by trip name. Places
 * detail responses are read only when their status is OK, and their opening hours are flattened to
 * text by getOpeningHours.
 */
package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.activity.DirectionSearchFragment;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.JSONRouteUtils;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.FlightObject;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTransit;
import com.selretec.travelloadv3.model.transit.JSONTransitStep;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates JSON Objects and Arrays for trips/hotels/flights/etc
 */
public class JSONTripEditUtils {

	private static final String TAG = "travelloadV3.JSONTripEditUtils";

	/**
	 * Key names written into the command objects; several methods also write the same keys as
	 * string literals, such as "from_lat" or "dist", so renaming a constant here does not rename
	 * those.
	 */
	private static final String CHECK_IN = "checkin";
	private static final String CHECK_OUT = "checkout";
	private static final String FROM_LAT = "from_lat";
	private static final String FROM_LON = "from_lon";
	private static final String TO_LAT = "to_lat";
	private static final String TO_LON = "to_lon";
	private static final String DEP = "dep";
	private static final String ARR = "arr";
	private static final String WEB = "web";
	private static final String OPEN = "open";
	private static final String LAT = "lat";
	private static final String LON = "lon";
	private static final String LOC = "loc";
	private static final String EMAIL = "email";
	private static final String NAME = "name";
	private static final String PHONE = "phone";
	private static final String TYPE = "type";
	private static final String STOPS = "stops";
	private static final String INDEX = "index";
	private static final String DIST = "dist";
	private static final String METRIC = "metric";
	private static final String MILES = "miles";
	private static final String PROVIDER = "provider";
	private static final String DUR = "dur";
	private static final String LAY = "lay";
	private static final String RATING = "rating";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String POLYLINE = "polyline";
	private static final String FROM_NAME = "from_name";
	private static final String TO_NAME = "to_name";
	private static final String AIRLINE_CODE = "airline_code";
	private static final String AIRLINE_NAME = "airline_name";
	private static final String AIRCRAFT = "aircraft";
	private static final String PICKUP = "pickup";
	private static final String RETURN = "return";
	private static final String FROM_PHONE = "from_phone";
	private static final String TO_PHONE = "to_phone";
	private static final String FROM_OPEN = "from_open";
	private static final String TO_OPEN = "to_open";
	private static final String FLIGHTNUMBER = "flightnumber";
	private static final String RAILNUMBER = "railnumber";
	private static final String DEP_STATION = "dep_station";
	private static final String ARR_STATION = "arr_station";
	private static final String DEP_TERM = "dep_term";
	private static final String ARR_TERM = "arr_term";
	private static final String DEP_TZ = "dep_tz";
	private static final String ARR_TZ = "arr_tz";
	private static final String DEP_PLATFORM = "dep_platform";
	private static final String ARR_PLATFORM = "arr_platform";
	/**
	 * Every command object carries this key; route and transit commands take its value from
	 * DirectionSearchFragment.Mode instead of these constants.
	 */
	private static final String CMD = "cmd";
	private static final String CMD_HOTEL = "add_hotel";
	private static final String CMD_EVENT = "add_event";
	private static final String CMD_CAR_RENTAL = "add_car";
	private static final String CMD_FLIGHT = "add_flight";
	private static final String CMD_DELETE = "delete_component";
	/**
	 * Delete commands fill these two keys from the two halves of a TLEvent cid.
	 */
	private static final String TID = "tid";
	private static final String CID = "cid";


	/**
	 * Wraps the single command in a one-element array and delegates, so the result has the form
	 * {"trip_001": [trip]}.
	 */
	public static JSONObject createTrips(JSONObject trip) throws JSONException {
		JSONArray trips = new JSONArray();
		trips.put(trip);

		return createTrips(trips);
	}

	/**
	 * With no name given, the default trip name is used.
	 */
	public static JSONObject createTrips(JSONArray trip) throws JSONException {
		return createTrips(null, trip);
	}

	/**
	 * A null or empty name falls back to "trip_001"; the array becomes the value of the only key
	 * in the returned object.
	 */
	public static JSONObject createTrips(String tripName, JSONArray trip) throws JSONException {
		if (tripName == null || tripName.length() == 0) {
			tripName = "trip_001";
		}
		JSONObject tripsObject = new JSONObject();
		tripsObject.put(tripName, trip);

		return tripsObject;
	}

	/**
	 * Hotel fields are always written, except rating, which is written only when non-null. details
	 * must contain a "status" key, or getString throws JSONException; phone, website and opening
	 * hours are added only when that status is OK.
	 */
	public static JSONObject getJsonEventHotel(PlacesResult hotel, JSONObject details, Calendar checkin, Calendar checkout) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(CMD, CMD_HOTEL);
		json.put(NAME, hotel.name);
		json.put(PROVIDER, "Google Places");
		if (hotel.rating != null) {
			json.put(RATING, hotel.rating);
		}
		json.put(LOC, hotel.address);
		json.put(CHECK_IN, DateUtils.getJSONDateTimeWithoutSeconds(checkin.getTime()));
		json.put(CHECK_OUT, DateUtils.getJSONDateTimeWithoutSeconds(checkout.getTime()));
		json.put(LAT, hotel.lat);
		json.put(LON, hotel.lon);

		if (JSONUtils.STATUS_OK.equals(details.getString(JSONUtils.TAG_STATUS))) {
			JSONObject result = details.getJSONObject("result");
			if (result.has("international_phone_number")) {
				json.put(PHONE, result.getString("international_phone_number"));
			}
			if (result.has("website")) {
				json.put(WEB, result.getString("website"));
			} else if (result.has("url")) { // fall back to google's place url
				json.put(WEB, result.getString("url"));
			}
			if (result.has("opening_hours")) {
				json.put(OPEN, getOpeningHours(result));
			}
		}


		return json;
	}

	/**
	 * Both dates must be non-null. Unlike the other builders, this one writes coordinates as
	 * strings, and it leaves out an optional text only when it equals the empty string.
	 */
	public static JSONObject getJsonEventGeneric(String event_name, String where_text, Date from, Date to, LatLng from_latlon, String where_text_2, LatLng to_latlon, String event_url, String event_notes, String event_id, String event_source) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(CMD, CMD_EVENT);

		// Minute precision with Locale.US, so the digits and separators do not depend on the
		// device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

		json.put("name", event_name);
		json.put("location", where_text);
		json.put("start", sdf.format(from.getTime()));
		json.put("end", sdf.format(to.getTime()));
		if (from_latlon != null) {
			json.put("lat", String.valueOf(from_latlon.latitude));
			json.put("lon", String.valueOf(from_latlon.longitude));
		}
		if (!"".equals(where_text_2)) {
			json.put("location2", where_text_2);
		}
		if (to_latlon != null) {
			json.put("lat2", String.valueOf(to_latlon.latitude));
			json.put("lon2", String.valueOf(to_latlon.longitude));
		}
		if (!"".equals(event_url)) {
			json.put("url", event_url);
		}
		if (!"".equals(event_notes)) {
			json.put("notes", event_notes);
		}

		return json;
	}

	/**
	 * Joins each opening period into a line such as "Mon 09:00 - 17:30". The closing weekday is
	 * repeated only when it differs from the opening day, so open day 5 "2200" and close day 6
	 * "0200" give "Fri 22:00 - Sat 02:00" in an English locale.
	 */
	public static String getOpeningHours(JSONObject jsonResult) {
		String ret = "";

		// The short weekday array is indexed from Calendar.SUNDAY (1) to SATURDAY (7) and leaves
		// index 0 empty, which is why each day value is shifted by one: 0 maps to index 1.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();

		try {
			JSONObject openingHours = jsonResult.getJSONObject("opening_hours");
			JSONArray periods = openingHours.getJSONArray("periods");
			for (int i = 0; i < periods.length(); i++) {
				// A period that fails, for example one without a "close" object, is skipped, and
				// the remaining periods are still appended.
				try {
					JSONObject period = periods.getJSONObject(i);
					int dayOpen = period.getJSONObject("open").getInt("day");
					int dayClose = period.getJSONObject("close").getInt("day");
					String timeOpen = period.getJSONObject("open").getString("time");
					String timeClose = period.getJSONObject("close").getString("time");
					ret += weekdays[dayOpen + 1] + " ";
					// Times are four-digit strings split after two characters, so "0930" becomes
					// "09:30".
					ret += timeOpen.substring(0, 2) + ":" + timeOpen.substring(2) + " - ";
					if (dayOpen != dayClose) {
						ret += weekdays[dayClose + 1] + " ";
					}
					// The separator is a backslash followed by 'n', which is two characters and
					// not a newline; this is why the trailing separator is cut by exactly 2.
					ret += timeClose.substring(0, 2) + ":" + timeClose.substring(2) + "\\n";
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			if (ret.endsWith("\\n")) {
				ret = ret.substring(0, ret.length() - 2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The first station is the pickup place and an optional second station is the return place;
	 * any further stations are ignored. details_from must be non-null, while details_to may be
	 * null.
	 */
	public static JSONObject getJsonEventCarRental(ArrayList<PlacesResult> stations, JSONObject details_from, JSONObject details_to, Calendar pickup, Calendar dropoff) throws JSONException {
		JSONObject json = new JSONObject();

		// An empty list is rejected with IllegalArgumentException before anything is written.
		if (stations.size() == 0) {
			throw new IllegalArgumentException("At least 1 station required");
		}

		PlacesResult from = stations.get(0);
		json.put(CMD, CMD_CAR_RENTAL);
		json.put(FROM, from.address);
		// The return address defaults to the pickup address so a one-station rental returns where
		// it started; the second station later overwrites it and adds its name and coordinates.
		json.put(TO, from.address);
		json.put(FROM_NAME, from.name);
		json.put(FROM_LAT, from.lat);
		json.put(FROM_LON, from.lon);
		json.put(PICKUP, DateUtils.getJSONDateTimeWithoutSeconds(pickup.getTime()));
		json.put(RETURN, DateUtils.getJSONDateTimeWithoutSeconds(dropoff.getTime()));

		if (JSONUtils.STATUS_OK.equals(details_from.getString(JSONUtils.TAG_STATUS))) {
			JSONObject result = details_from.getJSONObject("result");
			if (result.has("international_phone_number")) {
				json.put(FROM_PHONE, result.getString("international_phone_number"));
			}
			// Written whenever the status is OK, even if the result has no hours, in which case it
			// is the empty string.
			json.put(FROM_OPEN, getOpeningHours(result));
		}

		if (stations.size() > 1) {
			PlacesResult to = stations.get(1);
			json.put(TO, to.address);
			json.put(TO_NAME, to.name);
			json.put(TO_LAT, to.lat);
			json.put(TO_LON, to.lon);
			if (details_to != null && JSONUtils.STATUS_OK.equals(details_to.getString(JSONUtils.TAG_STATUS))) {
				JSONObject result = details_to.getJSONObject("result");
				if (result.has("international_phone_number")) {
					json.put(TO_PHONE, result.getString("international_phone_number"));
				}
				json.put(TO_OPEN, getOpeningHours(result));
			}
		}

		return json;
	}

	public static JSONObject getJsonEventRoute(JSONRoute route, Address from, Address to, Calendar departureTime, boolean adjustTime, DirectionSearchFragment.Mode mode) throws JSONException {
		JSONObject json = new JSONObject();

		json.put(CMD, mode.selretecJSONCmd);

		// When adjustTime is false, departureTime is the start and arrival adds durationValue
		// seconds. When true, it is taken as the wanted arrival and departure is moved back, so a
		// 3600-second route arriving at 08:00 departs at 07:00.
		if (!adjustTime) {
			json.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(departureTime.getTime()));
			json.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(new Date(departureTime.getTimeInMillis() + (route.durationValue * 1000))));
		} else {
			json.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(new Date(departureTime.getTimeInMillis() - (route.durationValue * 1000))));
			json.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(departureTime.getTime()));
		}

		json.put(POLYLINE, JSONRouteUtils.encodePolyLine(route.points));

		// Only WALK and DRIVE add endpoints, distance and index; any other mode yields just cmd,
		// dep, arr and polyline.
		switch (mode) {
			case WALK:
			case DRIVE:
				json.put("from", TLAddress.getStringFromAddress(from));
				json.put("to", TLAddress.getStringFromAddress(to));
				json.put("from_lat", from.getLatitude());
				json.put("from_lon", from.getLongitude());
				json.put("to_lat", to.getLatitude());
				json.put("to_lon", to.getLongitude());
				// distanceValue is divided by 1000, so 12345 becomes "12.3"; the format uses
				// Locale.US, so the decimal separator is always a dot.
				json.put("dist", String.format(Locale.US, "%.1f", route.distanceValue / 1000.0)); // stored in kilometres
				json.put("metric", "km");
				json.put("index", route.index);
				break;
		}

		return json;
	}

	/**
	 * Builds one delete command per event; an event whose put fails is logged and left out, and
	 * the rest are still returned.
	 */
	public static JSONArray getJsonEventsDelete(Set<TLEvent> events) {
		JSONArray json = new JSONArray();

		for (TLEvent fo : events) {
			try {
				JSONObject event = new JSONObject();
				event.put(CMD, CMD_DELETE);
				// cid is expected as "tid/cid", so "12/34" gives tid "12" and cid "34". Only
				// JSONException is caught here, so every cid must contain a slash.
				event.put(TID, fo.cid.split("/")[0]);
				event.put(CID, fo.cid.split("/")[1]);
				json.put(event);

			} catch (JSONException e) {
				Log.e(TAG, "", e);
			}
		}

		return json;
	}

	public static JSONArray getJsonEventsTransit(JSONTransit transit, Address from, Address to, boolean adjustTime, DirectionSearchFragment.Mode mode, boolean skipWalking) throws JSONException {
		JSONArray ret = new JSONArray();

		// The cursor starts at the whole trip's departure, given in epoch seconds; the 1000L keeps
		// the conversion to milliseconds in long arithmetic.
		Date nextStepDeparture = new Date(transit.departureTime.value * 1000L);

		// Holds the start label for the next non-transit step: first the origin address, then the
		// arrival stop of the latest transit step.
		String tmpFrom = TLAddress.getStringFromAddress(from);
		for (int i = 0; i < transit.steps.size(); i++) {
			JSONStep step = transit.steps.get(i);
			JSONObject json = new JSONObject();
			if (step instanceof JSONTransitStep) {
				JSONTransitStep transitStep = (JSONTransitStep) step;

				json.put(CMD, DirectionSearchFragment.Mode.TRANSIT.selretecJSONCmd);
				// Transit steps use their own scheduled times, and their arrival becomes the
				// cursor from which the following non-transit steps are timed.
				json.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(new Date(transitStep.departureTime.value * 1000L)));
				nextStepDeparture = new Date(transitStep.arrivalTime.value * 1000L);
				json.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(nextStepDeparture));

				json.put(DEP_STATION, ((JSONTransitStep) step).departure);
				json.put(ARR_STATION, ((JSONTransitStep) step).arrival);
				tmpFrom = ((JSONTransitStep) step).arrival;

				json.put("from_lat", step.departureLocation.latitude);
				json.put("from_lon", step.departureLocation.longitude);
				json.put("to_lat", step.arrivalLocation.latitude);
				json.put("to_lon", step.arrivalLocation.longitude);

				// Platforms are always written as "-".
				json.put(DEP_PLATFORM, "-");
				json.put(ARR_PLATFORM, "-");

				json.put(RAILNUMBER, ((JSONTransitStep) step).vehicle.getName());
				json.put(PROVIDER, ((JSONTransitStep) step).vehicle.agency_name);

				String mti_rail_type = ((JSONTransitStep) step).vehicle.getMtiType();
				if (mti_rail_type != null) {
					json.put(TYPE, mti_rail_type);
				}

				ret.put(json);
			} else {
				// Only walking and driving steps get a cmd; a step of any other mode is written
				// without one.
				if (step.mode == JSONStep.TravelMode.WALKING) {
					json.put(CMD, DirectionSearchFragment.Mode.WALK.selretecJSONCmd);
				} else if (step.mode == JSONStep.TravelMode.DRIVING) {
					json.put(CMD, DirectionSearchFragment.Mode.DRIVE.selretecJSONCmd);
				}
				json.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(nextStepDeparture));
				// The cursor advances by the step duration, so a 300-second walk after a transit
				// arrival at 08:10 runs from 08:10 to 08:15.
				nextStepDeparture = new Date(nextStepDeparture.getTime() + (step.duration.value * 1000L));
				json.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(nextStepDeparture));

				// The start label is not updated after non-transit steps, so two such steps in a
				// row share the same "from".
				json.put(FROM, tmpFrom);
				json.put(TO, step.summary);
				json.put("from_lat", step.departureLocation.latitude);
				json.put("from_lon", step.departureLocation.longitude);
				json.put("to_lat", step.arrivalLocation.latitude);
				json.put("to_lon", step.arrivalLocation.longitude);
				json.put(DIST, String.format(Locale.US, "%.1f", step.distance.value / 1000.0));
				json.put(METRIC, step.distance.getDistanceMetric());

				// Walking steps are skipped only after the cursor has advanced, so later steps
				// still start at the correct time.
				if (step.mode == JSONStep.TravelMode.WALKING && skipWalking) {
					continue;
				}

				ret.put(json);
			}
		}

		return ret;
	}

	public static JSONArray getJsonEventsFlightConnection(FlightConnection selectedFlight, Context context) throws JSONException {
		JSONArray trip = new JSONArray();
		for (FlightLeg fl : selectedFlight.legs) {
			JSONObject flight = new JSONObject();
			flight.put(CMD, CMD_FLIGHT);
			flight.put(FROM, fl.departureAirportIata);
			flight.put(TO, fl.arrivalAirportIata);
			// The airline code is the first two characters and the number keeps only digits, so
			// "LH1234" gives "LH" and "1234"; every flight number must therefore have at least two
			// characters.
			flight.put(AIRLINE_CODE, fl.flightNumber.substring(0, 2));
			flight.put(AIRLINE_NAME, fl.airline);
			flight.put(FLIGHTNUMBER, fl.flightNumber.replaceAll("\\D", ""));
			flight.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(fl.getDepartureDate()));
			flight.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(fl.getArrivalDate()));
			flight.put(DEP_TERM, fl.departureTerminal);
			flight.put(ARR_TERM, fl.arrivalTerminal);
			flight.put(DUR, fl.duration);
			flight.put(STOPS, fl.stops);
			flight.put(MILES, fl.miles);
			flight.put(LAY, fl.lay);
			flight.put(AIRCRAFT, fl.aircraftCode);
			trip.put(flight);
		}

		return trip;
	}

	/**
	 * Unlike the connection variant, the airline code is taken as stored rather than cut from the
	 * flight number, and the departure and arrival time zones are added.
	 */
	public static JSONArray getJsonEventsFlightObjects(ArrayList<FlightObject> flights, Context context) throws JSONException {
		JSONArray trip = new JSONArray();
		for (FlightObject flight : flights) {
			JSONObject json = new JSONObject();
			json.put(CMD, CMD_FLIGHT);
			json.put(FROM, flight.departureAirportCode);
			json.put(TO, flight.arrivalAirportCode);
			json.put(AIRLINE_CODE, flight.airlineCode);
			json.put(AIRLINE_NAME, flight.airlineName);
			json.put(FLIGHTNUMBER, flight.flightNumber.replaceAll("\\D", ""));
			json.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(flight.departureDate));
			json.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(flight.arrivalDate));
			json.put(DEP_TERM, flight.departureTerminal);
			json.put(ARR_TERM, flight.arrivalTerminal);
			json.put(DEP_TZ, flight.departureTimeZone);
			json.put(ARR_TZ, flight.arrivalTimeZone);
			json.put(AIRCRAFT, flight.aircraftType);
			json.put(DUR, flight.duration);
			json.put(STOPS, flight.stops);
			json.put(MILES, flight.miles);
			json.put(LAY, flight.lay);
			trip.put(json);
		}

		return trip;
	}
}
