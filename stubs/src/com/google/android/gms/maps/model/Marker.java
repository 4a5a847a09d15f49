/*
 * Stand-in for the Google Maps Android API, which no registry here serves: a marker placed by
 * GoogleMap.addMarker, which also opens its info window.
 */
package com.google.android.gms.maps.model;

public abstract class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	protected Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The drawable resource of the icon, 0 for a marker without one. */
	public int getIconResource() {
		return icon != null ? icon.resourceId : 0;
	}

	public abstract void showInfoWindow();
}
