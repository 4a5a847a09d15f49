/*
 * Drives the app on a booted test device through its weather, currency converter, city guide and
 * phone-calendar screens, and checks the text each screen shows or the intents it sends. Most
 * tests start from trip(), which posts a future flight and hotel through the same batch path the
 * add forms use and then refreshes the main activity's itinerary, so the tools see the trip's
 * cities and currencies. Two helpers read and write the phone calendar through the Events content
 * provider, so the export and calendar-selection tests can see what the app wrote or removed
 * there.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.start.Device;

/** Weather, currency, city guides and the device calendar on a trip with cities. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

	/**
	 * Tomorrow as yyyy-MM-dd, so the trip lies in the future. This is the same prefix that
	 * phoneCalendar's format gives, so the calendar asserts can compare text.
	 */
	static final String DAY = LocalDate.now().plusDays(1).toString();

	/** Boots the device with a trip Munich - London and a hotel in Zurich, added as the add forms add them. */
	static Device trip() throws Exception {
		Device d = Device.boot();
		// org.json accepts these unquoted keys and single-quoted values. The flight number is
		// quoted so it stays the string "952", and the checkout falls three days from today.
		JSONObject trips = new JSONObject("{Trip:[{cmd:add_flight,from:MUC,to:LHR,airline_code:BA,flightnumber:'952',dep:'" + DAY
				+ " 11:20',arr:'" + DAY + " 12:25'},{cmd:add_hotel,name:'Hotel Limmatquai',loc:'Limmatquai 50, Zurich',lat:47.372,"
				+ "lon:8.544,checkin:'" + DAY + " 18:00',checkout:'" + LocalDate.now().plusDays(3) + " 10:00'}]}");
		// addTrips runs on its own thread, and join() keeps the itinerary refresh from running
		// until the post has finished; a checked failure is rethrown unchecked.
		Thread post = new Thread(() -> {
			try {
				new AddTripCmdBatchPost().addTrips(trips);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		post.start();
		post.join();
		((MainActivity) d.current()).onItineraryRequestUpdate(true);
		return d.act("wait");
	}

	@Test
	public void weatherForecastOfATripCity() throws Exception {
		Device d = trip().act("menu home").act("tap Weather");
		String s = d.screen();
		// Rio de Janeiro is listed besides the trip's Zurich hotel and London flight, and it is
		// the row the favourite-city tests long-press.
		assertTrue(s, s.contains("Zürich") && s.contains("London") && s.contains("Rio de Janeiro"));
		s = d.act("tap London").act("wait").screen();
		assertTrue(s, s.contains("London, United Kingdom") && s.contains("max ") && s.contains("min "));
	}

	@Test
	public void favouriteWeatherCityOffersAChoiceOrNoResult() throws Exception {
		// A search for just "M" matches several cities, so the result is a choice list rather than
		// a single forecast.
		Device d = trip().act("menu home").act("tap Weather").act("long Rio de Janeiro").act("type city M").act("tap OK").act("wait");
		String s = d.screen();
		assertTrue(s, s.contains("Munich, Germany") && s.contains("Milan, Italy"));
		s = d.act("back").act("long Rio de Janeiro").act("type city Atlantis").act("tap OK").act("wait").screen();
		assertTrue(s, s.contains("No results found"));
	}

	@Test
	public void currencyOfTheTripTimesTheAmount() throws Exception {
		Device d = trip().act("menu home").act("tap Currency converter").act("wait").act("type editText1 50");
		String s = d.screen();
		// The converter converts from EUR into each trip country's currency: 50 EUR gives 43.00
		// GBP and 47.00 CHF, which means rates of 0.86 and 0.94.
		assertTrue(s, s.contains("50.00 EUR = 43.00 GBP") && s.contains("50.00 EUR = 47.00 CHF"));
	}

	@Test
	public void currencyWithoutRatesShowsTheError() throws Exception {
		Device d = trip().act("menu home").act("tap Currency converter").act("wait").act("tap button1").act("tap Poland").act("wait");
		String s = d.screen();
		assertTrue(s, s.contains("An error occurred in the app"));
	}

	@Test
	public void amountTypedOfflineWithoutStoredRatesLeavesTheConverterOpen() throws Exception {
		// This device has no trip, and the server is stopped before the converter opens, so no
		// rates were ever loaded.
		Device d = Device.boot().act("tap Close");
		d.server.stop(); // the phone is offline
		String s = d.act("menu home").act("tap Currency converter").act("wait").act("type editText1 50").screen();
		// The field still holding "50" shows that the converter stayed open after the amount was
		// typed.
		assertTrue(s, s.contains("50  (editText1)"));
	}

	@Test
	public void favouriteWeatherSearchWithOneCityKeepsThatCity() throws Exception {
		Device d = trip().act("menu home").act("tap Weather").act("long Rio de Janeiro").act("type city Hamburg").act("tap OK").act("wait");
		String s = d.screen();
		assertTrue(s, s.contains("Hamburg, Germany") && s.contains("max "));
		s = d.act("back").screen();
		// After going back, the one match has replaced Rio de Janeiro as the favourite city in the
		// weather list.
		assertTrue(s, s.contains("Hamburg, Germany") && !s.contains("Rio de Janeiro"));
	}

	@Test
	public void cityGuideOfATripCity() throws Exception {
		Device d = trip().act("menu home").act("tap City guides").act("tap London");
		// The guide leaves the app as a VIEW intent to the device's local server, carrying the
		// language and city as query parameters.
		assertTrue(d.screen(), d.intents.contains("android.intent.action.VIEW http://127.0.0.1:" + d.server.getPort() + "/live/wiki?lang=en&city=London"));
	}

	@Test
	public void weatherAndCityGuideOfAPickedPlace() throws Exception {
		String place = "Hotel Alsterblick, Ballindamm 5, 20095 Hamburg";
		Device d = Device.boot().act("tap Close").act("menu home").act("tap My places").act("wait").act("tap radio_search")
				.act("type edittext Ballindamm").act("tap button_search").act("wait 1000");
		String s = d.act("tap " + place).act("tap Weather").act("wait").screen();
		assertTrue(s, s.contains("Hamburg, Germany") && s.contains("max "));
		// Going back closes the forecast, so the place is tapped again to reach its menu for the
		// city guide.
		d.act("back").act("tap " + place).act("tap City guides").act("wait");
		assertTrue(d.intents.toString(), d.intents.contains("android.intent.action.VIEW http://127.0.0.1:" + d.server.getPort() + "/live/wiki?lang=en&city=Hamburg"));
	}

	/** The events in the phone's calendar: title and start, one a line. */
	static String phoneCalendar(Device d) {
		// One "title yyyy-MM-dd HH:mm" line for each event, in the provider's order and the
		// default time zone; the cursor closes when the try block ends.
		StringBuilder s = new StringBuilder();
		try (Cursor c = d.current().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART }, null, null, null)) {
			while (c.moveToNext()) {
				s.append(c.getString(0) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(c.getLong(1))) + "\n");
			}
		}
		return s.toString();
	}

	/** An event of the user's own in the phone's calendar, today 15:00-16:00, as another calendar app puts it. */
	static void ownEvent(Device d) {
		// Today at 15:00 in the default zone. Seconds are left as they are, but phoneCalendar's
		// minute format drops them.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 15);
		c.set(Calendar.MINUTE, 0);
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, 1);
		v.put(CalendarContract.Events.TITLE, "Dentist");
		v.put(CalendarContract.Events.DTSTART, c.getTimeInMillis());
		// The end is one hour after the start, 3600000 ms.
		v.put(CalendarContract.Events.DTEND, c.getTimeInMillis() + 3600000);
		d.current().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
	}

	@Test
	public void calendarExportWritesTheFutureTripAndSwitchedOffRemovesOnlyThat() throws Exception {
		Device d = trip();
		ownEvent(d);
		// The first tap on profil_export turns the calendar export on, which writes the trip's
		// events into the phone calendar.
		d.act("menu home").act("tap Log in").act("tap profil_export").act("wait");
		String s = phoneCalendar(d);
		assertTrue(s, s.contains("BA952 " + DAY + " 11:20") && s.contains("Hotel Limmatquai " + DAY + " 18:00"));
		d.act("tap profil_export").act("wait");
		// The second tap switches the export off. assertEquals checks the whole calendar, so only
		// the user's own Dentist event may be left.
		assertEquals("Dentist " + LocalDate.now() + " 15:00\n", phoneCalendar(d));
	}

	@Test
	public void ownCalendarEventsShowInTheDatePickerWhileTheCalendarIsSelected() throws Exception {
		Device d = Device.boot().act("wait");
		ownEvent(d);
		String s = d.act("menu itin_add").act("menu menu_generic").act("wait 500").act("tap start_date_button_container").screen();
		assertTrue(s, s.contains("Dentist  (title)"));
		// Tapping Phone in My calendars deselects that calendar, so its events must leave the
		// app's screens.
		s = d.act("menu home").act("tap My calendars").act("tap Phone").act("menu home").screen();
		assertFalse(s, s.contains("Dentist"));
	}

	@Test
	public void deselectedCalendarLeavesTheFlightTimetable() throws Exception {
		Device d = Device.boot().act("wait");
		ownEvent(d);
		// The user's own event shows beside the MUC-LHR timetable while the phone calendar is
		// selected.
		String s = d.act("menu itin_add").act("menu menu_flight").act("tap By route and date").act("tap Cancel")
				.act("type dep_airport MUC").act("type arr_airport LHR").act("tap button_search").act("wait").screen();
		assertTrue(s, s.contains("Dentist"));
		s = d.act("menu home").act("tap My calendars").act("tap Phone").act("menu home").screen();
		assertFalse(s, s.contains("Dentist"));
	}

}
