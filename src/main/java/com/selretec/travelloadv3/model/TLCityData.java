/*
 * Holds one city read from a dat element, with every attribute optional and kept as a string; the
 * numeric getters parse on demand. Cities sort by nam, copy duplicates every attribute, and
 * getLatLng turns the coordinates into a Maps LatLng.
 */
package com.selretec.travelloadv3.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="dat")
public class TLCityData implements Serializable, Comparable<TLCityData> {
	
	private static final String TAG = "TL.TLCityData";
	private static final long serialVersionUID = 3498261324281421997L;
	
	@Attribute(required=false)
	public String cid;

	
	@Attribute(required=false)
	public String nam = "";

	@Attribute(required=false)
	public String ctr;
	@Attribute(required=false)
	public String lat;
	@Attribute(required=false)
	public String lon;
	@Attribute(required=false)
	public String tzn;
	@Attribute(required=false)
	public String alt;
	
	public String toString() {
		return "TLCityData [cid="+cid+", nam="+nam+", ctr="+ctr+", lat="+lat+", lon="+lon+", tzn="+tzn+", alt="+alt+"]";
	}

	/**
	 * Orders by nam with String.compareTo, so case matters and uppercase names sort before
	 * lowercase ones.
	 */
	public int compareTo(TLCityData another) {
		return nam.compareTo(another.nam);
	}

	/**
	 * Float.parseFloat throws on null or non-numeric text, so callers check hasLatLng first.
	 */
	public float getLat() {
		return Float.parseFloat(lat);
	}

	public float getLon() {
		return Float.parseFloat(lon);
	}

	public TLCityData copy() {
		TLCityData result = new TLCityData();
		result.cid = cid;
		result.nam = nam;
		result.ctr = ctr;
		result.lat = lat;
		result.lon = lon;
		result.tzn = tzn;
		result.alt = alt;
		return result;
	}
	
	/**
	 * Prefers alt and falls back to nam when alt is null or empty.
	 */
	public String getSimpleName() {
		String result = alt;
		if (result==null || "".equals(result)) {
			result = nam;
		}
		return result;
	}
	
	/**
	 * Requires cid to be numeric text; a null or non-numeric cid throws NumberFormatException.
	 */
	public int getCityId() {
		return Integer.parseInt(cid);
	}

	public boolean hasLatLng() {
		return lat != null && lon!=null;
	}
	
	/**
	 * Returns null when either coordinate is missing; text that is present but non-numeric still
	 * throws from parsing.
	 */
	public LatLng getLatLng() {
		 return hasLatLng() ? new LatLng(getLat(),getLon()) : null;
	}
	
}
