/*
 * Stand-in for the Google Maps Android API, which no registry here serves: a Street View panorama
 * view. There is no imagery here, so the panorama is a line naming its position, drawn only while
 * the view is resumed. The host passes its lifecycle on, as with the real view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanoramaView extends FrameLayout {
	private static final String KEY_POSITION = "StreetViewPanoramaView.position";

	private LatLng position;
	private TextView panorama;

	public StreetViewPanoramaView(Context context, StreetViewPanoramaOptions options) {
		super(context);
		if (options != null) {
			position = options.getPosition();
		}
	}

	/** A saved state (after re-creation) gives the position back. */
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
			position = savedInstanceState.getParcelable(KEY_POSITION);
		}
		panorama = new TextView(getContext());
		panorama.setText(String.valueOf(position));
		panorama.setVisibility(INVISIBLE);
		addView(panorama);
	}

	public void onResume() {
		panorama.setVisibility(VISIBLE);
	}

	public void onPause() {
		panorama.setVisibility(INVISIBLE);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_POSITION, position);
	}

	/** The stand-in holds no imagery or caches, so there is nothing to give back. */
	public void onLowMemory() {
	}

	public void onDestroy() {
		removeView(panorama);
		panorama = null;
	}
}
