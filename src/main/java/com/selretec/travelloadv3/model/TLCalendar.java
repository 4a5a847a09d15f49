/*
 * Holds the days of an itinerary calendar parsed by Simple XML and offers event navigation across
 * them. afterRead links each parsed day back to this calendar. Most queries go through getDays or
 * getAllEvents, which use isFutureCalendar to choose between all days and only the days from today
 * on. getDaysAllTime builds fresh TLDay copies, so callers work on copies rather than the stored
 * list. The static addEmptyDayEvent inserts a placeholder day into such a list in date order.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.util.Log;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

public class TLCalendar implements Serializable {
	
	private static final String TAG = "TL.TLCalendar.java";
	private static final long serialVersionUID = 5797810730242629180L;

	
	@Attribute(required=false)
	public String sta;
	@Attribute(required=false)
	public String end;
	public String thc;
	
	public String iId;
	public String lastUpdate;
	
	
	public TLItinerary itinerary;
	/**
	 * Package-private and not XML-mapped; when true, day and event queries drop days before today.
	 */
	boolean isFutureCalendar;
	
	@ElementList(name="day", inline=true,required=false)
	private List<TLDay> days = new ArrayList<TLDay>();

	
	public String toString() {
		return "TLCalendar [iId="+iId+", sta="+sta+", end="+end+", thc="+thc+", lastUpdate="+lastUpdate+", days="+days+"]";
	}
	
	/**
	 * Runs after parsing, so every parsed day can reach its calendar.
	 */
	@Commit
	public void afterRead() {
		for (TLDay day:days) {
			day.calendar = this;
		}
	}
	
	/**
	 * Returns null only when getDays gives no days; otherwise it reads the last day's event list
	 * at size()-1.
	 */
	public TLEvent getLastEvent() {
		TLEvent result = null;
		List<TLDay> dayList = this.getDays(false);
		if (!dayList.isEmpty()) {
			List<TLEvent> eventList = dayList.get(dayList.size()-1).getEvents(false);
			result = eventList.get(eventList.size()-1);
		}
		return result;
	}
	
	/**
	 * Mirrors getLastEvent using the first day and its first event; with isFutureCalendar set,
	 * that is the first event from today on.
	 */
	public TLEvent getFirstEvent() {
		TLEvent result = null;
		List<TLDay> dayList = this.getDays(false);
		if (!dayList.isEmpty()) {
			List<TLEvent> eventList = dayList.get(0).getEvents(false);
			result = eventList.get(0);
		}
		return result;
	}
	
	/**
	 * A null or empty cid returns null at once; otherwise the first event whose cid matches,
	 * ignoring case, is returned in getAllEvents order.
	 */
	public TLEvent getEvent(String cid) {
		TLEvent result = null;
		if (cid != null && !"".equals(cid)) {
			List<TLEvent> eventList = getAllEvents();
			for (TLEvent event:eventList) {
				if (event.cid.equalsIgnoreCase(cid)) {
					result = event;
					break;
				}
			}
		}
		return result;
	}
	
	public boolean isEmpty() {
		return this.days.isEmpty(); 
	}
	
	/**
	 * Finds the event with indexOf, that is by equals, in the list from getAllEvents; it returns
	 * null when the event is not found or is the last one.
	 */
	public TLEvent getNextEvent(TLEvent event) {
		TLEvent result = null;
		List<TLEvent> eventList = getAllEvents();
		int index = eventList.indexOf(event);
		if (index!=-1) {
			if (index+1<eventList.size()) {
				result = eventList.get(index+1);
			}
		}
		return result;
	}
	
	/**
	 * Uses the same lookup as getNextEvent but steps back; the first event or an unknown one gives
	 * null.
	 */
	public TLEvent getPreviousEvent(TLEvent event) {
		TLEvent result = null;
		List<TLEvent> eventList = getAllEvents();
		int index = eventList.indexOf(event);
		if (index!=-1) {
			if (index-1>=0) {
				result = eventList.get(index-1);
			}
		}
		return result;
	}
	
	/**
	 * getAllEventsFuture never returns null, so the null branch runs only for non-future
	 * calendars, which flatten every day's events in day order.
	 */
	public List<TLEvent> getAllEvents() {
		List<TLEvent> result = isFutureCalendar ? getAllEventsFuture() : null;
		if (result==null) {
			result = new ArrayList<TLEvent>();
			if (days!=null) {
				for (TLDay day:days) {			
					result.addAll(day.getEvents(false));
				}
			} 
		}
		return result;
	}
	
	public List<TLEvent> getAllEventsFuture() {
		List<TLEvent> result = new ArrayList<TLEvent>();
		for (TLDay day:this.getDaysFuture(false)) {			
			result.addAll(day.getEvents(false));
		}
		return result;
	}
	
	/**
	 * Returns null when lastUpdate is null or does not match yyyy-MM-dd HH:mm:ss; a parse error is
	 * passed to ErrorUtils with a null first argument.
	 */
	public Date getLastUpdate() {
		Date result = null;
		if (lastUpdate!=null) {
			try {
				SimpleDateFormat sdf = 
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
				result = sdf.parse(lastUpdate);
			} catch (ParseException e) {
				ErrorUtils.handleExceptions(null, e);
			}
		}
		return result;
	}
	
	public List<TLDay> getDays(boolean addBanner) {
		return isFutureCalendar ? getDaysFuture(addBanner) : getDaysAllTime(addBanner);
	}
	
	/**
	 * Compares julian day numbers, so the time of day is ignored: a day dated today is kept even
	 * if its events are already past.
	 */
	public List<TLDay> getDaysFuture(boolean addBanner) {

		List<TLDay> result = new ArrayList<TLDay>();
		Date today = new Date();
		List<TLDay> allDayList = this .getDaysAllTime(addBanner);
		for (TLDay day:allDayList) {
			if (DateUtils.julianDay(day.getDate()) >= 
					DateUtils.julianDay(today)) {
				result.add(day);
			}
		}
		return result;
	}
	
	/**
	 * Expects result in ascending date order. The loop returns the list unchanged on an exact day
	 * match and stops at the first later day, so i is that day's index; if no day is later, i ends
	 * at size() and the new day is appended. For example, days 10 and 12 with date 11 stop at i=1,
	 * so the new day goes between them. The list is changed in place and also returned.
	 */
	public static List<TLDay> addEmptyDayEvent(Context context, List<TLDay> result, Date date) {
		
		int i;
		for (i=0;i<result.size();i++) {
			TLDay day = result.get(i);
			if (DateUtils.julianDay(day.getDate())==DateUtils.julianDay(date)) {
				// day already present, nothing to add
				return result;
			} else if (DateUtils.julianDay(day.getDate())>DateUtils.julianDay(date)) {
				break;
			}
		}
		
		// Insert new day before the first later day, or at the end
		Log.v(TAG, "Add empty event for new day");
		TLDay newDay = new TLDay();
		String ymd = DateUtils.getStringFromDate(date);
		newDay.ymd = ymd;
		// The placeholder event is linked both ways: it is added to the day and given the day as
		// its parent.
		TLEvent event = getNoContentEvent(context);
		newDay.add(event);
		event.day=newDay;
		result.add(i, newDay);
		
		return result;
	}

	/**
	 * Builds a placeholder with cid noContent and types EMPTY and JOIN, takes its two texts from
	 * app resources, and sets dti to the current hour and minute.
	 */
	private static TLEvent getNoContentEvent(Context context) {
		// Cloud event: join, no content
		
		TLEvent result = new TLEvent();		
		result.cid = "noContent";
		result.ctp = "EMPTY";
		result.etp = "JOIN";
		result.sum = context.getString(R.string.itin_hint);
		result.dlo = context.getString(R.string.itin_empty);
		Calendar cal = Calendar.getInstance();
		// %02d pads with zeros, so 9:05 gives "09:05".
		result.dti = String.format("%02d:%02d",cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
		result.index=0;
				
		return result;
	}
	
	/**
	 * Replaces the list as given; unlike parsed days, these days do not get calendar set, because
	 * afterRead is not run.
	 */
	public void setDays(List<TLDay> days) {
		this.days = days;
	}

	/**
	 * Builds a new TLDay for each stored day through its copy constructor and sets the events from
	 * getEvents(addBanner) on it. Callers can therefore change the returned list without touching
	 * days; the list is presized to the day count.
	 */
	public List<TLDay> getDaysAllTime(boolean addBanner) {
		ArrayList<TLDay> result = new ArrayList<TLDay>(days.size());
		for (TLDay day:days) {
			TLDay newDay = new TLDay(day);			
			newDay.setEvents(day.getEvents(addBanner));
			result.add(newDay);
		}
		return result;
	}
}
