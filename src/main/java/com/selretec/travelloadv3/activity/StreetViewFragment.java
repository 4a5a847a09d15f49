package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.StreetViewPanoramaView;

/**
 * Shows the Street View panorama at the position given in the options. The panorama view gets
 * this fragment's lifecycle calls while it exists; after a re-creation it restores itself from the
 * saved state.
 */
public class StreetViewFragment extends Fragment {

	private StreetViewPanoramaOptions options;
	private StreetViewPanoramaView panoramaView;

	public static StreetViewFragment newInstanceWithOptions(StreetViewPanoramaOptions options) {
		StreetViewFragment fragment = new StreetViewFragment();
		fragment.options = options;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		panoramaView = new StreetViewPanoramaView(getActivity(), options);
		panoramaView.onCreate(savedInstanceState);
		return panoramaView;
	}

	@Override
	public void onResume() {
		super.onResume();
		panoramaView.onResume();
	}

	@Override
	public void onPause() {
		panoramaView.onPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (panoramaView != null) {
			panoramaView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (panoramaView != null) {
			panoramaView.onLowMemory();
		}
	}

	@Override
	public void onDestroyView() {
		panoramaView.onDestroy();
		panoramaView = null;
		super.onDestroyView();
	}
}
