/*
 * Stand-in for the Google Maps Android API, which no registry here serves: a line drawn by
 * GoogleMap.addPolyline, which also takes it off the map again.
 */
package com.google.android.gms.maps.model;

public abstract class Polyline {
	private final PolylineOptions options;

	protected Polyline(PolylineOptions options) {
		this.options = options;
	}

	public int getColor() {
		return options.color;
	}

	public float getWidth() {
		return options.width;
	}

	public abstract void remove();
}
