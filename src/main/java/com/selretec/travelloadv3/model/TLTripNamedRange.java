package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Attribute;

/**
 * A named range of a trip
 *
 */
public class TLTripNamedRange implements Serializable {

	private static final long serialVersionUID = -3725756199205054261L;

	/**
	 * All four attributes are required when parsed.
	 */
	@Attribute
	public String nam, tid, sta, end;
	
	public Date getStartDate() {
		return DateUtils.getDateFromString(sta);
	}
	
	public Date getEndDate() {
		return DateUtils.getDateFromString(end);
	}
	
	public boolean isFuture() {
		// A range ending today still counts as future.
		return !getEndDate().before(DateUtils.getStartOfDay(new Date()).getTime());
	}
	
	/**
	 * Returns if this range contains a date.
	 * The time is ignored, so the date needs to be between the start date
	 * and end date.
	 * @param date the date to check
	 * @return true if this date is in the range, false otherwise
	 */
	public boolean containsDate(Date date) {
		// Both bounds are inclusive and span whole days; a null date throws.
		boolean c = !date.before(DateUtils.getStartOfDay(getStartDate()).getTime()) &&
						!date.after(DateUtils.getEndOfDay(getEndDate()).getTime());
		return c;
	}
}
