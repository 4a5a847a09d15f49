/*
 * Robolectric tests of the hotel, rental car and restaurant search forms, the campaign banner,
 * hotel editing and paging through place results. open boots the device, closes the first dialog
 * and opens an add form from the menu, and choose fills a location field through its chooser. seed
 * turns commands into trips with JSONTripEditUtils, posts them with AddTripCmdBatchPost on a
 * separate thread and then pulls the list, so the events exist before the screen refreshes. day
 * builds the "yyyy-MM-dd HH:mm" strings the commands carry, relative to today, and shown parses
 * the date and time buttons back out of the screen text.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;

/** Hotel, rental car, restaurant and the campaign banner, against the stand-in server's places. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

	private static Device open(String addMenu) throws Exception {
		// addMenu is a menu item id such as menu_hotel.
		return Device.boot().act("tap Close").act("wait").act("menu " + addMenu);
	}

	/** Picks a city in the location chooser the field at fieldId opens. */
	private static void choose(Device d, String fieldId, String typed, String row) throws Exception {
		// The row tapped is a result label from the search, such as "Munich, Germany".
		d.act("tap " + fieldId).act("type edittext " + typed).act("tap button_search").act("wait").act("tap " + row);
	}

	/** Adds these commands as the app's add forms do (off the main thread), then pulls the list. */
	private static void seed(Device d, JSONObject... commands) throws Exception {
		// createTrips wraps all the commands into one JSON object.
		final JSONObject trips = JSONTripEditUtils.createTrips(new JSONArray(java.util.Arrays.asList(commands)));
		Thread add = new Thread(() -> {
			try {
				// The post runs on its own thread, as the app's forms do, and any exception is
				// rethrown unchecked on that thread.
				new AddTripCmdBatchPost().addTrips(trips);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		add.start();
		// join waits for the post to finish before the pull.
		add.join();
		d.act("pull").act("wait");
	}

	private static String day(int plusDays, String hhmm) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, plusDays);
		// day(0, "08:00") gives today's date as yyyy-MM-dd followed by " 08:00"; Locale.US keeps
		// the digits and format fixed.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " " + hhmm;
	}

	@Test
	public void hotelFoundNearTheChosenCityShowsInTheTrip() throws Exception {
		Device d = open("menu_hotel");
		// clearable1 is the place field of the form.
		choose(d, "clearable1", "Munich", "Munich, Germany");
		String s = d.act("tap button_search").act("wait").screen();
		// A Berlin hostel must not appear among the Munich results.
		assertTrue(s, s.contains("Hotel am Stachus") && !s.contains("Hostel Friedrichshain"));
		s = d.act("tap Hotel am Stachus").act("tap button_add").act("tap Add to trip").act("wait").screen();
		// After adding, the trip lists the hotel with its check-out.
		assertTrue(s, s.contains("Hotel am Stachus") && s.contains("Check-out"));
	}

	@Test
	public void rentalCarWithAnotherReturnStationShowsInTheTrip() throws Exception {
		Device d = open("menu_car");
		choose(d, "clearable1", "Munich", "Munich, Germany");
		// clearable3 takes the return city, so the return station differs from the pickup.
		choose(d, "clearable3", "Berlin", "Berlin, Germany");
		d.act("tap button_search").act("wait").act("tap Car Rental Munich Airport");
		// Adding the pickup station leads on to the Berlin return station.
		String s = d.act("tap button_add").act("wait").screen();
		assertTrue(s, s.contains("Car Rental BER Airport"));
		s = d.act("tap Car Rental BER Airport").act("tap button_add").act("wait").screen();
		// The trip then shows both stations, including the return address.
		assertTrue(s, s.contains("Car Rental Munich Airport") && s.contains("Melli-Beese-Ring 1, 12529 Schönefeld"));
	}

	@Test
	public void restaurantNearTheChosenPlaceShowsInTheTrip() throws Exception {
		Device d = open("menu_restaurant");
		choose(d, "clearable1", "Berlin", "Berlin, Germany");
		d.act("tap button_search").act("wait").act("tap Kreuzberger Kiezküche").act("tap button_add");
		String s = d.act("tap Add to trip").act("wait").screen();
		// The trip entry shows the restaurant with the times 20:00 and 22:00.
		assertTrue(s, s.contains("Kreuzberger Kiezküche") && s.contains("20:00") && s.contains("22:00"));
	}

	@Test
	public void restaurantSharedByMailAndAddedShowsInTheTripAfterTheMailApp() throws Exception {
		Device d = open("menu_restaurant");
		choose(d, "clearable1", "Berlin", "Berlin, Germany");
		// "Both" shares the restaurant by mail and also adds it to the trip.
		d.act("tap button_search").act("wait").act("tap Kreuzberger Kiezküche").act("tap button_add").act("tap Both");
		// The last intent must be a mail SEND of type message/rfc822.
		assertTrue(d.intents.toString(), d.intents.get(d.intents.size() - 1).contains("SEND type=message/rfc822"));
		// Coming back from the mail app shows the trip with the restaurant added.
		String s = d.act("back").act("wait").screen();
		assertTrue(s, s.contains("Kreuzberger Kiezküche") && s.contains("20:00") && s.contains("22:00"));
	}

	@Test
	public void bannerLocationOpensTheHotelSearchAndDoNotShowHidesIt() throws Exception {
		Device d = Device.boot().act("tap Close").act("wait");
		// A flight to Berlin today and an event in Berlin two days later are what lead the banner
		// to offer hotels in Berlin.
		JSONObject flight = new JSONObject().put("cmd", "add_flight").put("from", "MUC").put("to", "BER")
				.put("airline_code", "LH").put("flightnumber", "2034").put("dep", day(0, "08:00")).put("arr", day(0, "09:10"));
		JSONObject later = new JSONObject().put("cmd", "add_event").put("name", "Museum visit").put("location", "Berlin")
				.put("start", day(2, "10:00")).put("end", day(2, "12:00"));
		seed(d, flight, later);
		// imageView1 is the banner.
		String s = d.act("tap imageView1").screen();
		assertTrue(s, s.contains("Hotels: Berlin"));
		s = d.act("tap Hotels: Berlin").act("tap button_search").act("wait").screen();
		assertTrue(s, s.contains("Hotel Gendarmenmarkt"));
		// Two backs return to the trip, where "Do not show this offer again" hides the banner.
		d.act("back").act("back").act("wait").act("tap imageView1").act("tap Do not show this offer again").act("wait");
		try {
			// A tap on a missing view is expected to throw IllegalArgumentException, so reaching
			// fail means the banner still shows.
			d.act("tap imageView1");
			fail("the banner still shows");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void editingAHotelOnlyMovesItsDates() throws Exception {
		Device d = Device.boot().act("tap Close").act("wait");
		seed(d, new JSONObject().put("cmd", "add_hotel").put("name", "Hotel Isartor").put("loc", "Isartorplatz 4, 80331 München")
				.put("checkin", day(0, "18:00")).put("checkout", day(1, "08:00")));
		Calendar out = Calendar.getInstance();
		// The expected check-out is three days from now, because two presses of number_up add two
		// nights to the one already booked.
		out.add(Calendar.DAY_OF_YEAR, 3);
		d.act("tap Hotel Isartor").act("wait").act("menu menu_edit").act("tap number_up").act("tap number_up");
		String s = d.act("tap Save").act("wait").screen();
		// The expected date is formatted the way the screen shows it, with "dd. MMM yyyy" in the
		// US locale.
		assertTrue(s, s.contains(new SimpleDateFormat("dd. MMM yyyy", Locale.US).format(out.getTime())));
	}

	@Test
	public void cityNobodyKnowsFindsNoHotel() throws Exception {
		Device d = open("menu_hotel");
		// The city is typed straight into the field, without the chooser, and an unknown city
		// gives no result.
		String s = d.act("type clearable1 Atlantis").act("tap button_search").act("wait").screen();
		assertTrue(s, s.contains("No results found"));
	}

	@Test
	public void placesReplyWithoutOkStatusFindsNoHotel() throws Exception {
		// a known city, but no lodging there is called so: the places service answers ZERO_RESULTS
		Device d = open("menu_hotel");
		// clearable2 holds the name filter, and Munich with that name matches no lodging.
		String s = d.act("type clearable1 Munich").act("type clearable2 Nonexistent").act("tap button_search").act("wait").screen();
		assertTrue(s, s.contains("No results found"));
	}

	@Test
	public void nextPageTokenLoadsTheNextPageAndBackTheFirst() throws Exception {
		Device d = open("menu_hotel");
		String s = d.act("type clearable1 Munich").act("tap button_search").act("wait").screen();
		assertTrue(s, s.contains("Hotel Isartor") && !s.contains("Pension Schwabing"));
		// The next page replaces the first page rather than adding to it.
		s = d.act("tap Show more results").act("wait").screen();
		assertTrue(s, s.contains("Pension Schwabing") && !s.contains("Hotel Isartor"));
		// back returns to the first page.
		s = d.act("back").act("wait").screen();
		assertTrue(s, s.contains("Hotel Isartor") && !s.contains("Pension Schwabing"));
	}

	/** The date and time shown by the date and time buttons of one end of the rental. */
	private static Date shown(String screen, String date, String time) throws Exception {
		// Screen lines look like "text  (id)", and group 1 is the text before the two spaces and
		// the bracketed id.
		Matcher d = Pattern.compile("(\\S.*)  \\(" + date + "\\)").matcher(screen);
		Matcher t = Pattern.compile("(\\S.*)  \\(" + time + "\\)").matcher(screen);
		assertTrue(screen, d.find() && t.find());
		// U+202F, a narrow no-break space, is replaced by a plain space so that the "h:mm a"
		// pattern can parse the time.
		return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).parse((d.group(1) + " " + t.group(1)).replace('\u202f', ' '));
	}

	@Test
	public void rentalCarReturnedOnThePickupDayIsPickedUpBefore() throws Exception {
		Device d = open("menu_car");
		// Sets the return date to today.
		String s = d.act("tap endDate").act("menu menu_today").act("tap OK").screen();
		// Pickup must stay before return even when both fall on the same day.
		assertTrue(s, shown(s, "beginDate", "beginTime").before(shown(s, "endDate", "endTime")));
	}

	@Test
	public void rentalCarSearchedAgainWithoutReturnCityAddsThePickupStation() throws Exception {
		Device d = open("menu_car");
		choose(d, "clearable1", "Munich", "Munich, Germany");
		choose(d, "clearable3", "Berlin", "Berlin, Germany");
		d.act("tap button_search").act("wait").act("tap Car Rental Munich Airport").act("tap button_add").act("wait");
		// back to the form, without a return city this time
		d.act("back").act("type clearable3 ").act("tap button_search").act("wait");
		String s = d.act("tap Car Rental Munich Airport").act("tap button_add").act("wait").screen();
		// The pickup station itself becomes the trip line when there is no return city.
		assertTrue(s, s.contains("Car Rental Munich Airport  (line1)"));
	}

	@Test
	public void restaurantResultsStayWhenTheDeviceTurns() throws Exception {
		Device d = open("menu_restaurant");
		choose(d, "clearable1", "Berlin", "Berlin, Germany");
		// recreate rebuilds the activity the way a device rotation does.
		d.act("tap button_search").act("wait").current().recreate();
		d.act("wait 500").act("tap Kreuzberger Kiezküche").act("tap button_add");
		String s = d.act("tap Add to trip").act("wait").screen();
		assertTrue(s, s.contains("Kreuzberger Kiezküche") && s.contains("20:00") && s.contains("22:00"));
	}
}
