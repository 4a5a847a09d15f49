/*
 * Handles clicks in the map's sliding menu. Booking-type entries flip a hide flag on the MapHelper
 * and redraw the itinerary markers. The satellite entry switches the map between normal and hybrid
 * and saves the choice. The traffic entry copies the item's checked state onto the map's traffic
 * layer. Calendar clicks are accepted and ignored.
 */
package com.selretec.travelloadv3.map;

import android.content.Context;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment;
import com.selretec.travelloadv3.menu.SlidingMenuCallback;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class MapSlidingMenuCallbackImpl implements SlidingMenuCallback {
	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV3.MapSlidingMenuCallbackImpl";
	private final Context context;
	private final GoogleMap map;
	private final MapHelper mapHelper;
	@SuppressWarnings("unused")
	private final SlidingFragmentActivity activity;
	
	public MapSlidingMenuCallbackImpl(Context context, GoogleMap map, 
			MapHelper mapHelper, SlidingFragmentActivity activity) {
		super();
		this.context = context;
		this.map = map;
		this.mapHelper = mapHelper;
		this.activity = activity;
	}

	@Override
	public void onSlidingMenuItemClick(SlidingMenuFragment menu, Item item) {
		// Items are matched by resource id, and an id with no case here does nothing.
		switch(item.resid) {
		case R.id.menu_restaurant:
			// Each toggle inverts the flag, so two clicks restore the first state; the redraw that
			// follows is what applies the new flag to the map.
			mapHelper.hideRestaurants = !mapHelper.hideRestaurants;
			mapHelper.showAllItineraryMarkers();
			break;
		case R.id.menu_hotel:
			mapHelper.hideHotels = !mapHelper.hideHotels;
			mapHelper.showAllItineraryMarkers();
			break;
		case R.id.menu_car:
			mapHelper.hideRentalCars = !mapHelper.hideRentalCars;
			mapHelper.showAllItineraryMarkers();
			break;
		case R.id.menu_flight:
			mapHelper.hideFlights = !mapHelper.hideFlights;
			mapHelper.showAllItineraryMarkers();
			break;
		case R.id.menu_drive:
			mapHelper.hideDrives = !mapHelper.hideDrives;
			mapHelper.showAllItineraryMarkers();
			break;
		case R.id.menu_rail:
			mapHelper.hideRail = !mapHelper.hideRail;
			mapHelper.showAllItineraryMarkers();
			break;
		case R.id.menu_generic:
			mapHelper.hideGenerics = !mapHelper.hideGenerics;
			mapHelper.showAllItineraryMarkers();
			break;
		case R.id.menu_map_satellite:
			// Any type other than normal, such as satellite, goes back to normal, so this entry
			// switches between exactly two types and sets the menu check mark to match.
			if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				menu.setItemChecked(R.id.menu_map_satellite, true);
			}else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				menu.setItemChecked(R.id.menu_map_satellite, false);
			}
			// Saves the type now on the map, which updateCheckedItems reads back later to set the
			// map-type checks.
			SlidingMapMenuFragment.MapMenuPreferences.setMapType(context, map.getMapType());
			break;
		case R.id.menu_map_traffic:
			// Uses the checked flag the menu holds for this item when the click arrives.
			map.setTrafficEnabled(menu.isItemChecked(R.id.menu_map_traffic));
			break;
		}
	}

	@Override
	public void onCalendarItemClicked(CalendarItem item) {
	}
}
