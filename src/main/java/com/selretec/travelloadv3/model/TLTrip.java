package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Attribute;

public class TLTrip implements Serializable {

	private static final long serialVersionUID = -2951932418709703810L;

	@Attribute(required = false)
	public String dat, cxl, tcd, ted, oid, tid, aid, agn, oti, ott;

	/**
	 * "new" is a Java keyword, so the attribute maps to another field name.
	 */
	@Attribute(name = "new", required = false)
	public String newValue = "false";

	public TLTrip() {
		super();
		oti = "";
		ott = "";
	}

	/**
	 * Returns if this trip is a new trip
	 * 
	 * @return true if this is a new trip, false otherwise
	 */
	public boolean isNew() {
		// Only "true" in any case gives true; anything else, including null, gives false.
		return Boolean.valueOf(newValue);
	}

	/**
	 * Returns the start date of this trip
	 * 
	 * @return the trip's start date
	 */
	public Date getStartDate() {
		return DateUtils.getDateFromString(dat);
	}

	/**
	 * Returns the end date of this trip
	 * 
	 * @return the trip's end date
	 */
	public Date getEndDate() {
		return DateUtils.getDateFromString(ted);
	}

	/**
	 * Returns the creation date of this trip
	 * 
	 * @return the trip's creation date
	 */
	public Date getCreationDate() {
		return DateUtils.getDateFromString(tcd);
	}

	public boolean isFuture() {
		// Still future while the end date is at or after today's midnight, so a trip ending today
		// counts.
		return !getEndDate().before(DateUtils.getStartOfDay(new Date()).getTime());
	}

	public boolean containsDate(Date date) {
		// Widens to whole days, from midnight of the start day to the end of the last day.
		return !date.before(DateUtils.getStartOfDay(getStartDate()).getTime())
				&& !date.after(DateUtils.getEndOfDay(getEndDate()).getTime());
	}

	/**
	 * Returns if this trip was cancelled or not
	 * 
	 * @return true if this trip was cancelled, false otherwise
	 */
	public boolean isCancelled() {
		return "y".equals(cxl);
	}

	/**
	 * Gets the agency of this trip
	 * 
	 * @return the agency of this trip
	 */
	public TLTravelAgency getAgency() {
		// Looks the agency up by aid in the future itinerary, not in the trip itself.
		TLItinerary itinerary = TLItinerary.getFutureItinerary();
		return itinerary.getAgency(aid);
	}
}
