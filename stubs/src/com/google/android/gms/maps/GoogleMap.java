/*
 * Stand-in for the Google Maps Android API, which no registry here serves: keeps markers, lines,
 * map type, traffic layer and camera in memory and calls the app's listeners. Its view lists what
 * a map would draw: a row per marker (icon and title), a bar per line (colour and width), the
 * open info window and, while it is on, a row for the traffic layer. Tapping a marker row is a marker tap, tapping the info window an info-window
 * tap and tapping the map elsewhere a map tap at the camera target. The my-location layer follows
 * the device's location providers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/** Returning false lets the map do its default: centre on the marker and open its info window. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final LinearLayout view;
	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private TextView trafficRow;
	private LatLng cameraTarget = new LatLng(0, 0);
	private View infoWindow;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;

	private final LocationListener myLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(LinearLayout view) {
		this.view = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMapClickListener != null) {
					onMapClickListener.onMapClick(cameraTarget);
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options) {
			@Override
			public void showInfoWindow() {
				GoogleMap.this.showInfoWindow(this);
			}
		};
		TextView row = new TextView(view.getContext());
		row.setText(marker.getTitle());
		row.setCompoundDrawablesWithIntrinsicBounds(marker.getIconResource(), 0, 0, 0);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					cameraTarget = marker.getPosition();
					marker.showInfoWindow();
				}
			}
		});
		view.addView(row);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		final View bar = new View(view.getContext());
		Polyline polyline = new Polyline(options) {
			@Override
			public void remove() {
				view.removeView(bar);
			}
		};
		bar.setBackgroundColor(polyline.getColor());
		view.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) polyline.getWidth())));
		return polyline;
	}

	/** Takes every marker, line and the info window off the map. */
	public void clear() {
		view.removeAllViews();
		infoWindow = null;
		setTrafficEnabled(trafficEnabled);
	}

	/**
	 * The window comes from the adapter (getInfoWindow, else getInfoContents), or is the marker's
	 * title when there is none. Only one window is open at a time.
	 */
	private void showInfoWindow(final Marker marker) {
		view.removeView(infoWindow);
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView title = new TextView(view.getContext());
			title.setText(marker.getTitle());
			window = title;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		view.addView(window);
		infoWindow = window;
	}

	/** The stand-in draws no tiles, so the camera is only its target, with no zoom level. */
	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
	}

	/** The stand-in has no frames to animate, so the camera arrives at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
		view.removeView(trafficRow);
		if (enabled) {
			trafficRow = new TextView(view.getContext());
			trafficRow.setText("traffic layer on");
			view.addView(trafficRow);
		}
	}

	/**
	 * While on, every fix of the device's enabled location providers reaches the listener (the
	 * passive provider is left out: it only repeats the others' fixes).
	 */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(myLocationListener);
		if (enabled) {
			for (String provider : locationManager.getProviders(true)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, myLocationListener);
				}
			}
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}
}
