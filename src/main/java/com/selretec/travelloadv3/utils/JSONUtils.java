/*
 * Shared key names and status values for reading JSON responses from routing and places lookups.
 * JSONTripEditUtils compares a response's "status" with STATUS_OK before it reads the "result".
 */
package com.selretec.travelloadv3.utils;

/**
 * Some common statics
 */
public class JSONUtils {

	/**
	 * These strings must match the response keys exactly, so only the Java names can be changed
	 * without breaking parsing.
	 */
	public static final String TAG_DISTANCE = "distance";
	public static final String TAG_DURATION = "duration";

	public static final String TAG_TEXT = "text";
	public static final String TAG_VALUE = "value";
	public static final String TAG_POINTS = "points";
	public static final String TAG_ROUTES = "routes";
	public static final String TAG_LEGS = "legs";
	public static final String TAG_POLYLINE = "polyline";
	public static final String TAG_SUMMARY = "summary";
	public static final String TAG_START_LCOATION = "start_location";
	public static final String TAG_END_LOCATION = "end_location";
	public static final String TAG_LAT = "lat";
	public static final String TAG_LNG = "lng";
	public static final String TAG_TRAVEL_MODE = "travel_mode";
	public static final String TAG_HTML = "html_instructions";
	public static final String TAG_STEPS = "steps";
	public static final String TAG_TRANSIT_DETAILS = "transit_details";
	public static final String TAG_LINE = "line";
	public static final String TAG_AGENCIES = "agencies";
	public static final String TAG_NAME = "name";
	public static final String TAG_SHORT_NAME = "short_name";
	public static final String TAG_VEHICLE = "vehicle";
	public static final String TAG_TYPE = "type";
	public static final String TAG_DEPARTURE_STOP = "departure_stop";
	public static final String TAG_ARRIVAL_STOP = "arrival_stop";
	public static final String TAG_ARRIVAL_TIME = "arrival_time";
	public static final String TAG_DEPARTURE_TIME = "departure_time";
	public static final String TAG_TIME_ZONE = "time_zone";
	public static final String TAG_START = "start_address";
	public static final String TAG_END = "end_address";
	public static final String TAG_COPYRIGHTS = "copyrights";
	public static final String TAG_URL = "url";
	public static final String TAG_STATUS = "status";

	/**
	 * Values of the "status" field; in JSONTripEditUtils any value other than STATUS_OK makes the
	 * details be skipped.
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
	public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
	public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
	public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";


}
