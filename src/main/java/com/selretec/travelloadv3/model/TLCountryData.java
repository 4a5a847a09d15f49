/*
 * Holds a country read from a dat element as an ISO code and a name, both optional attributes.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="dat")
public class TLCountryData implements Serializable {
	
	private static final String TAG = "TL.TLCountryData";
	private static final long serialVersionUID = 5991704749171444463L;
	
	@Attribute(required=false)
	public String iso;
	@Attribute(required=false)
	public String nam;
	
	/**
	 * Prints only iso and leaves nam out.
	 */
	public String toString() {
		return "TLCountryData [iso="+iso+"]";
	}

	
}
