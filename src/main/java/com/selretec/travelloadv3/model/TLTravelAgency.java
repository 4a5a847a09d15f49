package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * Agency record; parsing also fills the remarks it contains.
 */
@Root(name = "dat")
public class TLTravelAgency implements Serializable {
	private static final long serialVersionUID = 5822896846747051051L;

	private static final String TAG = "TL.TLAgencyData";

	/**
	 * Not an XML attribute, so it stays 0 after a read unless set in code.
	 */
	public int id;

	/**
	 * The agency's name
	 */
	@Attribute(required = false)
	public String nam;

	/**
	 * The agency's telephone(s)
	 */
	@Attribute(required = false)
	public String tel = "";
	/**
	 * Both tel2 fields come from attributes of a nested tel2 element.
	 */
	@Attribute(name = "num", required = false)
	@Path("tel2")
	public String tel2Num = "";
	@Attribute(name = "txt", required = false)
	@Path("tel2")
	public String tel2Txt = "";
	/**
	 * The agency's email address
	 */
	@Attribute(required = false)
	public String eml = "";

	/**
	 * The agency's web site URL
	 */
	@Attribute(required = false)
	public String web = "";
	/**
	 * The agency's messages
	 */
	@ElementList(entry = "rem", inline = true, required = false)
	public List<TAMessage> messages;

	/**
	 * The agency's "tmg" text entries
	 */
	@ElementList(data = true, entry = "tmg", inline = true, required = false)
	public List<String> tmg = new ArrayList<String>();

	/**
	 * The agency's logo
	 */
	@Attribute(name = "lgo", required = false)
	public String logo = "";

	/**
	 * The agency's license
	 */
	@Attribute(required = false)
	public String lic;

	/**
	 * The agency's id
	 */
	@Attribute(required = false)
	public String aid;

	/**
	 * The logo's timestamp
	 */
	@Attribute(required = false)
	public String lts = "";

	/**
	 * Creates a new empty TLTravelAgency object
	 */
	public TLTravelAgency() {
		messages = new ArrayList<TAMessage>();
	}

	/**
	 * After the TLAgencyData is read, will propagate the current agency to all
	 * of it messages
	 */
	@Commit
	public void afterRead() {
		// Gives each remark a back reference, which TLMessage.valueOf needs for the agency id.
		for (TAMessage m : messages) {
			m.agency = this;
		}
	}

	@Override
	public String toString() {
		return "TLTravelAgency [id=" + id + ", nam=" + nam + ", tel=" + tel
				+ ", eml=" + eml + ", messages=" + messages + ", logo=" + logo
				+ ", lic=" + lic + ", aid=" + aid + ", lts=" + lts + "]";
	}

	/**
	 * Will parse the Logo's timestamp to a date object
	 * 
	 * @return a date object with the logo's timestamp
	 */
	public Date getLogoTimeStamp() {
		Date date = null;
		// An empty timestamp, or one that does not match "yyyy-MM-dd HH:mm:ss", yields null; a
		// null lts throws.
		if (!lts.isEmpty()) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.US);
				date = sdf.parse(lts);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

}
