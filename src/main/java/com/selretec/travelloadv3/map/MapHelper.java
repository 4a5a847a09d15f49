package com.selretec.travelloadv3.map;

import android.content.Context;
import android.location.Address;
import android.util.Log;
import android.view.View;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment.MapMenuPreferences;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLEvent.TLEventMapMarker;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTransit;
import com.selretec.travelloadv3.utils.TLGeoCoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Draws markers and lines on one GoogleMap. Every show* call replaces what the map showed before
 * and moves the camera to what it now shows. Taps on event markers and their info windows go to
 * the OnMapInfoClickListener.
 */
public class MapHelper implements GoogleMap.OnInfoWindowClickListener {
	private static final String TAG = "travelloadV3.MapHelper";
	private static final float LINE_WIDTH = 4;
	private static final float POSITION_ZOOM = 15;
	private static final int BOUNDS_PADDING = 50;
	private static final int BEZIER_STEPS = 32;

	/**
	 * Something that can stand on the map: an event end, an airport, a search result. The helper
	 * hands each one the Marker it placed for it.
	 */
	public interface MapMarker {
		String getName();

		String getSnippet();

		int getDrawableResId();

		double getLat();

		double getLon();

		Marker getMarker();

		void setMarker(Marker marker);
	}

	public interface OnMapInfoClickListener {
		void onMapInfoClick(TLEvent event);

		void onMarkerClick(TLEvent event);
	}

	/** Event types left out by showAllItineraryMarkers; they start as the map menu saved them. */
	public boolean hideFlights;
	public boolean hideDrives;
	public boolean hideRail;
	public boolean hideHotels;
	public boolean hideRentalCars;
	public boolean hideRestaurants;
	public boolean hideGenerics;

	private final Context context;
	private final GoogleMap map;
	private final View mapView;
	private final HashMap<Marker, MapMarker> shownMarkers = new HashMap<Marker, MapMarker>();
	private OnMapInfoClickListener onMapInfoClickListener;
	private Polyline mainMapPolyline;
	private boolean animate = true;

	public MapHelper(Context context, GoogleMap map, View mapView) {
		this.context = context;
		this.map = map;
		this.mapView = mapView;
		hideFlights = MapMenuPreferences.hideFlight(context);
		hideDrives = MapMenuPreferences.hideDrive(context);
		hideRail = MapMenuPreferences.hideRail(context);
		hideHotels = MapMenuPreferences.hideHotel(context);
		hideRentalCars = MapMenuPreferences.hideRentalCar(context);
		hideRestaurants = MapMenuPreferences.hideRestaurant(context);
		hideGenerics = MapMenuPreferences.hideGeneric(context);
		map.setMapType(MapMenuPreferences.getMapType(context));
		map.setInfoWindowAdapter(new TLMapInfoWindowAdapter(context, this));
		map.setOnInfoWindowClickListener(this);
	}

	public void setOnMapInfoClickListener(OnMapInfoClickListener listener) {
		onMapInfoClickListener = listener;
	}

	/** Off: the camera jumps instead of moving smoothly. */
	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	/**
	 * Both markers of every located event of the current itinerary whose type is not hidden. The
	 * closing part of an event (isEtpClose) stands where its opening part stands and is skipped.
	 */
	public void showAllItineraryMarkers() {
		List<MapMarker> markers = new ArrayList<MapMarker>();
		TLCalendar calendar = TLItinerary.getItinerary().getCalendar();
		if (calendar != null) {
			for (TLEvent event : calendar.getAllEvents()) {
				if (!event.isEtpClose() && !isHidden(event)) {
					markers.addAll(event.getMapMarkers());
				}
			}
		}
		showMarkers(markers);
	}

	private boolean isHidden(TLEvent event) {
		if (TLEvent.CTP_FLIGHT.equals(event.ctp)) {
			return hideFlights;
		} else if (event.isWalkDrive()) {
			return hideDrives;
		} else if (event.ctp.startsWith(TLEvent.CTP_RAIL)) {
			return hideRail;
		} else if (TLEvent.CTP_HOTEL.equals(event.ctp)) {
			return hideHotels;
		} else if (TLEvent.CTP_CAR.equals(event.ctp)) {
			return hideRentalCars;
		} else if (TLEvent.CTP_RESTAURANT.equals(event.ctp)) {
			return hideRestaurants;
		} else if (TLEvent.CTP_GENERIC.equals(event.ctp)) {
			return hideGenerics;
		}
		return false;
	}

