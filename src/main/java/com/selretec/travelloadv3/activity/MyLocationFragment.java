/*
 * Shows the user's location on a map and offers an SOS button that opens CrisisActivity. In
 * single-pane mode it embeds a TLMapFragment and sets up the map once that fragment's callback
 * fires; in dual-pane mode it takes the host activity's map directly. initMap turns on the
 * my-location layer with a listener that centers the camera once, on the first fix, and onStop
 * turns the layer off again.
 */
package com.selretec.travelloadv3.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Utils;

public class MyLocationFragment extends Fragment {

	private static final String TAG = "CMTP.MyLocationFragment";

	public static MyLocationFragment newInstance() {
		MyLocationFragment fragment = new MyLocationFragment();
		return fragment;
	}

	private GoogleMap map;

	private TLMapFragment mapFrag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_my_location, container, false);
		if (!Utils.isDualPane()) {
			initMapFragment();
		} else {
			map = ((MainActivity) getActivity()).getMap();
			initMap();
		}

		View sosButton = view.findViewById(R.id.sosButton);
		// The button is enabled only for managed users, though its listener is always attached.
		sosButton.setEnabled(User.getInstance().isManagedUser());
		sosButton.setOnClickListener(new OnSosClickListener());
		return view;
	}

	private void initMapFragment() {
		mapFrag = TLMapFragment.newInstance(new TLMapFragment.TLMapCallBack() {

			@Override
			public void onMapCreated() {
				map = mapFrag.getMap();
				if (map != null) {
					initMap();
				} else {
					Log.w(TAG, "map is null");
				}
			}
		});
		// The map arrives asynchronously through onMapCreated after this transaction, so map stays
		// null until then.
		getFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commit();
	}

	private void initMap() {
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(new OnMyLocationChangeListener());
	}

	@Override
	public void onStart() {
		((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_mylocation);
		super.onStart();
		if (map != null && (mapFrag == null || map == mapFrag.getMap())) {
			map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onStop() {
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onStop();
	}

	private final class OnMyLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {

		/**
		 * Each initMap call installs a new listener, so each setup re-centers the camera exactly
		 * once.
		 */
		boolean changedAlready = false;

		@Override
		public void onMyLocationChange(Location loc) {
			if (!changedAlready) {
				changedAlready = true;
				LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
				// Animates to the first fix at zoom level 14.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
			}
		}
	}

	private final class OnSosClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), CrisisActivity.class);
			startActivity(intent);
		}
	}
}
