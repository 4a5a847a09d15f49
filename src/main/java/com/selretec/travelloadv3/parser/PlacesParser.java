/*
 * Fetches a JSON places response with HttpUtils.doHttpGet from the URL given at construction. When
 * the status is OK, each entry in results becomes a PlacesResult holding name, optional rating,
 * reference, vicinity, types, coordinates and the first photo's reference. Any other status is
 * logged and yields an empty list. A next_page_token, when present, is kept in the parser and read
 * through getNextPageToken after parsePlaces returns.
 */
package com.selretec.travelloadv3.parser;

import android.util.Log;

import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesParser {

	/**
	 * This class parses the JSON places feed
	 */

	// Constants
	private static final String TAG = "travelloadV3.PlacesParser";

	// Status strings
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
	public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
	public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
	public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";

	private String url;
	/**
	 * Stays null until an OK response carries next_page_token, and a later response without one
	 * does not clear it.
	 */
	private String nextPageToken;

	public PlacesParser(String aFeedUrl) {
		url = aFeedUrl;
	}

	public ArrayList<PlacesResult> parsePlaces() throws IOException,
			JSONException {

		ArrayList<PlacesResult> placesList = new ArrayList<PlacesResult>();
		String jsonString = HttpUtils.doHttpGet(url);
		Log.i(TAG, "json: " + jsonString);

		JSONObject jsonObject = new JSONObject(jsonString);
		String status = jsonObject.getString("status");
		// The status is compared ignoring case.
		if (status.equalsIgnoreCase(STATUS_OK)) {
			// get the results array
			JSONArray resultsArray = jsonObject.getJSONArray("results");
			for (int i = 0; i < resultsArray.length(); i++) {
				JSONObject result = resultsArray.getJSONObject(i);
				JSONObject geometry = result.getJSONObject("geometry");
				JSONObject location = geometry.getJSONObject("location");
				JSONArray place_types = result.getJSONArray("types");

				PlacesResult placeResult = new PlacesResult();
				placeResult.name = result.getString("name");
				// Only rating and photos are optional. A result lacking name, reference, vicinity,
				// types or geometry.location makes getString or getJSONObject throw JSONException,
				// which aborts the whole call.
				if (result.has("rating")) {
					placeResult.rating = result.getString("rating");
				}
				placeResult.reference = result.getString("reference");
				placeResult.address = result.getString("vicinity");

				for (int j = 0; j < place_types.length(); j++)
					placeResult.types.add(place_types.get(j).toString());

				placeResult.lat = location.getDouble("lat");
				placeResult.lon = location.getDouble("lng");

				if (result.has("photos")) {
					JSONArray photos = result.getJSONArray("photos");
					if (photos.length() > 0)
						placeResult.imageReference = photos.getJSONObject(0)
								.getString("photo_reference");
				}

				placesList.add(placeResult);
			}
			Log.v(TAG, "#places: " + placesList.size());

			if (jsonObject.has("next_page_token"))
				nextPageToken = jsonObject.getString("next_page_token");

		} else {
			// error while parsing places
			Log.w(TAG,
					"Error while parsing places: "
							+ jsonObject.getString("status"));
		}

		return placesList;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}

}