	public void showMarkers(Collection<? extends MapMarker> markers) {
		clear();
		frame(addMarkers(markers));
	}

	public void showMarker(MapMarker marker) {
		showMarkers(Collections.singletonList(marker));
	}

	/** The markers and one line through the points. */
	public void showPolyline(Collection<? extends MapMarker> markers, List<LatLng> points) {
		clear();
		List<LatLng> shown = addMarkers(markers);
		addLine(points, getPolylineColor());
		shown.addAll(points);
		frame(shown);
	}

	public void showPolyline(JSONRoute route, List<? extends MapMarker> markers) {
		showPolyline(markers, JSONRouteUtils.convert(route.points));
	}

	/** The markers and every route; the first route is the chosen one, drawn dark over the others. */
	public void showPolyline(List<JSONRoute> routes, List<? extends MapMarker> markers) {
		clear();
		List<LatLng> shown = addMarkers(markers);
		for (int i = routes.size() - 1; i >= 0; i--) {
			List<LatLng> points = JSONRouteUtils.convert(routes.get(i).points);
			addLine(points, getColor(i == 0 ? R.color.route_dark : R.color.route_light));
			shown.addAll(points);
		}
		frame(shown);
	}

	/** Every transit connection along its steps; the first one is the chosen one, drawn dark. */
	public void showPolyline(List<JSONTransit> transits) {
		clear();
		List<LatLng> shown = new ArrayList<LatLng>();
		for (int i = transits.size() - 1; i >= 0; i--) {
			List<LatLng> points = new ArrayList<LatLng>();
			for (JSONStep step : transits.get(i).getSteps()) {
				points.addAll(JSONRouteUtils.convert(JSONRouteUtils.decodePoints(step.polyline, 0)));
			}
			addLine(points, getColor(i == 0 ? R.color.route_dark : R.color.route_light));
			shown.addAll(points);
		}
		frame(shown);
	}

	/** Both markers joined by an arc; see bezier for the curvature. */
	public void showPolyline(MapMarker from, MapMarker to, float curvature) {
		showPoyline(Arrays.asList(from, to), curvature);
	}

