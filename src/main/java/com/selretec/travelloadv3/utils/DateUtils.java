/*
 * Converts between Date values and the fixed text forms yyyy-MM-dd, yyyy-MM-dd HH:mm and HH:mm,
 * builds localized day headers, and does day and time arithmetic. On failure most parsing helpers
 * return the current time or the input text instead of throwing, and two of them also pass the
 * failure to ErrorUtils. The Calendar-based helpers work in the device's default time zone, so day
 * boundaries, weekdays and day numbers follow the local clock. Each call creates its own
 * formatter, so calls share no formatter state.
 */
package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.util.Log;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * Seconds in one day: 24 * 60 * 60 = 86400.
	 */
	public final static int D_DAY = 24 * 60 * 60;
	/**
	 * Fixed times of day in the HH:mm form that addMinutes(String), getFloatTime(String) and
	 * setHourseToDate read.
	 */
	public static final String CHECK_IN_TIME = "18:00";
	public static final String CHECK_OUT_TIME = "08:00";
	private static final String TAG = "TL.DateUtils";

	/**
	 * True when both dates fall on the same calendar day in the default time zone. The time of day
	 * is ignored, so 00:05 and 23:55 of one day match.
	 */
	public static boolean equalDays(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);

		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
				&& cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Parses yyyy-MM-dd and reformats it in the locale's medium date style. Text that does not
	 * parse is replaced by the current date without any report, so bad input silently shows today.
	 */
	public static String formatDateString(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date newDate = null;
	 	try {
			newDate = sdf.parse(date);
		} catch (Exception e) {
			newDate = new Date();
		}
	 	java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
	 	return df.format(newDate);
	}


	/**
	 * Parses with a US locale, so the result does not depend on the device locale.
	 */
	public static Date getDateFromString(String date) {

		Date date1;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			date1 = sdf.parse(date);
		} catch (ParseException e) {
			// With no fragment, ErrorUtils shows no UI. A ParseException maps to the generic app
			// error, so it is logged and sent as a silent crash report, and the current time is
			// returned instead.
			ErrorUtils.handleExceptions(null, e);
			date1 = new Date();
		}
		return date1;
	}

	/**
	 * Uses the same scheme and fallback as getDateFromString, for a minute-precision yyyy-MM-dd
	 * HH:mm string.
	 */
	public static Date getDateTimeFromString(String dateTime) {

		Date date;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			date = sdf.parse(dateTime);
		} catch (ParseException e) {
			ErrorUtils.handleExceptions(null, e);
			date = new Date();
		}
		return date;
	}

	/**
	 * Formats the 24-hour time of day. If formatting throws, the empty string is returned.
	 */
	public static String getTimeFromDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String newDate = "";
		try {
			newDate = sdf.format(date);
		} catch (Exception e) {
		}

		return newDate;
	}

	/**
	 * Inverse of getDateFromString. The empty string stands for a date that could not be
	 * formatted, and the date-string overloads below then parse it again.
	 */
	public static String getStringFromDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String newDate = "";
		try {
			newDate = sdf.format(date);
		} catch (Exception e) {
		}

		return newDate;
	}

	public static String getDateHeader(Date date) {
		return getDateHeader(getStringFromDate(date));
	}

	/**
	 * Joins the weekday and date texts with a comma. Each half falls back to the raw input on its
	 * own, so unparseable input x comes out as "x, x".
	 */
	public static String getDateHeader(String dateString) {
		return getWeekdayString(dateString) + ", " + getDateString(dateString);
	}

	/**
	 * Returns the full weekday name in the default locale. If the string equals today's text, the
	 * localized today label is put in front. Any exception returns the input unchanged.
	 */
	public static String getWeekdayString(String dateString) {
		String s = dateString;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			date = sdf.parse(dateString);
			// The formatter is reused: after parsing, the new pattern makes format produce only
			// the weekday.
			sdf.applyPattern("EEEE");
			s = sdf.format(date);
			Date today = new Date();
			// The match is textual, so it fires only for input written exactly as
			// getStringFromDate writes today.
			if (dateString.equalsIgnoreCase(getStringFromDate(today))) {
				s = TLApplication.getAppContext().getString(R.string.itin_today) + " - " + s;
			}

		} catch (Exception e) {
			Log.e(TAG, "getHeader: " + dateString);
			s = dateString;
		}
		return s;
	}

	/**
	 * Rewrites yyyy-MM-dd as "dd. MMM yyyy" with the locale's short month name. On failure the
	 * input is returned unchanged.
	 */
	public static String getDateString(String dateString) {
		String s = dateString;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			date = sdf.parse(dateString);
			sdf.applyPattern("dd. MMM yyyy");
			s = sdf.format(date);
		} catch (Exception e) {
			Log.e(TAG, "getHeader: " + dateString);
		}
		return s;
	}

	public static String getWeekdayString(Date date) {
		return getWeekdayString(getStringFromDate(date));
	}

	public static String getDateString(Date date) {
		return getDateString(getStringFromDate(date));
	}

	/**
	 * Puts the weekday and date in one pattern, without the today prefix that getDateHeader adds.
	 * On failure the input is returned.
	 */
	public static String getSimpleDateHeader(String dateString) {
		String s = dateString;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			date = sdf.parse(dateString);
			sdf.applyPattern("EEEE, dd.MMM yyyy");
			s = sdf.format(date);

		} catch (Exception e) {
			Log.e(TAG, "getHeader: " + dateString);
		}
		return s;
	}

	/**
	 * Calendar.add carries across month and year ends and keeps the time of day.
	 */
	public static Date addDays(Date date, int days) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DAY_OF_MONTH, days); //minus number decrements the days
	    return cal.getTime();
	}

	/**
	 * Adds a signed number of hours through Calendar.add. The date changes when the sum passes
	 * midnight.
	 */
	public static Date addHours(Date date, int hours) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.HOUR, hours);
	    return cal.getTime();
	}

	public static Date addMinutes(Date date, int minutes) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.MINUTE, minutes); //minus number decrements the minutes
	    return cal.getTime();
	}

	/**
	 * Works on HH:mm text only. The parsed value has no real date and only the time is formatted
	 * back, so the result wraps around midnight: "23:50" plus 20 gives "00:10". If parsing fails,
	 * the input text is returned.
	 */
	public static String addMinutes(String time, int minutes){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String result = new String(time);
		try {
			Date d = sdf.parse(time);
			d = addMinutes(d, minutes);
			result = sdf.format(d);
		} catch (Exception e) {
			Log.e(TAG, "addMinutes", e);
		}
		return result;
	}

	/**
	 * Only letters are pattern fields and every other character is copied, so "%20" appears
	 * literally between date and time as an already encoded space.
	 */
	public static String getURLDateTimeWithoutSeconds(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm", Locale.US);
		String newDate = "";
		try {
			newDate = sdf.format(date);
		} catch (Exception e) {
			Log.e(TAG, "getURLDateTimeWithoutSeconds: " + date, e);
		}
		return newDate;
	}

	/**
	 * Produces the minute-precision form that getDateTimeFromString parses, using a US locale.
	 */
	public static String getJSONDateTimeWithoutSeconds(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		String newDate = "";
		try {
			newDate = sdf.format(date);
		} catch (Exception e) {
			Log.e(TAG, "getJSONDateTimeWithoutSeconds: " + date, e);
		}
		return newDate;
	}

	/**
	 * Produces the same text as getStringFromDate, but a formatting failure is logged instead of
	 * ignored.
	 */
	public static String getJSONDateWithoutTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String newDate = "";
		try {
			newDate = sdf.format(date);
		} catch (Exception e) {
			Log.e(TAG, "getJSONDateWithoutSeconds: " + date, e);
		}
		return newDate;
	}

	/**
	 * Builds a duration label: below 24 hours it is H:MM, and from 24 hours on it is days plus
	 * leftover hours with the minutes dropped. For 26 h 30 min, different is 95400 s and hours is
	 * 26, so day is 1 and day2 is 2, giving "1 <day> 2  <hour>" with resource labels. For 5 h 7
	 * min the result is "5:07". A null date on either side yields the empty string.
	 */
	public static String difference(Date startDate, Date endDate){
		String s ="";
		if(startDate != null && endDate != null){
			long different = endDate.getTime() - startDate.getTime();
			// Truncates to whole seconds, so a fraction of a second never adds a minute.
			different = different / 1000;
			int hours = (int)(different / 60 / 60);
			// Seconds left after whole hours; dividing them by 60 gives the minutes shown.
			int hours2 = (int)(different % (60 * 60));
			int minutes = hours2 / 60;
			StringBuilder diff = new StringBuilder();
			Context ctx = TLApplication.getAppContext();
			if(hours > 23){
				int day = hours / 24;
				int day2 = hours % 24;
				if(day2 != 0){
					diff.append(day)
					.append(" ")
					.append(ctx.getString(R.string.duration_day))
					.append(" ")
					.append(day2)
					.append(" ")
					.append(" ")
					.append(ctx.getString(R.string.duration_hour));
				}else{
					diff.append(day)
					.append(" ")
					.append(ctx.getString(R.string.duration_day));
				}
			}else{
				if(minutes < 10){
					diff.append(hours)
					.append(":0")
					.append(minutes);
				}else {
					diff.append(hours)
					.append(":")
					.append(minutes);
				}
			}
			s = diff.toString();
		}
		return s;
	}

	/**
	 * Parsing goes through getDateFromString, so unparseable text becomes the current time. That
	 * time is never before today's midnight, so the result is false.
	 */
	public static boolean isPastDate(String dateString){
		Date date = getDateFromString(dateString);
		return isPastDate(date);
	}

	/**
	 * True only for dates before 00:00 today in the default time zone. Any moment of today, even
	 * one already passed, counts as not past.
	 */
	public static boolean isPastDate(Date date){
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date today = cal.getTime();
		return today.after(date);
	}

	/**
	 * Counts days in three phases on a moving start calendar. First it jumps year by year while
	 * the dates are more than 12 months apart, then it adds whole months while the month gap stays
	 * above one, then it steps single days until the start reaches the end. The day loop compares
	 * full timestamps, so a leftover part of a day counts as a whole day: 10:00 to 09:00 the next
	 * day gives 1, and equal dates give 0.
	 */
	public static long daysBetweenDays(Date startDate, Date endDate){
		Calendar sCal = Calendar.getInstance();
        sCal.setTime(startDate);
        Calendar eCal = Calendar.getInstance();
        eCal.setTime(endDate);

        long daysBetween = 0;

       // Determine difference in years
        int y1 = sCal.get(Calendar.YEAR);
        int y2 = eCal.get(Calendar.YEAR);
        int diffYears = y2 - y1;

        // Determine difference in months
        int m1 = sCal.get(Calendar.MONTH);
        int m2 = eCal.get(Calendar.MONTH);
        // Month distance including the year difference; it drives only the year loop.
        int diffMonths = m2-m1 + (diffYears * 12);


       // Step through whole years while more than a year lies between the dates
       while(diffMonths > 12) {
          // are we on the first day of the year?
          if(sCal.get(Calendar.MONTH) == Calendar.JANUARY
                && sCal.get(Calendar.DATE) == sCal.getActualMinimum(Calendar.DATE)) {
             // Just add the maximum days in year
             daysBetween += sCal.getActualMaximum(Calendar.DAY_OF_YEAR);
             // add a year to start
             sCal.add(Calendar.YEAR,1);
          }
          else {
             // move calendar start date to first day of next year
             int diff = sCal.getActualMaximum(Calendar.DAY_OF_YEAR) + 1 - sCal.get(Calendar.DAY_OF_YEAR);
             // The jump of diff days lands on the first of January of the next year. At day 360 of
             // a 365-day year, diff is 365 + 1 - 360 = 6.
             sCal.add(Calendar.DAY_OF_YEAR, diff);
             daysBetween += diff;
          }
          // The year distance is recomputed from the moved start, while m1 keeps the original
          // start month.
          y1 = sCal.get(Calendar.YEAR);
          diffYears = y2 - y1;
          diffMonths = m2-m1 + (diffYears * 12);
       }

       // Each pass adds the length of the start's current month and moves one month on, while the
       // month gap modulo 12 stays above one.
       while(((m2-m1)%12) > 1){
          // Number of days in this month
          daysBetween += sCal.getActualMaximum(Calendar.DAY_OF_MONTH);
          // Move one month
          sCal.add(Calendar.MONTH, 1);
          m1 = sCal.get(Calendar.MONTH);
       }

       // Walks one day at a time, so the cost grows with the days that remain.
       while(sCal.before(eCal)){
          sCal.add(Calendar.DAY_OF_MONTH, 1);
          daysBetween++;
       }
       return daysBetween;
	}

	/**
	 * Chooses the pattern by length: 19 gives seconds, 16 gives minutes, anything else date only.
	 * The parsed instant is then shifted by the default zone's offset at that moment, so an offset
	 * of 7200000 ms moves it two hours later. Null, empty or unparseable text gives the current
	 * time.
	 */
	public static Date getDateWithSystemTimeZone(String dateString){
		Date result = new Date();
		if (dateString != null && dateString.length() != 0){
			SimpleDateFormat sdf = new SimpleDateFormat();
			if(dateString.length() == 19)
				sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
			else if(dateString.length() == 16)
				sdf.applyPattern("yyyy-MM-dd HH:mm");
			else
				sdf.applyPattern("yyyy-MM-dd");

			try {
				result = sdf.parse(dateString);
				TimeZone tz = TimeZone.getDefault();
				long time = result.getTime() + tz.getOffset(result.getTime());
				result = new Date(time);
			} catch (Exception e) {
				Log.e(TAG, "getDateWithSystemTimeZone: " + dateString, e);
			}
		}
		return result;
	}

	/**
	 * Returns the time of day as fractional hours: 14:45 becomes 14 + 45/60 = 14.75.
	 */
	public static float getFloatTime(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		return hours + ((float)minutes)/60;
	}

	/**
	 * Reads hours from the first two characters and minutes from index 3 on, so "09:30" gives 9.5.
	 * "9:30" fails on "9:", is logged and returns 0, and text without a colon also returns 0.
	 */
	public static float getFloatTime(String date){
		float f = 0;
		if (date != null && date.length() != 0 && date.contains(":")){
			try {
				int hours = Integer.parseInt(date.substring(0, 2));
				int minutes = Integer.parseInt(date.substring(3));
				f = hours + ((float)minutes)/60;
			} catch (NumberFormatException e) {
				Log.e(TAG, "getFloatTime: " + date, e);
			}
		}
		return f;
	}

	/**
	 * Sets hour and minute only when the text splits into exactly two parts, keeping the date,
	 * seconds and milliseconds. Null or empty text returns the date unchanged.
	 */
	public static Date setHourseToDate(Date date, String hours){

		if (hours != null && hours.length() != 0){
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(date);
			String[] parts = hours.split(":");
			if(parts.length ==2){
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
				cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
			}
			date = cal.getTime();
		}
		return date;
	}

	/**
	 * Returns midnight at the start of the date's local day, as a Calendar.
	 */
	public static Calendar getStartOfDay(Date date){
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Returns 23:59:59.999 local time, so a range from getStartOfDay to this value covers the
	 * whole day inclusively.
	 */
	public static Calendar getEndOfDay(Date date){
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c;
	}

	/**
	 * Returns epoch milliseconds for 02:00:01 local time on the day after the given date.
	 */
	public static long getDTAllDayEnd(Date date){
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 2);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 1);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * month is zero-based as in Calendar. Only the date fields are set, so the time of day stays
	 * at the current time.
	 */
	public static Date getDate(int year, int month, int dayOfMonth) {
		Calendar c = GregorianCalendar.getInstance();
		c.set(year, month, dayOfMonth);
		return c.getTime();
	}

	/**
	 * Moves to day 1 of the same month and keeps the time of day.
	 */
	public static Date getFirstDayOfMonth(Date date) {
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

    /**
     * Computes the Julian Day Number for a Gregorian date with month 1 to 12, using integer
     * division throughout. January and February give a = 1 and count as months 10 and 11 of the
     * previous year, while March gives a = 0 and mm = 0, so any leap day falls at the end of the
     * counted year.
     */
    public static int julianDay(int year, int month, int day) {
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int mm = month + 12 * a - 3;
        return day + (153 * mm + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }
    
    /**
     * Calendar months start at 0, hence the +1.
     */
    public static int julianDay(Calendar cal) {
        return julianDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }
    
    public static int julianDay(Date date) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
        return julianDay(cal);
    }

	/**
	 * Compares local day numbers, so the result matches equalDays.
	 */
	public static boolean isSameDay(Date startDate, Date endDate) {
		return julianDay(startDate) == julianDay(endDate);
	}


}
