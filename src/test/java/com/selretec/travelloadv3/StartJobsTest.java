/*
 * Robolectric tests of first start and the trip list. Device.boot starts the app, and the tests
 * check that an anonymous user is created, that a start which fails closes with an error toast,
 * and that an event posted through AddTripCmdBatchPost appears after a pull.
 * addMuseumVisitTomorrow posts that event on a separate thread and joins it, so the server holds
 * the event before the screen is refreshed.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;

/** First start and the trip list, from SplashActivity on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Test
	public void firstStartMakesAnAnonymousUserAndOpensTheTrip() throws Exception {
		Device d = Device.boot();
		assertEquals(MainActivity.class, d.current().getClass());
		// An anonymous user is virtual, and its id starts with "V-".
		assertTrue(User.getInstance().isVirtualUser());
		assertTrue(User.getInstance().getEmailOrVuid().startsWith("V-"));
		String s = d.act("tap Close").act("wait").screen();
		assertTrue(s, s.contains("No events planned today"));
		s = d.act("menu home").screen();
		assertTrue(s, s.contains("Upcoming trip") && s.contains("Messages"));
	}

	@Test
	public void firstStartWithoutServerShowsTheErrorAndCloses() throws Exception {
		Device d = Device.boot(false);
		// the error shows for the splash time, then the app closes
		assertTrue(d.act("wait").screen().contains("the app has closed"));
		// The latest toast carries the http_err_no_vuid text.
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.http_err_no_vuid),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tripListShowsWhatTheServerHoldsAfterARefresh() throws Exception {
		Device d = Device.boot();
		String s = d.act("tap Close").act("wait").screen();
		// The event is absent before it is added.
		assertFalse(s, s.contains("Museum visit"));
		addMuseumVisitTomorrow();
		// Only the pull brings the new event onto the screen.
		s = d.act("pull").act("wait").screen();
		assertTrue(s, s.contains("Museum visit"));
	}

	/** An event added the way the app's add forms send it (off the main thread, as the app does). */
	static void addMuseumVisitTomorrow() throws InterruptedException {
		final Calendar from = Calendar.getInstance();
		from.add(Calendar.DAY_OF_YEAR, 1);
		// From is tomorrow at hour 10, keeping the current minutes and seconds, and to is two
		// hours later.
		from.set(Calendar.HOUR_OF_DAY, 10);
		// Cloning keeps the change to to from also moving from.
		final Calendar to = (Calendar) from.clone();
		to.add(Calendar.HOUR_OF_DAY, 2);
		Thread add = new Thread(() -> {
			try {
				// getJsonEventGeneric builds the event JSON, and createTrips wraps it in the form
				// addTrips takes.
				new AddTripCmdBatchPost().addTrips(JSONTripEditUtils.createTrips(JSONTripEditUtils.getJsonEventGeneric(
						"Museum visit", "Berlin", from.getTime(), to.getTime(), null, null, null, null, "", null, null)));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		add.start();
		// join waits for the post to finish before the caller pulls.
		add.join();
	}
}
