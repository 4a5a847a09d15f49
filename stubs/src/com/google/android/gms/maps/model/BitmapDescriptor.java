/*
 * Stand-in for the Google Maps Android API, which no registry here serves: a marker icon, kept as
 * the drawable resource it comes from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
