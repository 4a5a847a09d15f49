/*
 * Draws the line for one itinerary event on a Google map. The background step looks up the event's
 * departure and arrival coordinates in the app database. It then builds either a curved path for
 * flights or a straight two-point path. The UI step either hands the path and the event's markers
 * to MapHelper or adds a plain polyline and registers it with MapHelper as the main map line.
 */
package com.selretec.travelloadv3.map;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Draws event polyline
 */
public class LineTask extends SimpleAsyncTask<Void, Void, ArrayList<LatLng>> {
	private final GoogleMap map;
	private final TLEvent event;
	private final MapHelper mapHelper;
	private HashMap<String, LatLng> eventLocations;
	private final boolean withMarkers;

	public LineTask(final Fragment f, final GoogleMap map, MapHelper mapHelper, TLEvent event, boolean withMarkers) {
		super(f, false);
		this.map = map;
		this.mapHelper = mapHelper;
		this.event = event;
		this.withMarkers = withMarkers;
	}

	@Override
	protected ArrayList<LatLng> doInBackground() throws Exception {
		// Starts empty, so any exception below yields an empty path instead of failing the task.
		ArrayList<LatLng> result = new ArrayList<LatLng>();
		try {
			eventLocations = TLApplication.getDB().getLocation(event);
			LatLng dep = eventLocations.get("dep");
			LatLng arr = eventLocations.get("arr");
			// Matched case-insensitively, so "flight" also gets the curved path.
			if (event.ctp.equalsIgnoreCase("FLIGHT")) {
				result = MapHelper.bezier(dep, arr, -0.3F);
			} else {
				result.add(dep);
				result.add(arr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<LatLng> result, Fragment f,
			Activity a) {
		if (result == null) return;
        try {
            if (withMarkers) {
                // Showing the line with markers needs a map and at least both endpoints.
                if (map == null || result.size() < 2) return;
                mapHelper.showPolyline((Collection) event.getMapMarkers(), result);
            } else {
                PolylineOptions line = new PolylineOptions();
                line.addAll(result);
                line.color(mapHelper.getPolylineColor());
                // Width is in screen pixels.
                line.width(4);
                line.isGeodesic();
                mapHelper.setMainMapPolyline(map.addPolyline(line));
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "", e);
        }
	}
}
