/*
 * Supplies a custom info window for map markers, built from one view inflated in the constructor
 * and refilled for each marker. Filling it takes a badge icon from the MapHelper, or a default pin
 * when none is given, sets the title and snippet, and tells the helper the marker was clicked.
 */
package com.selretec.travelloadv3.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class TLMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV3.TLMapInfoWindowAdapter";
	private final View window;
	private final MapHelper helper;
	
	public TLMapInfoWindowAdapter(Context context, MapHelper helper) {
	        this.helper = helper;
	        window = LayoutInflater.from(context).inflate(R.layout.map_info_window, null);
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
        // The same view instance is returned for every marker, so render must overwrite each field
        // it shows.
        render(marker, window);
        return window;
	}
	
	private void render(Marker marker, View view) {
		Integer resId = helper.getIconForMarker(marker);
		if (resId != null) {
			((ImageView) view.findViewById(R.id.badge)).setImageResource(resId);
		}else {
			((ImageView) view.findViewById(R.id.badge)).setImageResource(R.drawable.pin_default);
		}
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        titleUi.setText(marker.getTitle());
        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
        snippetUi.setText(marker.getSnippet());
        // This runs on every render, so the helper is told each time a window is shown.
        if (helper != null) {
        	helper.markerClicked(marker);
        }
		
	}
}
