/*
 * Stand-in for the Google Maps Android API, which no registry here serves: the points, colour and
 * width of a line before GoogleMap.addPolyline draws it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/** The stand-in joins the points by straight segments only, never along great circles. */
	public boolean isGeodesic() {
		return false;
	}
}
