/*
 * Models one calendar day read from a "day" XML element: its date string plus the events that
 * belong to it. After Simple XML fills the fields, the commit hook points each event back to this
 * day and drops the events the current user has blacklisted as banners. getEvents always hands out
 * a new list, with or without banners, while setEvents and add change the backing list itself.
 */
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
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "day")
public class TLDay implements Comparable<TLDay>, Serializable {
	private static final long serialVersionUID = -4103915782401500061L;
	
	private static final String TAG = "TL.TLDay.java";
	
	@Attribute
	public String ymd;
	
	@ElementList(inline = true, name = "evn")
	private List<TLEvent> events;
	
	public TLCalendar calendar;
	
	public TLDay() {
		this.events = new ArrayList<TLEvent>();
	}

    /**
     * Copy constructor takes calendar and date from the passed instance, but not its events.
     * {@link #setEvents(List)} and {@link #add(TLEvent)} have to be used to fill the events of the new instance.
     */
    public TLDay(TLDay day) {
        this.events = new ArrayList<TLEvent>();
        this.calendar = day.calendar;
        this.ymd = day.ymd;
    }

    @Override
	public String toString() {
		return "TLDay [ymd=" + this.ymd + ", events=" + this.events + "]";
	}

    @Override
	public int compareTo(TLDay another) {
		// Plain string order works as date order because fixed-width year-month-day strings sort
		// lexically in the same order as the dates they name.
		return this.ymd.compareTo(another.ymd);
	}

    @Commit
	public void afterRead(){
        for (final TLEvent event : events) {
            event.day = this;
        }

        // drop blacklisted banner events
        for (int i = events.size()-1; i >= 0; i--) {
            TLEvent event = events.get(i);
            if (User.getInstance().isBannerBlacklisted(event))
                events.remove(i);
        }
    }

	public Date getDate() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(this.ymd);
		} catch (ParseException e) {
			// A ymd that does not match yyyy-MM-dd ends up as an unchecked exception instead of a
			// null date.
			throw new RuntimeException(e);
		}
	}

	public List<TLEvent> getEvents(boolean includeBanner){
        if (includeBanner) {
			return new ArrayList<TLEvent>(events);
		} else {
			final List<TLEvent> list = new ArrayList<TLEvent>();
			for (final TLEvent e : events)
				if (!e.isBanner())
					list.add(e);
			return list;
		}
	}

    public void setEvents(List<TLEvent> events) {
        // Keeps the caller's list instance, so later add calls and the caller's own changes affect
        // the same list.
        this.events = events;
	}
	
	public boolean add(TLEvent event) {
		return this.events.add(event);
	}
}
