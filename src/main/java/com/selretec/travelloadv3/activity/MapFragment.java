/*
 * Shows the itinerary on a Google map hosted in a child TLMapFragment and lets the user step
 * through events one at a time. When the inner map is ready, its callback builds a MapHelper and
 * populates the map from the newInstance arguments: an event, an optional route and a traffic
 * flag. It then wires the activity's sliding map menu. currentEvent is the cursor shared by
 * populateMap, the back and forward actions and updateMap. Null means the whole itinerary;
 * otherwise a LineTask draws that event and then sets the action bar title.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.LineTask;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.MapHelper.OnMapInfoClickListener;
import com.selretec.travelloadv3.map.MapSlidingMenuCallbackImpl;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.map.TLMapFragment.TLMapCallBack;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment.MapMenuPreferences;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLEvent.TLEventMapMarker;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.Tracking;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

public class MapFragment extends Fragment implements OnMapInfoClickListener {
	
	private static final String TAG = "travelloadV3.MapFragment";
	private static final String ARG_MAP_EVENT = "map_markers";
	private static final String ARG_MAP_ROUTE = "map_route";
	private static final String ARG_MAP_TRAFFIC = "map_traffic";
	
	private GoogleMap map;
	private MapHelper mapHelper;
	private TLMapFragment mapFrag;

	volatile TLEvent currentEvent;

	public static MapFragment newInstance(TLEvent event, JSONRoute route, boolean showTraffic) {
		MapFragment frag = new MapFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_MAP_EVENT, event);
		args.putSerializable(ARG_MAP_ROUTE, route);
		args.putBoolean(ARG_MAP_TRAFFIC, showTraffic);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Tracking.track(Tracking.TRACK_KEYS.MAP);
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		// Everything that needs the GoogleMap happens in this callback, because map and mapHelper
		// stay null until it runs.
		mapFrag = TLMapFragment.newInstance(new TLMapCallBack() {
			@Override
			public void onMapCreated() {
				map = mapFrag.getMap();
				if (map != null) {
					map.setMyLocationEnabled(true);
					mapHelper = new MapHelper(getActivity(), map, mapFrag.getView());
					mapHelper.setOnMapInfoClickListener(MapFragment.this);
					// Animation is off only for the initial populateMap call and on for every
					// later change.
					mapHelper.setAnimate(false);
					populateMap();
					mapHelper.setAnimate(true);
					
					((MainActivity)getActivity()).getMapMenu().setCallback(
							new MapSlidingMenuCallbackImpl(getActivity(), map, mapHelper, (SlidingFragmentActivity) getActivity()));
				} else {
					Log.w(TAG, "map is null");
				}
				
			}
		});
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.map_container, mapFrag).commit();
		return view;
	}
	
	@Override
	public void onStart() {
		((FragmentCallback)getActivity()).onMasterFragmentStart(R.id.menu_map);
		if (map != null && map == mapFrag.getMap()) {
			map.setMyLocationEnabled(true);
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_map:
				((SlidingFragmentActivity)getActivity()).showSecondaryMenu();
				break;
			case R.id.menu_map_back:
				onMapBack();
				break;
			case R.id.menu_map_forward:
				onMapForward();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	public void onMapForward() {
		TLCalendar calendar = TLItinerary.getItinerary().getCalendar();

		// Forward from the overview starts at the first event; otherwise it advances, skipping
		// events whose isEtpClose is true. Example: with A, B (isEtpClose) and C, forward from A
		// passes B and stops at C. Stepping past the last event yields null, which returns the map
		// to the overview.
		if (currentEvent == null) {
			currentEvent = calendar.getFirstEvent();
		} else if (currentEvent != null) {
			do {
				currentEvent = currentEvent.getNextEvent();
			} while (currentEvent != null && currentEvent.isEtpClose());
		}
		
		updateMap();
	}

	public void onMapBack() {
		TLCalendar calendar = TLItinerary.getItinerary().getCalendar();
		// Mirrors onMapForward: back from the overview jumps to the last event, and stepping
		// before the first event returns to the overview.
		if (currentEvent == null) {
			currentEvent = calendar.getLastEvent();
		} else if (currentEvent != null) {
			do {
				currentEvent = currentEvent.getPreviousEvent();
			} while (currentEvent != null && currentEvent.isEtpClose());
		}
		
		updateMap();
	}

	public void updateMap() {
		// Relies on mapHelper, which exists only after onMapCreated. A null cursor shows every
		// itinerary marker under the plain map title.
		if (mapHelper == null) {
			return;
		}
		if (currentEvent == null) {
			mapHelper.showAllItineraryMarkers();
			((MainActivity)getActivity()).setActionBarTitle("map", R.string.menu_map);
		} else {
			new LineTask(this, map,
					mapHelper, currentEvent, true) {
				@Override
				protected void onPostExecute(ArrayList<LatLng> result, Fragment master, Activity activity) {
					super.onPostExecute(result, master, activity);

					try {
						// currentEvent is read again once the line is drawn, because the user may
						// have stepped to another event meanwhile; the title follows the current
						// one.
						if (MapFragment.this.currentEvent != null) {
							((MainActivity)MapFragment.this.getActivity()).setActionBarTitle("map", MapFragment.this.currentEvent.getComponentTypeName());
						}
					} catch (Exception e) {
						Log.w(TAG, "", e);
					}
				}
				
			}.execute();
		}
	}
	
	@Override
	public void onMapInfoClick(TLEvent event) {
		((MainActivity)getActivity()).openEventDetails(event, false);
	}

	@Override
	public void onMarkerClick(TLEvent event) {
		// Only FLIGHT, DRIVE, WALK and RAIL events get a line drawn when their marker is clicked;
		// other types do nothing here.
		if (event.ctp.equals("FLIGHT") || event.ctp.equals("DRIVE") || event.ctp.equals("WALK") || event.ctp.equals("RAIL")) {
			new LineTask(this, map, mapHelper,
					event, false).execute();
		}
	}
	
	public void populateMap() {
		map.setTrafficEnabled(getArguments().getBoolean(ARG_MAP_TRAFFIC) || MapMenuPreferences.isTrafficEnabled(getActivity()));
		// The event argument seeds the cursor. If a route is given, the polyline is drawn
		// directly. EVENT entries get only their markers. Other types have their line built by
		// LineTask. No event falls through to updateMap and the full overview.
		currentEvent = (TLEvent)getArguments().getSerializable(ARG_MAP_EVENT);
		JSONRoute route = (JSONRoute)getArguments().getSerializable(ARG_MAP_ROUTE);
		if (currentEvent != null) {
			ArrayList<TLEventMapMarker> markers = currentEvent.getMapMarkers();
			if (route != null) {
				mapHelper.showPolyline(route, markers);
			} else if (currentEvent.ctp.equals("EVENT")) {
				mapHelper.showMarkers(markers);
			} else {
				new LineTask(this, map, mapHelper,
						currentEvent, true).execute();
			}
		} else {
			updateMap();
		}
	}

}
