/*
 * Stand-in for the Google Maps Android API, which no registry here serves: a camera move to a
 * target point.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
