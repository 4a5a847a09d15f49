/*
 * Represents one calendar entry of an itinerary, read from an "evn" XML element by Simple XML. The
 * entry is one side of a booked or planned component: an opening side, a closing side, a joined
 * single entry or a banner. The day back-reference and cid link each event to its calendar and its
 * component. Through that link it works out its times, locations, address data, cities, booking,
 * display names, icons and map markers. Times come from the component's ddt/adt values. When only
 * a date is given, a default or neighbour-derived time of day is added. Equality and hashing are
 * based on toString.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.annotation.Nullable;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name="evn")
public class TLEvent implements Serializable, Cloneable
{
	private static final long serialVersionUID = 5131031543820848830L;

	private static final String TAG = "TL.TLEvent.java";

	// Event types
	public static final String CTP_RAIL = "RAIL";
	/**
	 * Every CTP_RAIL* variant, including the rail-and-fly one, counts as rail in isRail and is
	 * looked up with the rail station keys for addresses.
	 */
	public static final String CTP_RAILBUS = "RAILBUS";
	public static final String CTP_RAILSHIP = "RAILSHIP";
	public static final String CTP_RAILWALK = "RAILWALK";
	public static final String CTP_RAILANDFLY = "RAILANDFLY";

	public static final String CTP_FLIGHT = "FLIGHT";

	/**
	 * WALK and DRIVE are grouped by isWalkDrive, which makes getSummary ignore sum and use the
	 * type name.
	 */
	public static final String CTP_WALK = "WALK";
	public static final String CTP_DRIVE = "DRIVE";
	public static final String CTP_GENERIC = "EVENT";
	/**
	 * EMPTY entries get empty time strings and no-content icons, and are never reported as
	 * manually added.
	 */
	public static final String CTP_EMPTY = "EMPTY";
	/**
	 * HOTEL, RESTAURANT and CAR count as stationary in isStationary. Hotel and car also get the
	 * special start/end date rules.
	 */
	public static final String CTP_HOTEL = "HOTEL";
	public static final String CTP_RESTAURANT = "RESTAURANT";
	public static final String CTP_CAR = "CAR";

	/**
	 * OPEN and CLOS mark the two sides of one component and share a cid. JOIN is its own opposite,
	 * and BANNER events produce no map markers.
	 */
	public static final String ETP_OPEN = "OPEN";
	public static final String ETP_CLOSE = "CLOS";
	public static final String ETP_JOIN = "JOIN";
	public static final String ETP_BANNER = "BANNER";

	public static final String CID_NO_CONTENT = "noContent";

	// Attributes
	@Attribute(required = false)
	public String cxl;
	@Attribute(required = false)
	public String cx2 = "";
	@Attribute(required = false)
	public String cx1 = "";
	@Attribute(required = false)
	public String aib = "";
	@Attribute(required = false)
	public String dib = "";
	@Attribute(required = false)
	public String aac = "";
	@Attribute(required = false)
	public String dac = "";
	@Attribute(required = false)
	public String alo = "";
	@Attribute(required = false)
	public String dlo = "";
	@Attribute(required = false)
	public String mtn;
	@Attribute(required = false)
	public String ati;
	@Attribute(required = false)
	public String dti;
	/**
	 * Required by Simple XML when reading. The constructor sets it to "" so that etp.equals calls
	 * work on events built in code.
	 */
	@Attribute
	public String etp; // Can't be null
	/**
	 * Key of the component in the itinerary. getBooking uses only the part before the first "/".
	 */
	@Attribute(required = false)
	public String cid;
	@Attribute(required = false)
	public String ctp;
	@Attribute(required = false)
	public String sum = "";
	@Attribute(required = false)
	public String nam = "";
	/**
	 * Mapped to the XML attribute "new", which cannot be a Java field name. isNew() treats only
	 * "y" as true.
	 */
	@Attribute(name = "new",required = false)
	public String isNew = "";
	/**
	 * "y" marks an entry as manually added; isManuallyAdded checks it.
	 */
	@Attribute(required = false)
	public String man = "";// manually entered (not from the XML feed)

	/**
	 * Not mapped to XML, so it has to be assigned after reading. getComponent, getOpposite, the
	 * neighbour lookups, the city lookups and isToday all dereference it.
	 */
	public TLDay day;
	public int index;

	/**
	 * Inline list of banner locations. It defaults to an empty list, so afterRead never meets
	 * null.
	 */
	@ElementList(inline=true,required=false)
	public List<TLBannerLocation> loc = new ArrayList<TLBannerLocation>(0);

	/**
	 * Simple XML calls this after filling the fields, so each banner location can reach its owning
	 * event.
	 */
	@Commit
	public void afterRead()
	{
		for(TLBannerLocation l : loc)
			l.bannerEvent = this;
	}

	/**
	 * Fields without an initializer are set to "" so that isEmpty and equals calls on them do not
	 * fail. cxl stays null, which isCancelledBookingEvent tolerates because it calls "y".equals.
	 */
	public TLEvent()
	{
		sum = "";
		mtn = "";
		ati = "";
		dti = "";
		cid = "";
		ctp = "";
		etp = "";
	}

	public boolean isNoContentTodayHint()
	{
		return CID_NO_CONTENT.equals(cid);
	}

	// start section (GETTERS)

	public Date getDepartureDate()
	{
		Date departureDate = null;
		// The pattern needs both date and time, so a date-only ddt fails here and falls into the
		// catch branch.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		try
		{
			departureDate = sdf.parse(getComponent().ddt);
		}
		catch (Exception e)
		{
			TLEvent previousEvent;
			// Non-hotel events with a date-only value get midday.
			String additionalTime = "12:00";
			if(CTP_HOTEL.equals(ctp))
			{
				additionalTime = DateUtils.CHECK_IN_TIME;
				// A hotel's check-in moves later when a moving event ends on this day. The new
				// time is that event's arrival plus 15 minutes, used only if it is 18:00 or later.
				// Example: arrival 19:50 gives 20:05, which is used. Arrival 14:00 gives 14:15, so
				// CHECK_IN_TIME stays.
				if((previousEvent=getPreviousEvent())!=null&&!previousEvent.isStationary()&&DateUtils.isSameDay(day.getDate(),previousEvent.getEndDate()))
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(previousEvent.getArrivalDate());
					calendar.add(Calendar.MINUTE,15);
					if(calendar.get(Calendar.HOUR_OF_DAY)>=18)
						additionalTime = new SimpleDateFormat("HH:mm",Locale.US).format(calendar.getTime());
				}
			}
			// Retries with the appended time. If that also fails, the first exception is reported
			// and the current time is returned, so callers always get a non-null date.
			try{departureDate = sdf.parse(getComponent().ddt+" "+additionalTime);}
			catch (Exception e1){ErrorUtils.handleExceptions(null,"event: "+toString()+"\ncomponent: "+getComponent(),e);departureDate=new Date();}
		}
		return departureDate;
	}

	/**
	 * Stationary types are excluded as neighbours when adjusting hotel check-in and check-out
	 * times.
	 */
	private boolean isStationary()
	{return CTP_CAR.equals(ctp)||CTP_HOTEL.equals(ctp)||CTP_RESTAURANT.equals(ctp);}

	public Date getArrivalDate()
	{
		Date arrivalDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		try
		{
			arrivalDate = sdf.parse(getComponent().adt); 
		}
		catch (Exception e)
		{
			TLEvent nextEvent;
			String additionalTime = "12:00";
			if(CTP_HOTEL.equals(ctp))
			{
				additionalTime = DateUtils.CHECK_OUT_TIME;
				// A hotel's check-out moves earlier when a moving event starts on this day. The
				// new time is that event's departure minus 30 minutes, used only if it is before
				// 08:00. Example: departure 07:10 gives 06:40, which is used. Departure 09:00
				// gives 08:30, so CHECK_OUT_TIME stays.
				if((nextEvent=getNextEvent())!=null&&!nextEvent.isStationary()&&DateUtils.isSameDay(day.getDate(),nextEvent.getStartDate()))
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(nextEvent.getDepartureDate());
					calendar.add(Calendar.MINUTE,-30);
					if(calendar.get(Calendar.HOUR_OF_DAY)<8)
						additionalTime = new SimpleDateFormat("HH:mm",Locale.US).format(calendar.getTime());
				}
			}
			try{arrivalDate = sdf.parse(getComponent().adt+" "+additionalTime);}
			catch (Exception e1){ErrorUtils.handleExceptions(null,"event: "+toString()+"\ncomponent: "+getComponent(),e);arrivalDate=new Date();}
		}
		return arrivalDate;
	}

	public Date getStartDate()
	{
		// && binds tighter than ||, so only a hotel or car CLOS event starts at its arrival date;
		// everything else starts at departure. Example: HOTEL/CLOS uses arrival, HOTEL/OPEN uses
		// departure, FLIGHT/CLOS uses departure.
		return !ctp.equals(CTP_HOTEL) && !ctp.equals(CTP_CAR) || !etp.equals(ETP_CLOSE) ? getDepartureDate() : getArrivalDate();
	}

	public Date getEndDate()
	{
		Date date = getArrivalDate();
		// Hotel and car events end 15 minutes after their reference time: departure for OPEN,
		// arrival otherwise. Example: a hotel OPEN with check-in 15:00 ends at 15:15. Other types
		// end exactly at arrival.
		if (ctp.equals(CTP_HOTEL) || ctp.equals(CTP_CAR))
		{
			if (etp.equals(ETP_OPEN))
				date = getDepartureDate();
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.add(Calendar.MINUTE, 15);
			date = c.getTime();
		}
		return date;
	}

	public String getStartTimeString()
	{
		String s = "";
		if (!TLEvent.CTP_EMPTY.equals(ctp))
		{
			// "-" shows that neither time attribute is set; EMPTY entries return "". Formatting
			// uses the device locale.
			if (dti.isEmpty() && ati.isEmpty())
				s = "-";
			else
			{
				SimpleDateFormat sdf7 = new SimpleDateFormat("HH:mm", Locale.getDefault());
				s = sdf7.format(getStartDate());
			}
		}
		return s;
	}

	public String getEndTimeString()
	{
		String s = "";
		if (!TLEvent.CTP_EMPTY.equals(ctp))
		{
			if (dti.isEmpty() && ati.isEmpty())
				s = "-";
			else
			{
				SimpleDateFormat sdf7 = new SimpleDateFormat("HH:mm", Locale.getDefault());
				s = sdf7.format(getEndDate());
			}
		}
		return s;
	}

	public LatLng getDepartureLocation()
	{
		// The database returns a map keyed "dep" and "arr"; a missing key yields null.
		return TLApplication.getDB().getLocation(this).get("dep");
	}

	public LatLng getArrivalLocation()
	{
		return TLApplication.getDB().getLocation(this).get("arr");
	}

	@Deprecated
	public LatLng getStartLocation()
	{
		// Falls back to the arrival side, so the result is null only when neither side has
		// coordinates.
		LatLng location = getDepartureLocation();
		if (location == null)
			location = getArrivalLocation();
		return location;
	}

	@Deprecated
	public LatLng getEndLocation()
	{
		LatLng location = getArrivalLocation();
		if (location == null)
			location = getDepartureLocation();
		return location;
	}

	@Deprecated
	@SuppressWarnings("unused")
	public String getStartLocationString()
	{
		// Same fallback on the raw location names, using the departure name unless it is empty.
		return dlo.isEmpty() ? alo : dlo;
	}

	@Deprecated
	@SuppressWarnings("unused")
	public String getEndLocationString()
	{
		return alo.isEmpty() ? dlo : alo;
	}

	// end section (GETTERS)

	@Override public String toString()
	{return "TLEvent [etp=" + etp + ", ctp=" + ctp + ", cid=" + cid + ", dti=" + dti + ", ati=" + ati + ", mtn=" + mtn + ", sum=" + sum + ", dlo=" + dlo + ", alo=" + alo + ", dib=" + dib + ", aib=" + aib + ", cx1=" + cx1 + ", cx2=" + cx2 + ", dac=" + dac + ", aac=" + aac + ", man=" + man + ", isNew=" + isNew + "]";}

	public String getDescription()
	{return TLEventManager.getEventDescription(this);}

	public boolean isRail()
	{return CTP_RAIL.equals(ctp)||CTP_RAILWALK.equals(ctp)||CTP_RAILBUS.equals(ctp)||CTP_RAILSHIP.equals(ctp)||CTP_RAILANDFLY.equals(ctp);}

	public boolean isWalkDrive()
	{return CTP_WALK.equals(ctp)||CTP_DRIVE.equals(ctp);}

	/**
	 * @param	xmlFlagOnly	if <code>true</code> it will check the <code>man</code> attribute of the event, (default) otherwise it will discriminate on the CTP
	 */
	public boolean isManuallyAdded(boolean xmlFlagOnly)
	{
		// EMPTY is never manual. With xmlFlagOnly only man == "y" counts. Otherwise walk, drive,
		// restaurant and generic types also count, but only when the event is not a booking, which
		// requires a trip lookup in the future itinerary.
		boolean manuallyAdded = false;

		if (!CTP_EMPTY.equals(ctp))
			if (xmlFlagOnly)
				manuallyAdded |= "y".equals(man);
			else
				if (!isBooking() && (CTP_WALK.equals(ctp) || CTP_DRIVE.equals(ctp) || CTP_RESTAURANT.equals(ctp) || CTP_GENERIC.equals(ctp) || "y".equals(man)))
					manuallyAdded = true;

		return manuallyAdded;
	}

	public boolean isNew()
	{return "y".equals(isNew);}

	public boolean isCancelledBookingEvent()
	{return "y".equals(cxl);}

	public boolean hasEnoughDataForRailStats()
	{return dlo.length()>0&&alo.length()>0&&dti.length()>0&&ati.length()>0;}

	/**
	 * Orders events by dti, or ati when dti is empty, using plain string comparison. If either
	 * time is empty or both are equal, it orders by etp string, so CLOS sorts before JOIN and JOIN
	 * before OPEN.
	 */
	public static class MapEventComparator implements Comparator<TLEvent>
	{
		public int compare(TLEvent lhs, TLEvent rhs)
		{
			final String lhsTime = !"".equals(lhs.dti)?lhs.dti:lhs.ati;
			final String rhsTime = !"".equals(rhs.dti)?rhs.dti:rhs.ati;
			if(!"".equals(lhsTime)&&!"".equals(rhsTime))
			{
				final int compareTimes = lhsTime.compareTo(rhsTime);
				if (compareTimes != 0)
					return compareTimes;
			}
			return lhs.etp.compareTo(rhs.etp);
		}
	}

	/**
	 * toString covers etp, ctp, cid, times, locations and flags, but not cxl, nam, day, index or
	 * loc. Events with identical attributes on different days are therefore equal and share a
	 * hashCode.
	 */
	@Override public boolean equals(Object o)
	{
		if (o instanceof TLEvent)
		{
			TLEvent e = (TLEvent) o;
			return this.toString().equals(e.toString());
		}
		return false;
	}

	@Override public int hashCode()
	{return this.toString().hashCode();}

	/**
	 * Scans every event of the calendar for the same cid with a different etp and returns the
	 * first match. JOIN events, or events without a partner, return themselves.
	 */
	public TLEvent getOpposite()
	{
		if (etp.equals(ETP_JOIN))
			return this;
		TLCalendar calendar = day.calendar;
		for (TLEvent event : calendar.getAllEvents())
			if (event.cid.equals(cid) && !event.etp.equals(etp))
				return event;
		return this;
	}

	public TLEvent getOpenEvent()
	{
		if (etp.equals(ETP_OPEN))
			return this;
		else
			return getOpposite();
	}

	public TLEvent getCloseEvent()
	{
		if (etp.equals(ETP_CLOSE))
			return this;
		else
			return getOpposite();
	}

	/**
	 * Requires the database to hold coordinates for the chosen side; the feature name is the raw
	 * dlo or alo.
	 */
	public Address getAddress(boolean isDeparture)
	{
		Address address = new Address(Locale.getDefault());
		address.setFeatureName(isDeparture ? dlo : alo);
		final HashMap<String, LatLng> locations = TLApplication.getDB().getLocation(this);
		address.setLatitude(locations.get(isDeparture ? "dep" : "arr").latitude);
		address.setLongitude(locations.get(isDeparture ? "dep" : "arr").longitude);
		return address;
	}

	public TLEvent getNextEvent()
	{
		TLCalendar calendar = day.calendar;
		return calendar.getNextEvent(this);
	}

	public TLEvent getPreviousEvent()
	{
		TLCalendar calendar = day.calendar;
		return calendar.getPreviousEvent(this);
	}

	public String getSummary()
	{
		TLApplication.getAppContext();
		// Non-walk/drive events show sum, falling back to the localized type name when sum is
		// empty.
		return isWalkDrive() ? getComponentTypeName() : (sum.isEmpty() ? getComponentTypeName() : sum);
	}

	public String getComponentTypeName()
	{
		String name = "";
		Context context = TLApplication.getAppContext();
		// Matching ignores case. An unknown ctp, EMPTY included, logs an error with a stack trace
		// and returns "".
		if (CTP_WALK.equalsIgnoreCase(ctp))
			name = context.getString(R.string.walk);
		else if (CTP_DRIVE.equalsIgnoreCase(ctp))
			name = context.getString(R.string.drive);
		else if (CTP_FLIGHT.equalsIgnoreCase(ctp))
			name = context.getString(R.string.flight);
		else if (CTP_CAR.equalsIgnoreCase(ctp))
			name = context.getString(R.string.car);
		else if (CTP_HOTEL.equalsIgnoreCase(ctp))
			name = context.getString(R.string.hotel);
		else if (CTP_RESTAURANT.equalsIgnoreCase(ctp))
			name = context.getString(R.string.restaurant);
		else if (CTP_GENERIC.equalsIgnoreCase(ctp))
			name = context.getString(R.string.generic);
		else if (CTP_RAIL.equalsIgnoreCase(ctp))
			name = context.getString(R.string.rail);
		else if (CTP_RAILBUS.equalsIgnoreCase(ctp))
			name = context.getString(R.string.bus);
		else if (CTP_RAILSHIP.equalsIgnoreCase(ctp))
			name = context.getString(R.string.ship);
		else if (CTP_RAILWALK.equalsIgnoreCase(ctp))
			name = context.getString(R.string.walk);
		else if (CTP_RAILANDFLY.equalsIgnoreCase(ctp))
			name = context.getString(R.string.flight);
		else
		{
			name = "";
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
		}
		return name;
	}

	public int getMapIcon()
	{
		// Unknown types fall back to pin_default after logging. Flight and rail-and-fly share the
		// departure pin here.
		int id = R.drawable.map_walk;
		if (CTP_WALK.equalsIgnoreCase(ctp))
			id = R.drawable.map_walk;
		else if (CTP_DRIVE.equalsIgnoreCase(ctp))
			id = R.drawable.map_drive;
		else if (CTP_FLIGHT.equalsIgnoreCase(ctp))
			id = R.drawable.map_departure;
		else if (CTP_CAR.equalsIgnoreCase(ctp))
			id = R.drawable.map_rental_car;
		else if (CTP_HOTEL.equalsIgnoreCase(ctp))
			id = R.drawable.map_hotel;
		else if (CTP_RESTAURANT.equalsIgnoreCase(ctp))
			id = R.drawable.map_restaurant;
		else if (CTP_GENERIC.equalsIgnoreCase(ctp))
			id = R.drawable.map_generic;
		else if (CTP_RAIL.equalsIgnoreCase(ctp))
			id = R.drawable.map_rail;
		else if (CTP_RAILBUS.equalsIgnoreCase(ctp))
			id = R.drawable.map_bus;
		else if (CTP_RAILSHIP.equalsIgnoreCase(ctp))
			id = R.drawable.map_ship;
		else if (CTP_RAILWALK.equalsIgnoreCase(ctp))
			id = R.drawable.map_walk;
		else if (CTP_RAILANDFLY.equalsIgnoreCase(ctp))
			id = R.drawable.map_departure;
		else
		{
			id = R.drawable.pin_default;
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
		}

		return id;
	}

	public int getIconBig()
	{
		// Unlike getMapIcon, rail-and-fly uses the rail icon, and an unknown type yields resource
		// id 0.
		int res = R.drawable.walk_big;
		if(CTP_WALK.equalsIgnoreCase(ctp))
			res=R.drawable.walk_big;
		else if(CTP_DRIVE.equalsIgnoreCase(ctp))
			res=R.drawable.drive_big;
		else if(CTP_FLIGHT.equalsIgnoreCase(ctp))
			res=R.drawable.flight_big;
		else if(CTP_CAR.equalsIgnoreCase(ctp))
			res=R.drawable.car_big;
		else if(CTP_HOTEL.equalsIgnoreCase(ctp))
			res=R.drawable.hotel_big;
		else if(CTP_RESTAURANT.equalsIgnoreCase(ctp))
			res=R.drawable.restaurant_big;
		else if(CTP_GENERIC.equalsIgnoreCase(ctp))
			res=R.drawable.generic_big;
		else if(CTP_RAIL.equalsIgnoreCase(ctp))
			res=R.drawable.rail_big;
		else if(CTP_RAILBUS.equalsIgnoreCase(ctp))
			res=R.drawable.bus_big;
		else if(CTP_RAILSHIP.equalsIgnoreCase(ctp))
			res=R.drawable.ship_big;
		else if(CTP_RAILWALK.equalsIgnoreCase(ctp))
			res=R.drawable.walk_big;
		else if(CTP_RAILANDFLY.equalsIgnoreCase(ctp))
			res=R.drawable.rail_big;
		else if(CTP_EMPTY.equalsIgnoreCase(ctp))
			res=R.drawable.no_content_big;
		else
		{
			res = 0;
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
		}
		return res;
	}

	public int getIconSmall()
	{
		// Same mapping as getIconBig for the small variants, including 0 for unknown types.
		int res = R.drawable.walk_small;
		if(CTP_WALK.equalsIgnoreCase(ctp))
			res=R.drawable.walk_small;
		else if(CTP_DRIVE.equalsIgnoreCase(ctp))
			res=R.drawable.drive_small;
		else if(CTP_FLIGHT.equalsIgnoreCase(ctp))
			res=R.drawable.flight_small;
		else if(CTP_CAR.equalsIgnoreCase(ctp))
			res=R.drawable.car_small;
		else if(CTP_HOTEL.equalsIgnoreCase(ctp))
			res=R.drawable.hotel_small;
		else if(CTP_RESTAURANT.equalsIgnoreCase(ctp))
			res=R.drawable.restaurant_small;
		else if(CTP_GENERIC.equalsIgnoreCase(ctp))
			res=R.drawable.generic_small;
		else if(CTP_RAIL.equalsIgnoreCase(ctp))
			res=R.drawable.rail_small;
		else if(CTP_RAILBUS.equalsIgnoreCase(ctp))
			res=R.drawable.bus_small;
		else if(CTP_RAILSHIP.equalsIgnoreCase(ctp))
			res=R.drawable.ship_small;
		else if(CTP_RAILWALK.equalsIgnoreCase(ctp))
			res=R.drawable.walk_small;
		else if(CTP_RAILANDFLY.equalsIgnoreCase(ctp))
			res=R.drawable.rail_small;
		else if(CTP_EMPTY.equalsIgnoreCase(ctp))
			res=R.drawable.no_content_small;
		else
		{
			res = 0;
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
		}
		return res;
	}

	public int getIconWhite()
	{
		// Same mapping for the white variants.
		int res = R.drawable.walk_white;
		if(CTP_WALK.equalsIgnoreCase(ctp))
			res=R.drawable.walk_white;
		else if(CTP_DRIVE.equalsIgnoreCase(ctp))
			res=R.drawable.drive_white;
		else if(CTP_FLIGHT.equalsIgnoreCase(ctp))
			res=R.drawable.flight_white;
		else if(CTP_CAR.equalsIgnoreCase(ctp))
			res=R.drawable.car_white;
		else if(CTP_HOTEL.equalsIgnoreCase(ctp))
			res=R.drawable.hotel_white;
		else if(CTP_RESTAURANT.equalsIgnoreCase(ctp))
			res=R.drawable.restaurant_white;
		else if(CTP_GENERIC.equalsIgnoreCase(ctp))
			res=R.drawable.generic_white;
		else if(CTP_RAIL.equalsIgnoreCase(ctp))
			res=R.drawable.rail_white;
		else if(CTP_RAILBUS.equalsIgnoreCase(ctp))
			res=R.drawable.bus_white;
		else if(CTP_RAILSHIP.equalsIgnoreCase(ctp))
			res=R.drawable.ship_white;
		else if(CTP_RAILWALK.equalsIgnoreCase(ctp))
			res=R.drawable.walk_white;
		else if(CTP_RAILANDFLY.equalsIgnoreCase(ctp))
			res=R.drawable.rail_white;
		else if(CTP_EMPTY.equalsIgnoreCase(ctp))
			res=R.drawable.no_content_white;
		else
		{
			res = 0;
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
		}
		return res;
	}


	public ArrayList<TLEventMapMarker> getMapMarkers()
	{
		ArrayList<TLEventMapMarker> list = new ArrayList<TLEventMapMarker>();
		// Produces nothing, or exactly two markers: one at the start location and one at the end
		// location. When only one side has coordinates, both markers sit at the same point.
		if (!isBanner() && getStartLocation() != null && getEndLocation() != null) // some events don't have valid coordinates
		{
			list.add(new TLEventMapMarker()
			{
				// Captures the outer event so the map can map a tapped marker back to it via
				// getEvent.
				private TLEvent event = TLEvent.this;
				private transient Marker marker;

				public String getName()
				{return getSummary();}

				public String getSnippet()
				{return getDepartureAddressString();}

				public int getDrawableResId()
				{return getMapIcon();}

				// Coordinates are re-read from the database on every call rather than stored.
				public double getLat()
				{return getStartLocation().latitude;}

				public double getLon()
				{return getStartLocation().longitude;}

				// The map marker is held per marker object and marked transient, so it is not
				// serialized.
				public void setMarker(Marker marker)
				{this.marker = marker;}

				@Override
				public Marker getMarker()
				{return marker;}

				@Override
				public TLEvent getEvent()
				{return event;}
			});
			// The end marker uses the arrival address as its snippet and getEndLocation for its
			// position.
			list.add(new TLEventMapMarker()
			{
				private TLEvent event = TLEvent.this;
				private transient Marker marker;

				public String getName()
				{return getSummary();}

				public String getSnippet()
				{return getArrivalAddressString();}

				public int getDrawableResId()
				{return getMapIcon();}

				public double getLat()
				{return getEndLocation().latitude;}

				public double getLon()
				{return getEndLocation().longitude;}

				public void setMarker(Marker marker)
				{this.marker = marker;}

				@Override
				public Marker getMarker()
				{return marker;}

				@Override
				public TLEvent getEvent()
				{return event;}
			});
		}
		return list;
	}

	public boolean isEtpOpen()
	{return ETP_OPEN.equalsIgnoreCase(etp);}

	public boolean isEtpClose()
	{return ETP_CLOSE.equalsIgnoreCase(etp);}

	public boolean isEtpJoin()
	{return ETP_JOIN.equalsIgnoreCase(etp);}

	/**
	 * Adds a link back to the event on top of the generic map marker.
	 */
	public static interface TLEventMapMarker extends MapHelper.MapMarker
	{public TLEvent getEvent();}

	public TLComponent getComponent()
	{
		// Resolved through the day's calendar and its itinerary, so day must be set.
		return day.calendar.itinerary.getComponent(cid);
	}

	public boolean isBanner()
	{return ETP_BANNER.equals(etp);}

	public String getDuration()
	{
		// Parses the raw ddt/adt strings directly, without the default-time fallback used by
		// getDepartureDate.
		Date departureDate = DateUtils.getDateTimeFromString(getComponent().ddt);
		Date arrivalDate = DateUtils.getDateTimeFromString(getComponent().adt);
		return DateUtils.difference(departureDate, arrivalDate);
	}

	public TLData getComponentData(String field)
	{
		final TLComponent component = getComponent();
		// The only address helper that tolerates a missing component; it returns null in that
		// case.
		return (component != null) ? component.getData(field) : null;
	}

	public String getDepartureAddressString()
	{
		TLData data = getDepartureAddressData();
		// Falls back to the raw dlo name when the component has no matching address field.
		return data != null ? data.val : dlo;
	}

	public String getArrivalAddressString()
	{
		TLData data = getArrivalAddressData();
		return data != null ? data.val : alo;
	}

	public TLData getDepartureAddressData()
	{
		TLData result = null;
		// The data key depends on ctp. Generic events prefer "address" over "from.address", and
		// unknown types return null. Calls getComponent without a null check.
		LinkedHashMap<String, TLData> map = getComponent().getDataFields();
		if (CTP_FLIGHT.equals(ctp))
			result = map.get("departure.airport");
		else if (isWalkDrive())
			result = map.get("from.address");
		else if (isRail())
			result = map.get("departure.station");
		else if (CTP_CAR.equals(ctp))
			result = map.get("pickup.address");
		else if (CTP_HOTEL.equals(ctp))
			result = map.get("address");
		else if (CTP_RESTAURANT.equals(ctp))
			result = map.get("address");
		else if (CTP_GENERIC.equals(ctp))
			result = map.get("address") != null ? map.get("address") : map.get("from.address");

		return result;
	}

	public TLData getArrivalAddressData()
	{
		TLData result = null;
		// Mirrors getDepartureAddressData with arrival-side keys; generic events fall back to
		// "to.address".
		LinkedHashMap<String, TLData> map = getComponent().getDataFields();
		if (CTP_FLIGHT.equals(ctp))
			result = map.get("arrival.airport");
		else if (isWalkDrive())
			result = map.get("to.address");
		else if (isRail())
			result = map.get("arrival.station");
		else if (CTP_CAR.equals(ctp))
			result = map.get("dropoff.address");
		else if (CTP_HOTEL.equals(ctp))
			result = map.get("address");
		else if (CTP_RESTAURANT.equals(ctp))
			result = map.get("address");
		else if (CTP_GENERIC.equals(ctp))
			result = map.get("address") != null ? map.get("address") : map.get("to.address");

		return result;
	}

	public TLCityData getDepartureCity()
	{
		TLData info = getDepartureAddressData();
		// The city is looked up by the address data's cix value in the day's itinerary.
		return info == null ? null : day.calendar.itinerary.getCity(info.cix);
	}

	public TLCityData getArrivalCity()
	{
		TLData info = getArrivalAddressData();
		return info == null ? null : day.calendar.itinerary.getCity(info.cix);
	}

	public ArrayList<TLCityData> getCities()
	{
		// Holds zero to two cities, departure first. Hotels and restaurants read "address" for
		// both sides, so the same city can appear twice.
		ArrayList<TLCityData> result = new ArrayList<TLCityData>(2);

		TLCityData dep = getDepartureCity();
		if (dep != null)
			result.add(dep);

		TLCityData ari = getArrivalCity();
		if (ari != null)
			result.add(ari);

		return result;
	}

	/**
	 * Compares the day's ymd date, not the event time, with the current date.
	 */
	public boolean isToday()
	{return android.text.format.DateUtils.isToday(DateUtils.getDateFromString(day.ymd).getTime());}

	public boolean isBooking()
	{return getBooking()!=null;}

	@Nullable
	public TLTrip getBooking()
	{
		// Looks up the booking in the future itinerary, not in the day's own itinerary.
		final TLItinerary itinerary = TLItinerary.getFutureItinerary();
		String cid = this.cid.split("/")[0];
		return itinerary.getBookingTrip(cid);
	}

	public String getAirlineIata()
	{return getComponent().getData("flight").val.substring(0,2);}

	public boolean hasPdfOnlineTicket()
	{
		// True only for a booking whose trip has a non-empty oti value.
		TLTrip trip = getBooking();
		return trip!=null&&!trip.oti.isEmpty();
	}
}
