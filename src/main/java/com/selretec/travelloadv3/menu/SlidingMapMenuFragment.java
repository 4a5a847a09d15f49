/*
 * Builds the map's sliding menu fragment and keeps its check items in step with a private
 * SharedPreferences file. MapMenuPreferences holds static readers and writers for that file:
 * booking-type visibility flags, the stored map type and the traffic flag. onCreateView refreshes
 * the inherited menu items from these values each time the view is created, so the checks show
 * what was saved before.
 */
package com.selretec.travelloadv3.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.Item;

import java.util.ArrayList;

public class SlidingMapMenuFragment extends SlidingMenuFragment implements AdapterView.OnItemClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV3.SlidingMapMenuFragment";

	
	
	public static SlidingMapMenuFragment newInstance() {
		SlidingMapMenuFragment fragment = new SlidingMapMenuFragment();
		// Passes this fragment and the map menu resource to the base factory.
		return SlidingMapMenuFragment.newInstance(fragment, R.menu.sliding_map_menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Runs after the base view is built, so the stored states replace the items' checked flags
		// before they are shown. It uses the application context, not the fragment's.
		MapMenuPreferences.updateCheckedItems(TLApplication.getAppContext(), menuItems);
		return view;
	}
	
	public static class MapMenuPreferences {
		@SuppressWarnings("unused")
		private static final String TAG = "travelloadV3.MapMenuPreferences";
		private static final String NAME = "MENU_RIGHT";
		// Tipos de reserva
		private static final String HOTEL = "hotel";
		private static final String RESTAURANT = "restaurant";
		private static final String GENERIC = "generic";
		private static final String RAIL = "rail";
		private static final String RENTAL_CAR = "car";
		private static final String FLIGHT = "flight";
		private static final String DRIVE = "drive";
		// Tipo de Mapa
		private static final String MAP_TYPE = "map_type";
		private static final String MAP_TYPE_NORMAL = "map_normal";
		private static final String MAP_TYPE_SATELLITE = "map_satellite";
		// Traffico
		private static final String MAP_TRAFFIC = "map_traffic";
		
		/**
		 * Each CheckItem with a preference name first takes its stored boolean, which defaults to
		 * true, so an item that was never saved shows as checked. The two map-type items and the
		 * traffic item are then overridden from their own stored values. For example, with hybrid
		 * stored, the normal item becomes unchecked and the satellite item checked. A null list
		 * leaves everything unchanged.
		 */
		public static void updateCheckedItems(Context ctx, ArrayList<Item> menuItems) {
			if (menuItems != null) {
				SharedPreferences prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
				for (Item item : menuItems) {
					if (item instanceof CheckItem) {
						CheckItem checkItem = (CheckItem) item;
						if (checkItem.prefName != null) {
							checkItem.checked = prefs.getBoolean(checkItem.prefName, true);
							if (checkItem.prefName.equals(MAP_TYPE_NORMAL)) {
								checkItem.checked = getMapType(ctx) == GoogleMap.MAP_TYPE_NORMAL;
							}
							if (checkItem.prefName.equals(MAP_TYPE_SATELLITE)) {
								checkItem.checked = getMapType(ctx) == GoogleMap.MAP_TYPE_HYBRID;
							}
							if (checkItem.prefName.equals(MAP_TRAFFIC)) {
								checkItem.checked = isTrafficEnabled(ctx);
							}
						}
					}
				}
			}
		}
		
		/**
		 * Writes every CheckItem's checked flag under its preference name and commits
		 * synchronously.
		 */
		public static void saveCheckedItems(Context ctx, ArrayList<Item> menuItems) {
			SharedPreferences prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			for (Item item : menuItems) {
				if (item instanceof CheckItem) {
					editor.putBoolean(((CheckItem) item).prefName, ((CheckItem) item).checked);
				}
			}
			editor.commit();
		}
		
		/**
		 * The stored value means shown, so this negates it, and with nothing saved the default of
		 * true gives false. For example, hotel saved as false makes this return true. The other
		 * hide methods follow the same rule for their keys.
		 */
		public static boolean hideHotel(Context ctx) {
			return !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(HOTEL, true);
		}
		
		public static boolean hideRestaurant(Context ctx) {
			return !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(RESTAURANT, true);
		}
		
		public static boolean hideGeneric(Context ctx) {
			return !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(GENERIC, true);
		}

		public static boolean hideRail(Context ctx) {
			return !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(RAIL, true);
		}
		
		public static boolean hideFlight(Context ctx) {
			return !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(FLIGHT, true);
		}
		
		public static boolean hideRentalCar(Context ctx) {
			return !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(RENTAL_CAR, true);
		}
		
		public static boolean hideDrive(Context ctx) {
			return !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(DRIVE, true);
		}
		
		public static int getMapType(Context ctx) {
			// Falls back to the normal map type when no type has been saved.
			return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
		}
		
		public static void setMapType(Context ctx, int mapType) {
			ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(MAP_TYPE, mapType).commit();
		}
		
		public static boolean isTrafficEnabled(Context ctx) {
			// Unlike the visibility flags, traffic defaults to off.
			return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(MAP_TRAFFIC, false);
		}

		public static void setTrafficEnabled(Context ctx, boolean enabled) {
			ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(MAP_TRAFFIC, enabled).commit();
		}
	}
}
