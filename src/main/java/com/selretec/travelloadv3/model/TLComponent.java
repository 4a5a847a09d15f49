/*
 * Holds one component parsed from XML: three optional attributes, a fds field block and two
 * optional URL elements. Its methods look up TLData entries in fields.datas by key, and the
 * ticket-state helpers read the entry keyed ticketstate.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class TLComponent implements Serializable {
	private static final String TAG = "TL.TLComponent";
	private static final long serialVersionUID = -4205418425918172909L;

	
	@Attribute(required=false)
	public String cid = "";
	@Attribute(required=false)	
	public String ddt = "";
	@Attribute(required=false)
	public String adt = "";
	
	@Element(name="fds", required=false)
	public TLFields fields = new TLFields();
	
	@Element(name="ciu", required=false)
	public Url checkinURL;
	@Element(name="stu", required=false)
	public Url statusURL;

	public String toString() {
		return "TLComponent [cid="+cid+", ddt="+ddt+", adt="+adt+", fields="+fields+", checkinURL="+checkinURL+", statusURL="+statusURL+"]";
	}
	
	/**
	 * Scans in order and returns the first entry whose key equals the given key, or null; key must
	 * not be null because equals is called on it.
	 */
	public TLData getData(String key) {
		TLData tlData = null;
		for (TLData data:fields.datas) {
			if (key.equals(data.key)) {
				tlData = data;				
				break;
			}
		}
		
		return tlData;
	}

	/**
	 * For a duplicate key, the later entry replaces the value but keeps the first entry's
	 * position, as LinkedHashMap does.
	 */
	public LinkedHashMap<String, TLData> getDataFields() {
		LinkedHashMap<String, TLData> result = new LinkedHashMap<String, TLData>();
		for (TLData field:this.fields.datas) {
			result.put(field.key, field);
		}

		return result;
		
	}
	
	/**
	 * Requires an entry keyed ticketstate, since getData yields null without one.
	 */
	public String getCmtpTicketStateColor() {
		return getData("ticketstate").getValueColor();
	}
	
	public String getCmtpTicketStateText() {
		return getData("ticketstate").getValueText();
	}
		
	public static class Url implements Serializable {
		private static final long serialVersionUID = -1287454464953411913L;

		@Attribute
		public String url = "";
		
	}

	
}
