/*
 * Holds one key/value pair, both read from required XML attributes. TLMessage keeps a list of
 * these and scans it for the compId, warn and aid keys.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class TLMessageProperty implements Serializable {

	private static final long serialVersionUID = -2386206376219461093L;
	
	private static final String TAG = "travelloadV3.TLMessageProperty";
	
	public static final String KEY_COMP_ID = "compId";
	public static final String KEY_WARN = "warn";
	
	@Attribute
	public String key, val;

	@Override
	public String toString() {
		return "TLMessageProperty [key=" + key + ", val=" + val + "]";
	}

}
