/*
 * Stand-in for the Google Maps Android API, which no registry here serves: where a Street View
 * panorama opens.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class StreetViewPanoramaOptions {
	private LatLng position;

	public StreetViewPanoramaOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
