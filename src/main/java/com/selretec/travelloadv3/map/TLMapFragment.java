package com.selretec.travelloadv3.map;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that tells its creator when the map exists. The callback is held in memory only, so
 * a fragment restored by the system calls nobody and its hosts keep a null map.
 */
public class TLMapFragment extends SupportMapFragment {

	public interface TLMapCallBack {
		/** getMap() and getView() are ready when this runs. */
		void onMapCreated();
	}

	private TLMapCallBack callback;

	public static TLMapFragment newInstance(TLMapCallBack callback) {
		TLMapFragment fragment = new TLMapFragment();
		fragment.callback = callback;
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (callback != null) {
			callback.onMapCreated();
		}
	}
}