	/** The markers joined in their order by arcs, e.g. the airports of a connection. */
	public void showPoyline(List<? extends MapMarker> markers, float curvature) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (int i = 1; i < markers.size(); i++) {
			points.addAll(bezier(getPosition(markers.get(i - 1)), getPosition(markers.get(i)), curvature));
		}
		showPolyline(markers, points);
	}

	/**
	 * Points of a quadratic Bezier curve from one point to another. Its control point lies off the
	 * middle of the chord by curvature times the chord's length, to the right of the travel
	 * direction for a positive curvature and to the left for a negative one.
	 */
	public static ArrayList<LatLng> bezier(LatLng from, LatLng to, float curvature) {
		double controlLat = (from.latitude + to.latitude) / 2 - curvature * (to.longitude - from.longitude);
		double controlLon = (from.longitude + to.longitude) / 2 + curvature * (to.latitude - from.latitude);
		ArrayList<LatLng> result = new ArrayList<LatLng>(BEZIER_STEPS + 1);
		for (int i = 0; i <= BEZIER_STEPS; i++) {
			double t = (double) i / BEZIER_STEPS;
			double u = 1 - t;
			result.add(new LatLng(u * u * from.latitude + 2 * u * t * controlLat + t * t * to.latitude,
					u * u * from.longitude + 2 * u * t * controlLon + t * t * to.longitude));
		}
		return result;
	}

	public void moveCamera(LatLng position, boolean animate) {
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, POSITION_ZOOM);
		if (animate) {
			map.animateCamera(update);
		} else {
			map.moveCamera(update);
		}
	}

	/** The colour of a single event's line. */
	public int getPolylineColor() {
		return getColor(R.color.route_dark);
	}

	/** The line drawn for a tapped event marker; it replaces the one drawn before. */
	public void setMainMapPolyline(Polyline polyline) {
		if (mainMapPolyline != null) {
			mainMapPolyline.remove();
		}
		mainMapPolyline = polyline;
	}

	/** The drawable of what the marker stands for, or null for a marker this helper did not place. */
	public Integer getIconForMarker(Marker marker) {
		MapMarker mapMarker = shownMarkers.get(marker);
		return mapMarker != null ? Integer.valueOf(mapMarker.getDrawableResId()) : null;
	}

	/** Reports a tapped event marker to the listener; other markers are not reported. */
	public void markerClicked(Marker marker) {
		MapMarker mapMarker = shownMarkers.get(marker);
		if (mapMarker instanceof TLEventMapMarker && onMapInfoClickListener != null) {
			onMapInfoClickListener.onMarkerClick(((TLEventMapMarker) mapMarker).getEvent());
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		MapMarker mapMarker = shownMarkers.get(marker);
		if (mapMarker instanceof TLEventMapMarker && onMapInfoClickListener != null) {
			onMapInfoClickListener.onMapInfoClick(((TLEventMapMarker) mapMarker).getEvent());
		}
	}

	public static MapMarker newMapMarker(String title, String snippet, int drawableResId, double lat, double lon) {
		return new SimpleMapMarker(title, snippet, drawableResId, lat, lon);
	}

	/**
	 * Looks the address up (device geocoder or the web fallback) and gives its first match, or
	 * null when nothing is found. It blocks, so it runs off the UI thread.
	 */
	public static LatLng getGeopointFromAdress(String address, TLEvent event) {
		try {
			List<Address> addresses = TLGeoCoder.getFromLocationName(address, 1);
			if (!addresses.isEmpty()) {
				return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
			}
			Log.w(TAG, "No location for event " + event.cid + ": " + address);
		} catch (Exception e) {
			Log.e(TAG, "Geocoding event " + event.cid + ": " + address, e);
		}
		return null;
	}

	private void clear() {
		map.clear();
		shownMarkers.clear();
		mainMapPolyline = null;
	}

	/** Places the markers and returns their positions; null entries (a result list's "next page" row) have none. */
	private List<LatLng> addMarkers(Collection<? extends MapMarker> markers) {
		List<LatLng> positions = new ArrayList<LatLng>();
		for (MapMarker mapMarker : markers) {
			if (mapMarker == null) {
				continue;
			}
			LatLng position = getPosition(mapMarker);
			Marker marker = map.addMarker(new MarkerOptions().position(position).title(mapMarker.getName())
					.snippet(mapMarker.getSnippet()).icon(BitmapDescriptorFactory.fromResource(mapMarker.getDrawableResId())));
			mapMarker.setMarker(marker);
			shownMarkers.put(marker, mapMarker);
			positions.add(position);
		}
		return positions;
	}

	private void addLine(List<LatLng> points, int color) {
		map.addPolyline(new PolylineOptions().addAll(points).color(color).width(LINE_WIDTH));
	}

	/**
	 * Moves the camera over all the points once the map view is laid out, one point at street
	 * level. No points leave the camera where it is.
	 */
	private void frame(List<LatLng> points) {
		if (points.isEmpty()) {
			return;
		}
		final CameraUpdate update;
		if (points.size() == 1) {
			update = CameraUpdateFactory.newLatLngZoom(points.get(0), POSITION_ZOOM);
		} else {
			LatLngBounds.Builder bounds = LatLngBounds.builder();
			for (LatLng point : points) {
				bounds.include(point);
			}
			update = CameraUpdateFactory.newLatLngBounds(bounds.build(), BOUNDS_PADDING);
		}
		mapView.post(new Runnable() {
			@Override
			public void run() {
				if (animate) {
					map.animateCamera(update);
				} else {
					map.moveCamera(update);
				}
			}
		});
	}

	private int getColor(int colorResId) {
		return context.getResources().getColor(colorResId);
	}

	private static LatLng getPosition(MapMarker marker) {
		return new LatLng(marker.getLat(), marker.getLon());
	}

	private static class SimpleMapMarker implements MapMarker {
		private final String title;
		private final String snippet;
		private final int drawableResId;
		private final double lat;
		private final double lon;
		private Marker marker;

		SimpleMapMarker(String title, String snippet, int drawableResId, double lat, double lon) {
			this.title = title;
			this.snippet = snippet;
			this.drawableResId = drawableResId;
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		public String getName() {
			return title;
		}

		@Override
		public String getSnippet() {
			return snippet;
		}

		@Override
		public int getDrawableResId() {
			return drawableResId;
		}

		@Override
		public double getLat() {
			return lat;
		}

		@Override
		public double getLon() {
			return lon;
		}

		@Override
		public Marker getMarker() {
			return marker;
		}

		@Override
		public void setMarker(Marker marker) {
			this.marker = marker;
		}
	}
}
