/*
 * Fills in the trip's add forms through the booted app and checks what the list, the detail
 * screens and the itinerary hold afterwards. open boots, waits for start-up, picks the form from
 * the add menu and waits with 500 for it to appear. Named trips are also listed and deleted, and a
 * demo booking is opened but refused deletion.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.start.Device;

/** Adding to the trip: free events, routes, my places, named trips and bookings. */
@RunWith(RobolectricTestRunner.class)
public class AddingJobsTest {

	private static Device open(String form) throws Exception {
		return Device.boot().act("wait").act("menu itin_add").act("menu " + form).act("wait 500");
	}

	@Test
	public void freeEventIsStoredAndShownWithItsNotes() throws Exception {
		Device d = open("menu_generic");
		// clearable2 takes the name and clearable1 the place; a radio button is tapped before the
		// notes are typed.
		d.act("type clearable2 Team meeting").act("type clearable1 Berlin").act("tap RadioButtonCenter06").act("type notes Bring slides");
		d.act("tap button_search").act("wait");
		String list = d.screen();
		// The list row shows the name in line1 and the place in line2.
		assertTrue(list, list.contains("Team meeting  (line1)") && list.contains("Berlin  (line2)"));
		String s = d.act("tap Team meeting").act("wait").screen();
		assertTrue(s, s.contains("Bring slides"));
	}

	@Test
	public void freeEventWithoutNameIsNotSent() throws Exception {
		Device d = open("menu_generic");
		d.act("type clearable1 Berlin").act("tap button_search").act("wait");
		// The empty name field carries an error and the form stays open, so nothing was sent.
		assertNotNull(((TextView) d.current().findViewById(com.dalrotia.cmt.R.id.clearable2)).getError());
		assertTrue(d.screen().contains("Add event  (title)"));
	}

	@Test
	public void todayChosenInTheDatePickerIsTheEventsDay() throws Exception {
		Device d = open("menu_generic");
		// Picking another day first makes menu_today a real change: on the 15th it taps 16, on any
		// other day 15, and then today is chosen again.
		String other = LocalDate.now().getDayOfMonth() == 15 ? "16" : "15";
		d.act("tap start_date_button_container").act("tap " + other).act("menu menu_today").act("tap OK");
		d.act("type clearable2 Team meeting").act("type clearable1 Berlin").act("tap button_search").act("wait");
		String days = "";
		// Joins each event's summary and day, so a failure message shows them all.
		for (TLEvent e : TLItinerary.getItinerary().cal.getAllEvents()) {
			days += e.sum + " " + e.day.ymd + ", ";
		}
		assertTrue(days, days.contains("Team meeting " + LocalDate.now()));
	}

	@Test
	public void driveChosenThroughThePlaceChooserIsStored() throws Exception {
		Device d = open("menu_drive");
		// Each end is searched in the place chooser; wait 1000 gives the search time before the
		// result row is tapped.
		d.act("tap clearable1").act("type edittext Berlin").act("tap button_search").act("wait 1000").act("tap Berlin Hbf, Berlin");
		d.act("tap clearable2").act("type edittext Hamburg").act("tap button_search").act("wait 1000").act("tap Hamburg Hbf, Hamburg");
		// The first button_search looks up the route, and button_add stores it.
		d.act("tap button_search").act("wait").act("tap button_add").act("wait");
		String s = d.screen();
		assertTrue(s, s.contains("Drive  (line1)") && s.contains("Berlin Hbf, Berlin  (line2)") && s.contains("Hamburg Hbf, Hamburg  (line3)"));
	}

	@Test
	public void placeSavedAsFavouriteComesBackFromTheServer() throws Exception {
		Device d = Device.boot().act("wait").act("menu home").act("tap My places").act("wait");
		d.act("tap radio_search").act("type edittext Hamburg").act("tap button_search").act("wait 1000");
		// Saves the found place as a favourite under a name; the favourites tab then reloads it
		// from the server.
		d.act("tap edit_favourite").act("type field Office").act("tap Save").act("wait");
		String s = d.act("tap radio_favourite").act("wait").screen();
		assertTrue(s, s.contains("Office  (name)"));
	}

	@Test
	public void namedTripIsCreatedListedAndDeleted() throws Exception {
		Device d = open("menu_named_range_new");
		d.act("type clearable1 Summer trip").act("tap button_add").act("wait");
		assertTrue(d.screen().contains("Summer trip  (title)"));
		String s = d.act("menu home").act("tap All trips").act("wait").screen();
		assertTrue(s, s.contains("Summer trip  (title)"));
		// A long press selects the trip for deletion; after Yes it leaves both the trip list and
		// home.
		s = d.act("long Summer trip").act("menu action_delete").act("tap Yes").act("wait").screen();
		assertFalse(s, s.contains("Summer trip"));
		s = d.act("menu home").screen();
		assertFalse(s, s.contains("Summer trip"));
	}

	@Test
	public void bookingOfTheDemoOpensButIsNotDeleted() throws Exception {
		Device d = Device.boot().act("wait").act("menu home").act("tap Demo trip").act("wait");
		// The agency booking opens and shows its lines, but deleting it from the list gets the
		// demo refusal.
		String s = d.act("menu home").act("tap All bookings").act("wait").act("tap Stand-in Travel").act("wait").screen();
		assertTrue(s, s.contains("(line1)"));
		s = d.act("back").act("wait").act("long Stand-in Travel").act("menu action_delete").screen();
		assertTrue(s, s.contains("Not available in demo mode"));
	}
}
