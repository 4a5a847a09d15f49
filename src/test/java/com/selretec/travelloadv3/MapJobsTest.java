/*
 * Robolectric tests that drive a Device through the map screen, the map's right-hand menu,
 * geocoding of places without coordinates, the SOS flow of the My location screen and the tablet
 * layout. Each test builds a Device with trip(...) or Device.boot(), chains act commands such as
 * taps, menu picks and waits, then reads the screen text or inspects the map fragment. The helpers
 * map and lines reach the same fragment: master_fragment_container holds a fragment whose child
 * manager holds the map fragment at map_container. Some tests set User state directly between
 * acts, so the order of those calls matters.
 */
package com.selretec.travelloadv3;

import static com.selretec.travelloadv3.EventJobsTest.FLIGHT;
import static com.selretec.travelloadv3.EventJobsTest.HOTEL;
import static com.selretec.travelloadv3.EventJobsTest.trip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.GoogleMap;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment.MapMenuPreferences;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.start.Device;

/** The map of the trip, geocoding, my location with SOS and the tablet layout. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/** The map of the map screen (phones). */
	static GoogleMap map(Device d) {
		// The casts assume the current activity is a FragmentActivity showing the map screen; on
		// any other screen the lookup fails with a ClassCastException or NullPointerException.
		return ((TLMapFragment) ((FragmentActivity) d.current()).getSupportFragmentManager().findFragmentById(R.id.master_fragment_container)
				.getChildFragmentManager().findFragmentById(R.id.map_container))
				.getMap();
	}

	/** The lines the map screen draws (the stand-in map shows each as a plain bar). */
	static int lines(Device d) {
		// Same fragment path as map, but this reads the fragment's view so its direct children can
		// be counted.
		ViewGroup view = (ViewGroup) ((FragmentActivity) d.current()).getSupportFragmentManager().findFragmentById(R.id.master_fragment_container)
				.getChildFragmentManager().findFragmentById(R.id.map_container)
				.getView();
		int lines = 0;
		for (int i = 0; i < view.getChildCount(); i++) {
			// Only children whose class is exactly View count, and subclasses such as TextView do
			// not; two plain Views and one TextView give 2.
			lines += view.getChildAt(i).getClass() == View.class ? 1 : 0;
		}
		return lines;
	}

	@Test
	public void mapOfTheTripStepsEventByEvent() throws Exception {
		// trip(FLIGHT, HOTEL) seeds a flight and a hotel, and the final wait lets the map screen
		// load before it is read.
		Device d = trip(FLIGHT, HOTEL).act("menu home").act("tap Map").act("wait");
		String s = d.screen();
		// Before any tap, both events are listed and no line is drawn yet.
		assertTrue(s, s.contains("LH2034") && s.contains("Hotel Isar") && lines(d) == 0);
		d.act("tap LH2034").act("wait");
		assertEquals(1, lines(d)); // the tapped flight's line
		// Stepping forward twice moves from the flight to the hotel, after which the flight no
		// longer shows but one line remains.
		s = d.act("menu menu_map_forward").act("menu menu_map_forward").act("wait").screen();
		assertTrue(s, s.contains("Hotel Isar") && !s.contains("LH2034") && s.contains("Hotel  (title)") && lines(d) == 1);
		// Tapping the address opens the hotel's details, whose status button carries the phone
		// number.
		s = d.act("tap Hotel Isar").act("tap Isarweg 1, Munich").act("wait").screen();
		assertTrue(s, s.contains("+49 89 123  (button_status)"));
	}

	@Test
	public void rightMenuHidesTypesAndKeepsTheMapChoice() throws Exception {
		Device d = trip(FLIGHT, HOTEL).act("menu home").act("tap Map").act("wait");
		// In the right menu, Hotel hides hotels, Satellite gives the map type checked below as
		// hybrid, and Traffic switches the traffic layer on.
		String s = d.act("menu menu_map").act("tap Hotel").act("tap Satellite").act("tap Traffic").screen();
		assertTrue(s, s.contains("LH2034") && !s.contains("Hotel Isar"));
		assertTrue(map(d).getMapType() == GoogleMap.MAP_TYPE_HYBRID && map(d).isTrafficEnabled());
		// Leaving and reopening the map checks that the hidden type and the map type carry over to
		// a new map screen.
		s = d.act("back").act("menu home").act("tap Map").act("wait").screen();
		assertTrue(s, s.contains("LH2034") && !s.contains("Hotel Isar") && map(d).getMapType() == GoogleMap.MAP_TYPE_HYBRID);
		assertTrue(s, s.contains("traffic layer on"));
		// The traffic choice is also read back from MapMenuPreferences, so it is stored and not
		// only held by the map.
		assertTrue(MapMenuPreferences.isTrafficEnabled(d.current()));
		// Tapping Hotel a second time turns that type back on.
		s = d.act("menu menu_map").act("tap Hotel").screen();
		assertTrue(s, s.contains("Hotel Isar"));
	}

	@Test
	public void placesWithoutCoordinatesAreGeocoded() throws Exception {
		// The hotel has an address but no coordinates, so the map screen has to geocode it.
		Device d = trip("{cmd:add_hotel,name:'Hotel Spreeblick',loc:'Schiffbauerdamm 12, 10117 Berlin',checkin:'" + EventJobsTest.DAY
				+ " 15:00',checkout:'" + EventJobsTest.DAY + " 23:00'}");
		d.act("menu home").act("tap Map").act("wait");
		String cid = TLItinerary.getItinerary().getCalendar().getFirstEvent().cid;
		// The geocoded location is stored under the first event's cid plus "@A", and its latitude
		// must match within 1e-6.
		assertEquals(52.5214, TLApplication.getDB().loadLocation(cid + "@A").lat, 1e-6);
		// Reopening the map reads the stored location, so the hotel still shows.
		String s = d.act("back").act("menu home").act("tap Map").act("wait").screen();
		assertTrue(s, s.contains("Hotel Spreeblick"));
	}

	@Test
	public void sosSendsTheFixOfAManagedUser() throws Exception {
		Device d = Device.boot().act("wait");
		User.getInstance().setManagedUser(true); // the server never makes a user managed
		// SOS asks for confirmation with crisis_yes and then waits for a location fix.
		d.act("menu home").act("tap My location").act("wait").act("tap sosButton").act("tap crisis_yes");
		// The gps command delivers the fix 48.2, 11.6, which the SMS body writes with six
		// decimals.
		String s = d.act("gps 48.2 11.6").act("wait").screen();
		// Exactly one intent, the SMS, must be sent.
		assertEquals(s, 1, d.intents.size());
		// The pattern allows an optional plus before the number and needs both the coordinates and
		// the user's email or vuid in the body.
		assertTrue(s, d.intents.get(0).matches("android.intent.action.SENDTO smsto:\\+?\\d+ sms_body=.*48.200000, 11.600000.*"
				+ User.getInstance().getEmailOrVuid() + ".*"));
	}

	@Test
	public void sosCancelledWhileWaitingSendsNothingOnALaterFix() throws Exception {
		Device d = Device.boot().act("wait");
		User.getInstance().setManagedUser(true);
		// Cancel is tapped while the app is still waiting for a fix.
		d.act("menu home").act("tap My location").act("wait").act("tap sosButton").act("tap crisis_yes").act("tap Cancel");
		String s = d.act("gps 48.2 11.6").act("wait").screen();
		// A fix that arrives after the cancel must send no intent.
		assertEquals(s, 0, d.intents.size());
	}

	@Test
	public void sosWithLocationOffSaysSoAtOnce() throws Exception {
		Device d = Device.boot().act("wait");
		User.getInstance().setManagedUser(true);
		d.act("menu home").act("tap My location").act("wait").act("tap sosButton");
		LocationManager lm = (LocationManager) d.current().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are switched off after the SOS dialog opens but before confirming, so the
		// check happens on crisis_yes.
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		String s = d.act("tap crisis_yes").screen();
		// The location error shows at once, and the waiting message never appears.
		assertTrue(s, s.contains(d.current().getString(R.string.crisis_err_location)) && !s.contains(d.current().getString(R.string.crisis_wait)));
	}

	@Test
	public void sosRefusedForAUserWhoIsNotManaged() throws Exception {
		// setManagedUser(true) is never called here, so the user stays unmanaged.
		Device d = Device.boot().act("menu home").act("tap My location").act("wait");
		String s = d.act("tap sosButton").act("wait").screen();
		// The SOS button is still shown but reported as not enabled.
		assertTrue(s, s.contains("sosButton is not enabled") && s.contains("SOS  (sosButton)"));
	}

	/**
	 * The sw600dp-land qualifiers give a landscape tablet screen, which selects the tablet
	 * layouts.
	 */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletShowsTheTripBesideTheMapAndDetails() throws Exception {
		Device d = trip(FLIGHT, HOTEL);
		String s = d.screen();
		// The trip list is on screen right away, with its day header, without any navigation.
		assertTrue(s, s.contains("Saturday  (list_header_title)") && s.contains("  Hotel Isar\n"));
		s = d.act("tap Hotel Isar").act("tap Isarweg 1, Munich").act("wait").screen();
		// The list entry is still on screen after the details open.
		assertTrue(s, s.contains("+49 89 123  (button_status)") && s.contains("  Hotel Isar\n")); // details beside the map
		s = d.act("menu home").act("tap My location").act("wait").screen();
		// On a tablet, My location opens CrisisActivity.
		assertTrue(s, s.contains("[CrisisActivity]") && s.contains("(locate3TextView)"));
	}
}
