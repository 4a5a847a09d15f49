/*
 * Stand-in for the Google Maps Android API, which no registry here serves: the map's gesture
 * switch, kept as set (the stand-in map has no pan or zoom gestures to switch).
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
