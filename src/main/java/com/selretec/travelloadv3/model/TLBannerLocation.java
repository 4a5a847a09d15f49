/*
 * Holds a banner location read from a loc element: nam is required, while the coordinates and
 * address are optional.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="loc")
public class TLBannerLocation implements Serializable {

	private static final String TAG = "TL.TLBannerLocation.java";
	private static final long serialVersionUID = 7680113619346595992L;
	@Attribute
	public String nam;
	@Attribute(required=false)
	public String lat;
	@Attribute(required=false)
	public String lon;
	@Attribute(required=false)
	public String adr;
	
	public TLEvent bannerEvent;
	
	public String toString() {
		return "TLBannerLocation [nam="+nam+", lat="+lat+", lon="+lon+", adr="+adr+"]";
	}
	
	/**
	 * Equality and hashCode both go through toString, so two locations are equal when nam, lat,
	 * lon and adr match as strings. bannerEvent takes no part in this, and the two methods stay
	 * consistent.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof TLBannerLocation) {
			result = this.toString().equals(((TLBannerLocation)o).toString());
		}		
		return result;
	}
	
	public int hashCode() {
		return this.toString().hashCode();
	}
}
