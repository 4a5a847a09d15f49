/*
 * Adds trips to the server through the same batch post the add forms use, reloads the app's
 * itinerary and then works on a single event: details, stepping, calls, sharing, navigation,
 * check-in, tickets, calendar, push mail, edits and deletes. trip boots and adds in one go. add
 * and refresh are kept apart where a test must act on the server between them, such as booking the
 * trip. The command strings are loose JSON that org.json reads without quoted keys, and their
 * dates are built from tomorrow onward.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.dalrotia.cmt.FileProvider;
import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.EventImage;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.URLUtils;

/** A user's jobs on one event of the trip, on events added as the app adds them. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	/**
	 * Tomorrow in the yyyy-MM-dd form LocalDate.toString gives, used in the commands' times.
	 */
	static final String DAY = LocalDate.now().plusDays(1).toString();

	/** Boots the device and adds one trip of these add commands to the server, as the add forms do. */
	static Device trip(String... commands) throws Exception {
		Device d = Device.boot();
		add(commands);
		return refresh(d);
	}

	/** Adds one trip of these add commands to the server as the add forms do; its tid. */
	static String add(String... commands) throws Exception {
		// Each command becomes one object of the trip's array, in the order given.
		JSONArray trip = new JSONArray();
		for (String c : commands) {
			trip.put(new JSONObject(c));
		}
		// Runs the post off the main thread and returns the id the server gave the trip named
		// Trip.
		return off(() -> new AddTripCmdBatchPost().addTrips(JSONTripEditUtils.createTrips("Trip", trip)).ok.get("Trip"));
	}

	/** What the add forms do after the server took a trip. */
	static Device refresh(Device d) throws Exception {
		((MainActivity) d.current()).onItineraryRequestUpdate(true);
		// wait lets the reload finish before the list is tapped.
		return d.act("wait");
	}

	/** Runs a request of the app off the main thread, as its tasks do. */
	static <T> T off(Callable<T> request) throws Exception {
		// get blocks until the thread ends and rethrows a failure of the request wrapped in an
		// ExecutionException.
		FutureTask<T> task = new FutureTask<>(request);
		new Thread(task).start();
		return task.get();
	}

	/**
	 * Flight from MUC to BER tomorrow from 08:00 to 09:10, with the terminals its detail screen
	 * shows.
	 */
	static final String FLIGHT = "{cmd:add_flight,from:MUC,to:BER,airline_code:LH,airline_name:Lufthansa,flightnumber:'2034',dep:'" + DAY
			+ " 08:00',arr:'" + DAY + " 09:10',dep_term:'2',arr_term:'1'}";
	/**
	 * Hotel from tomorrow 15:00 to the day after at 10:00, with the phone number its status button
	 * dials.
	 */
	static final String HOTEL = "{cmd:add_hotel,name:'Hotel Isar',loc:'Isarweg 1, Munich',lat:48.13,lon:11.58,phone:'+49 89 123',checkin:'"
			+ DAY + " 15:00',checkout:'" + LocalDate.now().plusDays(2) + " 10:00'}";
	static final String GENERIC = "{cmd:add_event,name:'Team meeting',location:'Marienplatz, Munich',lat:48.137,lon:11.575,start:'"
			+ DAY + " 17:00',end:'" + DAY + " 18:00',notes:'Bring slides'}";
	/**
	 * Drive tomorrow from 06:00 to 06:40, which gives the duration 0:40 checked below.
	 */
	static final String DRIVE = "{cmd:add_drive,from:'Marienplatz, Munich',from_lat:48.137,from_lon:11.575,to:'Munich Airport',to_lat:48.3538,"
			+ "to_lon:11.7861,dist:'38',metric:km,dep:'" + DAY + " 06:00',arr:'" + DAY + " 06:40'}";

	@Test
	public void detailsShowTheEventByTypeAndStepThroughTheTrip() throws Exception {
		Device d = trip(FLIGHT, HOTEL);
		String flight = d.act("tap LH2034").screen();
		assertTrue(flight, flight.contains("Terminal: 2  (dep_term)") && flight.contains("Munich Airport (MUC)  (dep_address)"));
		// details_forward steps to the next event in time, the 15:00 hotel after the 09:10
		// arrival; details_back returns to the flight.
		String hotel = d.act("menu details_forward").screen();
		assertTrue(hotel, hotel.contains("Hotel Isar  (title)") && hotel.contains("+49 89 123  (button_status)"));
		assertTrue(d.act("menu details_back").screen().contains("LH2034  (title)"));
	}

	@Test
	public void callTheHotelAfterSteppingFromAnEvent() throws Exception {
		// Stepping back from the 17:00 meeting lands on the 15:00 hotel, whose status button dials
		// its phone.
		Device d = trip(HOTEL, GENERIC).act("tap Team meeting").act("menu details_back").act("tap button_status");
		assertTrue(d.intents.toString(), d.intents.contains("android.intent.action.DIAL tel:+49 89 123"));
	}

	@Test
	public void runningLateMessage() throws Exception {
		Device d = trip(GENERIC).act("tap Team meeting").act("tap button_status").act("tap 10 minutes late");
		String sent = d.intents.toString();
		// The message text holds the event's date and its notes.
		assertTrue(sent, sent.contains("SEND type=text/plain") && sent.contains("I will be 10 minutes late for: Date:") && sent.contains("Bring slides"));
	}

	@Test
	public void shareAnEventWithAScreenshot() throws Exception {
		Device d = trip(GENERIC).act("tap Team meeting").act("menu menu_share");
		String sent = d.intents.toString();
		// The share sends a JPEG screenshot as a content stream together with the place.
		assertTrue(sent, sent.contains("SEND type=image/jpeg") && sent.contains("Place: Marienplatz, Munich") && sent.contains("STREAM=content://"));
	}

	@Test
	public void navigateToAnEventAndSeeItsStreetView() throws Exception {
		Device d = trip(GENERIC).act("tap Team meeting").act("menu menu_directions");
		// The address is URL-encoded in the navigation link; the street view screen uses the
		// event's coordinates.
		assertTrue(d.intents.toString(), d.intents.contains("android.intent.action.VIEW google.navigation:q=Marienplatz%2C+Munich"));
		String s = d.act("menu menu_streetview").screen();
		assertTrue(s, s.contains("Street View") && s.contains("48.137,11.575"));
	}

	@Test
	public void trafficOnADrive() throws Exception {
		Device d = trip(DRIVE).act("tap Munich Airport");
		String s = d.act("tap button_status").screen();
		// The status button toggles traffic, and its label flips with each tap.
		assertTrue(s, s.contains("Hide traffic  (button_status)"));
		assertTrue(d.act("tap button_status").screen().contains("Show traffic  (button_status)"));
	}

	@Test
	public void driveDetailsShowItsDuration() throws Exception {
		String s = trip(DRIVE).act("tap Munich Airport").screen();
		// 06:00 to 06:40 gives 0:40.
		assertTrue(s, s.contains("Duration: 0:40"));
	}

	@Test
	public void webCheckIn() throws Exception {
		Device d = trip(FLIGHT).act("tap LH2034");
		// The check-in item shows for flight 2034, and its page loads with the flight and the
		// origin.
		assertTrue(Shadows.shadowOf(d.current()).getOptionsMenu().findItem(R.id.menu_checkin).isVisible());
		String s = d.act("menu menu_checkin").screen();
		assertTrue(s, s.contains("CHECK-IN") && s.contains("Flight: LH2034") && s.contains("From: MUC"));
		WebView web = (WebView) d.current().findViewById(R.id.webView1);
		assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().contains("page/checkin?flight=LH2034"));
	}

	@Test
	public void aFlightWithoutCheckInPageOpensNothing() throws Exception {
		// Renumbering the flight to 999 gives one with no check-in page, so the item is hidden and
		// choosing it keeps the details open.
		Device d = trip(FLIGHT.replace("'2034'", "'999'")).act("tap LH999");
		assertTrue(!Shadows.shadowOf(d.current()).getOptionsMenu().findItem(R.id.menu_checkin).isVisible());
		String s = d.act("menu menu_checkin").screen();
		assertTrue(s, s.contains("LH999  (title)") && !s.contains("CHECK-IN"));
	}

	@Test
	public void onlineTicketOfABooking() throws Exception {
		Device d = Device.boot();
		String tid = add(FLIGHT);
		// Marks the added trip as booked for the current user on the server before the app reloads
		// it.
		d.server.book(User.getInstance().getEmailOrVuid(), tid);
		refresh(d).act("tap LH2034").act("menu menu_pdf_online_ticket").act("wait");
		String view = d.intents.get(d.intents.size() - 1);
		// the viewer reads the app's private file through the provider
		assertTrue(view, view.startsWith("android.intent.action.VIEW " + FileProvider.CONTENT_URI + "online-ticket-K" + tid + ".png type=image/png"));
		// The URI is the second space-separated token of the recorded intent, and at least one
		// byte must be readable through the provider.
		try (InputStream in = d.current().getContentResolver().openInputStream(Uri.parse(view.split(" ")[1]))) {
			assertTrue(in.read() >= 0);
		}
	}

	@Test
	public void ticketPictureIsPickedShownAndDeleted() throws Exception {
		// Writes a small 20 by 10 PNG to a temp file for the pick action to return.
		File img = File.createTempFile("boarding", ".png");
		try (FileOutputStream out = new FileOutputStream(img)) {
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Device d = trip(FLIGHT).act("tap LH2034").act("menu menu_ticket");
		assertTrue(d.intents.toString(), d.intents.contains("android.intent.action.PICK type=image/* return-data=true"));
		// The flight is the only event, so its cid keys the stored images.
		String cid = TLItinerary.getItinerary().cal.getAllEvents().get(0).cid;
		assertTrue(d.act("pick " + img).act("wait").screen().contains("Ticket  (title)"));
		List<EventImage> images = TLApplication.getDB().loadEventImages(cid);
		assertTrue(images.size() == 1 && new File(images.get(0).path).exists());
		assertTrue(d.act("menu action_delete").screen().contains("LH2034  (title)"));
		// After the delete the image list may be null or empty.
		assertTrue(TLApplication.getDB().loadEventImages(cid) == null || TLApplication.getDB().loadEventImages(cid).isEmpty());
	}

	@Test
	public void addAnEventToTheDeviceCalendarOnce() throws Exception {
		Device d = trip(GENERIC).act("tap Team meeting");
		assertTrue(d.act("menu menu_add_to_cal").act("wait").screen().contains("The event was saved in the calendar"));
		// Queries the calendar provider for titles, and exactly one row must hold the meeting.
		Cursor c = d.current().getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { CalendarContract.Events.TITLE }, null, null, null);
		assertTrue(c.getCount() == 1 && c.moveToFirst() && c.getString(0).contains("Team meeting"));
		// A second add finds the event already there instead of saving a copy.
		assertTrue(d.act("tap OK").act("menu menu_add_to_cal").act("wait").screen().contains("The event is already in the calendar"));
	}

	@Test
	public void watchAFlightByPushMail() throws Exception {
		Device d = Device.boot();
		// Adds a push mail address and limits the mails to selected flights, so the flight must be
		// turned on from its menu.
		off(() -> HttpUtils.doHttpGet(URLUtils.getPushEmailAddAdressUrl("boss@example.com")));
		off(() -> HttpUtils.doHttpGet(URLUtils.getPushEmailSetSelectedFlightsOnlyUrl(true)));
		add(FLIGHT);
		String s = refresh(d).act("tap LH2034").act("menu menu_push_email").act("tap Yes").act("wait").screen();
		assertTrue(s, s.contains("toast: Flight status e-mails are turned on for this flight"));
	}

	@Test
	public void editTheDatesOfAHotel() throws Exception {
		Device d = trip(HOTEL).act("tap Hotel Isar").act("menu menu_edit");
		assertTrue(d.screen().contains("Edit Hotel"));
		// number_up adds one night, moving check-out from two days ahead to three.
		d.act("tap number_up").act("tap button_search").act("wait");
		String days = "";
		// Collects each event's type and day for the check.
		for (TLEvent e : TLItinerary.getItinerary().cal.getAllEvents()) {
			days += e.etp + " " + e.day.ymd + ", ";
		}
		assertTrue(days, days.contains("CLOS " + LocalDate.now().plusDays(3)));
	}

	@Test
	public void editingAnEventOverSeveralDaysKeepsItsEnd() throws Exception {
		// Moves the meeting's end three days on so it spans several days; saving the edit
		// unchanged must keep that end.
		String end = LocalDate.now().plusDays(3) + " 10:00";
		Device d = trip(GENERIC.replace(DAY + " 18:00", end)).act("tap Team meeting").act("menu menu_edit");
		d.act("tap button_search").act("wait");
		String ends = "";
		for (TLEvent e : TLItinerary.getItinerary().cal.getAllEvents()) {
			ends += e.sum + " " + e.getComponent().adt + ", ";
		}
		assertTrue(ends, ends.contains("Team meeting " + end));
	}

	@Test
	public void deleteAHandAddedEvent() throws Exception {
		Device d = trip(HOTEL, GENERIC).act("tap Hotel Isar").act("menu menu_delete");
		// Deleting the hotel asks for confirmation first.
		assertTrue(d.screen().contains("Delete the selected events?"));
		String s = d.act("tap OK").act("wait").screen();
		assertTrue(s, s.contains("Team meeting") && !s.contains("Hotel Isar"));
		// Only the meeting remains in the itinerary.
		assertTrue(TLItinerary.getItinerary().cal.getAllEvents().size() == 1);
	}

	@Test
	public void deletingABookingEventWarnsThatItStaysBooked() throws Exception {
		Device d = Device.boot();
		// The hotel is booked on the server before the reload, so deleting its event warns that
		// the booking stays.
		d.server.book(User.getInstance().getEmailOrVuid(), add(HOTEL));
		String s = refresh(d).act("tap Hotel Isar").act("menu menu_delete").screen();
		assertTrue(s, s.contains("Deleting an event does not cancel its booking."));
	}
}
