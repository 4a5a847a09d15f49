/*
 * Maps one message element read with Simple XML: attributes fill the string fields, and inline
 * "prp" children fill the property list. The commit hook post-processes the message text after
 * reading. Lookups scan the property list in order. valueOf builds a type "3" message from an
 * agency message, storing its agency id as an "aid" property.
 */
package com.selretec.travelloadv3.model;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

public class TLMessage implements Serializable {

	private static final long serialVersionUID = -6020476528603775639L;
	
	private static final String TAG = "travelloadV3.TLMessage";

	@Attribute(required=false)
	public String tid, typ, dat, exp, msg, sub;

    @Attribute(required=false)
    public String frm = "";

	@ElementList(inline=true, entry="prp", required=false)
	public ArrayList<TLMessageProperty> properties;

	public TLMessage() {
		properties = new ArrayList<TLMessageProperty>();
	}
	
	/**
	 * Simple calls this after reading, so msg is already unescaped before any getter or toString
	 * uses it.
	 */
	@Commit
	public void afterRead() {
		msg = Utils.unescape(msg);
	}
	
	public String getCompId() {
		for (TLMessageProperty p : properties) {
			// Keys match ignoring case here, unlike getProperty, and the first matching property
			// wins.
			if (p.key.equalsIgnoreCase(TLMessageProperty.KEY_COMP_ID)) {
				return p.val;
			}
		}
		return null;
	}
	
	public boolean hasWarning() {
		for (TLMessageProperty p : properties) {
			// Key and value both ignore case, so val "Y" counts; another value or no such property
			// gives false.
			if (p.key.equalsIgnoreCase(TLMessageProperty.KEY_WARN) && p.val.equalsIgnoreCase("y")) {
				return true;
			}
		}
		return false;
	}

	
	@Override
	public String toString() {
		return "TLMessage [tid=" + tid + ", typ=" + typ + ", dat=" + dat
						+ ", exp=" + exp + ", sub=" + sub + ", msg=" + msg
						+ ", props=" + properties + "]";
	}
	
	/**
	 * Creates a TLMessage from a TAMessage
	 * @param msg the message to translate
	 * @return the translated message
	 */
	public static TLMessage valueOf(TAMessage msg) {
		// msg.agency must be set; TLTravelAgency's commit hook assigns it to each message it
		// reads.
		TLMessageProperty aidProp = new TLMessageProperty();
		aidProp.key = "aid";
		aidProp.val = msg.agency.aid;
		
		TLMessage out = new TLMessage();
		out.tid = msg.tid;
		out.typ = "3";
		// A fixed noon time is appended to the date; isToday checks only the leading date part.
		out.dat = msg.dat + " 12:00";
		out.exp = msg.dep;
		out.sub = TLApplication.getAppContext().getString(R.string.agency_message_from);
		out.msg = msg.getText();
		out.properties.add(aidProp);
		return out;
	}

	/**
	 * Gets a property by it's key
	 * @param key the property's key
	 * @return the property if found, null otherwise
	 */
	public TLMessageProperty getProperty(String key) {
		for (TLMessageProperty p : properties) {
			if (p.key.equals(key)) {
				return p;
			}
		}
		
		return null;
	}
	
    public String getAgencyId() {
    	TLMessageProperty aidProp = getProperty("aid");
    	// An absent "aid" property yields an empty string instead of null.
    	return aidProp != null ? aidProp.val : "";
    }
    
	/**
	 * Returns if this message is today's message
	 * @return true if this is today's message, false otherwise
	 */
	public boolean isToday() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// The formatter uses the default time zone, so dat must start with yyyy-MM-dd for today
		// there.
		return dat.startsWith(sdf.format(new Date()));
	}

}
