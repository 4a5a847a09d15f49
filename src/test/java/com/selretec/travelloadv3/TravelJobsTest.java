/*
 * Drives the app on a booted test device through adding flights by route or by number, adding
 * train journeys, and opening their live status screens, and checks the screen text after each
 * step. Small helpers repeat the common steps: a Lufthansa number search, a train search that
 * resolves ambiguous station dialogs before it adds the first connection, and a regex pick of the
 * first matching text on a screen. Expected messages are read from the app's own string resources,
 * so the asserts follow the texts the app shows. The last test runs the rail status task directly
 * on a hand-made train event, to reach a response the search screens do not produce.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.model.TLDay;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.views.tasks.RailStatsTask;

/** Add a flight, live flight status, add a train journey, live train status. */
@RunWith(RobolectricTestRunner.class)
public class TravelJobsTest {

	private static String text(int resId) {
		// Reads the string from the running app's resources, in the locale Robolectric runs with.
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Searches a Lufthansa flight of today by its number (the login hint closed) and shows the result. */
	private static String searchFlight(Device d, String number) throws Exception {
		return d.act("menu menu_flight").act("tap By flight number").act("tap Cancel").act("type airline LH")
				.act("type flightnumber " + number).act("tap button_search").act("wait").screen();
	}

	/** The first text on the screen that matches the pattern. */
	private static String first(String screen, String regex) {
		// Fails with the whole screen as its message when nothing matches; otherwise it returns
		// the first match only.
		Matcher m = Pattern.compile(regex).matcher(screen);
		assertTrue(screen, m.find());
		return m.group();
	}

	/** Searches a train journey (ambiguous stations: the main station), adds the first connection; returns the trip. */
	private static String addTrain(Device d, String from, String to) throws Exception {
		String s = d.act("menu menu_transit").act("type editText1 " + from).act("type editText2 " + to).act("tap button1").act("wait").screen();
		while (s.contains("dialog:")) { // an ambiguous station: the first one offered
			// The search starts at "dialog:", so the station is picked from the dialog and not
			// from the form shown behind it.
			s = d.act("tap " + first(s.substring(s.indexOf("dialog:")), "(München|Berlin) Hbf")).act("wait").screen();
		}
		// The first "HH:MM - HH:MM" text on the screen is the first connection offered.
		d.act("tap " + first(s, "\\d\\d:\\d\\d - \\d\\d:\\d\\d")).act("wait 500").act("tap button1").act("tap Add to trip");
		return d.act("wait").screen();
	}

	@Test
	public void addFlightByRouteThroughTheTimetable() throws Exception {
		Device d = Device.boot();
		d.act("tap Close").act("menu menu_flight").act("tap By route and date").act("tap Cancel");
		String s = d.act("type dep_airport Munich").act("type arr_airport BER").act("tap button_search").act("wait").screen();
		assertTrue(s, s.contains("MUC - BER") && s.contains("13:00")); // the time grid of the direct flights
		s = d.act("menu menu_switch").act("tap LH").screen(); // one stop: the only column
		assertTrue(s, s.contains("Lufthansa LH 98") && s.contains("Frankfurt Airport"));
		s = d.act("tap button_add").act("tap Add to trip").act("wait").screen();
		// LH98 and LH190 are both in the trip, so adding the one-stop connection added each of its
		// two legs.
		assertTrue(s, s.contains("LH98") && s.contains("LH190") && s.contains("Berlin"));
	}

	@Test
	public void addFlightByNumberThenAnAnonymousUserMustLogInForTheNext() throws Exception {
		Device d = Device.boot();
		d.act("tap Close");
		String s = searchFlight(d, "2040");
		assertTrue(s, s.contains("Lufthansa 2040") && s.contains("Berlin Brandenburg Airport"));
		s = d.act("tap button_add").act("tap Add to trip").act("wait").screen();
		assertTrue(s, s.contains("LH2040"));
		s = searchFlight(d, "2034");
		// The second flight of an anonymous user gets the login-only message instead of the "Add
		// to trip" choice.
		s = d.act("tap button_add").screen();
		assertTrue(s, s.contains(text(R.string.http_err_loginonly_flight2)));
		assertFalse(s, s.contains("Add to trip"));
	}

	@Test
	public void flightConnectionAddedAfterTheDeviceTurnsShowsInTheTrip() throws Exception {
		Device d = Device.boot();
		d.act("tap Close").act("menu menu_flight").act("tap By route and date").act("tap Cancel");
		d.act("type dep_airport Munich").act("type arr_airport BER").act("tap button_search").act("wait");
		// recreate() rebuilds the activity the way a device turn does, after the connection has
		// been picked and before it is added.
		d.act("menu menu_switch").act("tap LH").current().recreate();
		String s = d.act("wait 500").act("tap button_add").act("tap Add to trip").act("wait").screen();
		assertTrue(s, s.contains("LH98") && !s.contains("button_add"));
	}

	@Test
	public void flightNumberWithoutFlightSaysSo() throws Exception {
		Device d = Device.boot();
		String s = searchFlight(d.act("tap Close"), "9999");
		assertTrue(s, s.contains(text(R.string.http_err_no_result)));
	}

	@Test
	public void liveFlightStatusInItsTabs() throws Exception {
		Device d = Device.boot();
		searchFlight(d.act("tap Close"), "2040");
		d.act("tap button_add").act("tap Add to trip").act("wait").act("tap LH2040").act("wait 500");
		String s = d.act("tap button_status").act("wait").screen();
		assertTrue(s, s.contains("Munich Airport") && s.contains(text(R.string.flightstats_scheduled)) && s.contains("Gate"));
		s = d.act("tap Codeshares").screen();
		assertTrue(s, s.contains("Austrian Airlines - OS 7240"));
		// After a reload, the status list is tapped again by its "LH 2040" row.
		s = d.act("menu menu_reload").act("wait").act("tap LH 2040").screen();
		assertTrue(s, s.contains("Berlin Brandenburg Airport"));
	}

	@Test
	public void addTrainJourneyAfterChoosingAmbiguousStations() throws Exception {
		Device d = Device.boot();
		String s = addTrain(d.act("tap Close"), "München", "Berlin");
		assertTrue(s, s.contains("München Hbf  (line2)") && s.contains("Berlin Hbf  (line3)"));
	}

	@Test
	public void liveTrainStatusListsStationsAndDelays() throws Exception {
		Device d = Device.boot();
		String s = addTrain(d.act("tap Close"), "München Hbf", "Berlin Hbf");
		s = d.act("tap " + first(s, "ICE \\d+")).act("wait 500").act("tap button_status").act("wait").screen();
		assertTrue(s, s.contains("Scheduled departure") && s.contains("München Hbf") && s.contains("Berlin Hbf"));
		// Each stop's delay shows as +0, +5 or +10 minutes in textView4.
		assertTrue(s, Pattern.compile("\\+(0|5|10)  \\(textView4\\)").matcher(s).find());
	}

	@Test
	public void railErrorsShowTheirMessages() throws Exception {
		Device d = Device.boot();
		d.act("tap Close").act("menu menu_transit").act("type editText1 Nowhere").act("type editText2 Berlin Hbf");
		String s = d.act("tap button1").act("wait").screen();
		assertTrue(s, s.contains(text(R.string.rail_err_notfound)));
		// editText2 already holds Berlin Hbf, so both ends are now the same station, and the app
		// reports that as invalid.
		s = d.act("tap OK").act("type editText1 Berlin Hbf").act("tap button1").act("wait").screen();
		assertTrue(s, s.contains(text(R.string.rail_err_invalid)));
		// a train the rail service does not know
		d.act("tap OK");
		MainActivity main = (MainActivity) d.current();
		// The train event is built by hand with only the fields set here, and the day is given as
		// a yyyy-MM-dd string.
		TLEvent train = new TLEvent();
		train.sum = "ICE 9";
		train.cid = "1";
		train.day = new TLDay();
		train.day.ymd = "2026-01-01";
		// The status task runs directly against the main activity; the error it reports is
		// http_err_no_train.
		new RailStatsTask(main, main.getSupportFragmentManager(), null).execute(train);
		s = d.act("wait").screen();
		assertTrue(s, s.contains(text(R.string.http_err_no_train)));
	}
}
