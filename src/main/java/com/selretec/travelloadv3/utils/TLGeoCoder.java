/*
 * Looks up coordinates for a place name and stores them as a start or end location of an event.
 * getFromLocationName rejects a null name and hands the query to GeocoderHelperTask; being static
 * and synchronized, only one lookup runs at a time across all callers. performAsyncGeoCode runs
 * that lookup off the calling thread in a GeoCodeTask, which saves the first match through the
 * application database.
 */
package com.selretec.travelloadv3.utils;

import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLLocation;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class TLGeoCoder {

	private static final String TAG = "travelloadV3.TLGeoCoder";

	/**
	 * Looks up addresses matching the given location name.
	 * 
	 * @param maxResults
	 *            maximum number of results to return
	 */
	public static synchronized List<Address> getFromLocationName(String locationName, int maxResults)
			throws IOException, JSONException {

		if (locationName == null) {
			throw new IllegalArgumentException("locationName must not be null");
		}

		return GeocoderHelperTask.getFromLocationName(locationName, maxResults);
	}

	public static void performAsyncGeoCode(String name, TLEvent event, boolean isStartLocation) {
		Log.v(TAG, "performAsyncGeoCode: " + name);
		new GeoCodeTask(name, event, isStartLocation).execute();
	}

	private static class GeoCodeTask extends AsyncTask<Void, Void, Void> {

		private final String name;
		private final TLEvent event;
		private final boolean isStartLocation;

		public GeoCodeTask(String name, TLEvent event, boolean isStartLocation) {
			this.event = event;
			this.name = name;
			this.isStartLocation = isStartLocation;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Only the first match is requested, so at most one address is used.
				List<Address> list = new TLGeoCoder().getFromLocationName(name, 1);
				double lat = 0, lon = 0;
				// With no match, lat and lon stay 0, and a location at 0,0 is still saved.
				if (list.size() > 0) {
					Address adr = list.get(0);
					lat = adr.getLatitude();
					lon = adr.getLongitude();
				}
				TLLocation newLocation = new TLLocation();
				newLocation.lat = lat;
				newLocation.lon = lon;
				// The suffix keeps an event's two locations apart, e.g. cid "42" gives "42@A" for
				// the start and "42@B" otherwise.
				if (isStartLocation) {
					newLocation.cid = event.cid + "@A";
				} else {
					newLocation.cid = event.cid + "@B";
				}
				Log.v(TAG, newLocation.toString());
				TLApplication.getDB().saveLocation(newLocation);

			} catch (Exception e) {
				// Lookup and database failures are only logged, so nothing is saved and no caller
				// hears of it.
				Log.e(TAG, "GeoCodeTask", e);
			}
			return null;
		}
	}
}
