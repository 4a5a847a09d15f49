/*
 * Robolectric tests of the messages inbox, push registration and push flags, flight reminders
 * scheduled through AlarmManager, and push notifications that open events. Most tests start from
 * demo(), which boots the device, closes the first dialog and loads the demo trip. alarms() gives
 * the Robolectric shadow of the app's AlarmManager so a test can read the next trigger time, and
 * flight() finds the first future flight from which expected times are computed. Push state is
 * kept by PushManager and GCMRegistrar; tests set it directly or through the settings screens,
 * then check it after a wait.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.start.Device;

/** Messages, push messages and reminders, from the start on. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

	/** The start with the demo trip: tomorrow's flight LH2034 at 08:00 and the agency's message. */
	private static Device demo() throws Exception {
		// "tap Close" dismisses the dialog shown at first start before the home menu is opened.
		return Device.boot().act("tap Close").act("menu home").act("tap Demo trip").act("wait");
	}

	private static TLEvent flight() {
		// Only future events are searched, and the first one whose ctp is "FLIGHT" is returned.
		for (TLEvent e : TLItinerary.getFutureItinerary().cal.getAllEventsFuture()) {
			if (e.ctp.equals("FLIGHT")) {
				return e;
			}
		}
		// Failing here, instead of returning null, keeps the callers' date arithmetic from hitting
		// a NullPointerException.
		throw new AssertionError("no flight");
	}

	private static ShadowAlarmManager alarms() {
		// Through the shadow, tests can read scheduled alarms without them firing.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Sets the 4-hour flight reminder in the push settings and leaves them (which schedules it). */
	private static Device flightReminder(Device d) throws Exception {
		// Leaving the settings with back is what schedules the reminder, and the final wait lets
		// that finish.
		return d.act("menu home").act("tap Log in").act("tap profil_push").act("tap reminder_flight").act("tap 4 hours before")
				.act("tap OK").act("back").act("wait");
	}

	@Test
	public void inboxShowsFiredRemindersAndServerMessagesAndOpensTheEvent() throws Exception {
		Device d = demo();
		// 48 hours before tomorrow's flight lies in the past: that reminder has fired
		PushManager.setReminderEnabled(PushManager.ReminderType.FLIGHT, new ArrayList<Integer>(Arrays.asList(PushManager.HOURS_48)));
		String s = d.act("menu home").act("tap Messages").act("wait").screen();
		// Both the fired reminder and the server's booking message show.
		assertTrue(s, s.contains("Your flight departs in 48 hours: LH2034") && s.contains("Your booking"));
		// Tapping the message opens its event, recognised by the flight's departure airport.
		s = d.act("tap Have a nice trip to Berlin!").screen();
		assertTrue(s, s.contains("Munich Airport (MUC)"));
	}

	@Test
	public void pushSwitchRegistersAPremiumUserWithTheServerAndOffUnregisters() throws Exception {
		Device d = Device.boot();
		User.getInstance().setPremium(true, "2099-12-31"); // the server never does; only a test may
		// Switching push on, picking gate change and confirming registers the device with the
		// server.
		String s = d.act("tap Close").act("menu home").act("tap Log in").act("tap profil_push").act("tap push_switch")
				.act("tap push_gate_change").act("tap OK").act("wait").screen();
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(s, GCMRegistrar.isRegisteredOnServer(app));
		// Gate change alone gives a flags value of 2.
		assertEquals(2, PushManager.getPushFlags());
		assertTrue(s, s.contains("- gate change"));
		// Tapping the switch again turns push off, which unregisters the device and clears the
		// flags to 0.
		d.act("tap push_switch").act("wait");
		assertFalse(GCMRegistrar.isRegistered(app));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(0, PushManager.getPushFlags());
	}

	@Test
	public void pushNeedsAPremiumUser() throws Exception {
		Device d = Device.boot();
		// The same path as the premium test, but without setPremium.
		String s = d.act("tap Close").act("menu home").act("tap Log in").act("tap profil_push").act("tap push_switch")
				.act("tap push_time_change").act("tap OK").act("wait").screen();
		// Only the login hint shows, and nothing is registered.
		assertTrue(s, s.contains("This function is available after logging in"));
		assertFalse(GCMRegistrar.isRegistered(RuntimeEnvironment.getApplication()));
		assertFalse(PushManager.isPushEnabled());
	}

	@Test
	public void flightReminderIsScheduledAndItsAlarmNotifies() throws Exception {
		Device d = flightReminder(demo());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull(alarm);
		// The trigger is the departure time minus 4 × 3,600,000 ms, that is 14,400,000 ms earlier.
		assertEquals(flight().getDepartureDate().getTime() - 4 * 3600000L, alarm.getTriggerAtMs());
		// The alarm command fires the scheduled alarm, and the notification title is the flight
		// number.
		String s = d.act("alarm").screen();
		assertTrue(s, s.contains("notification: LH2034: Your flight departs in 4 hours: LH2034"));
	}

	@Test
	public void checkInReminderComesFirstForAFlightDaysAhead() throws Exception {
		// The flight is moved three days ahead so that both the 48-hour check-in reminder and the
		// 4-hour reminder lie in the future.
		Device d = EventJobsTest.trip(EventJobsTest.FLIGHT.replace(EventJobsTest.DAY, LocalDate.now().plusDays(3).toString()));
		d.act("menu home").act("tap Log in").act("tap profil_push").act("tap reminder_flight_checkin").act("tap 48 hours before").act("tap OK")
				.act("tap reminder_flight").act("tap 4 hours before").act("tap OK").act("back").act("wait");
		// The next alarm is the earlier of the two: 48 hours, or 172,800,000 ms, before departure.
		assertEquals(flight().getDepartureDate().getTime() - 48 * 3600000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void reminderSwitchedOffBeforeItsAlarmShowsNothing() throws Exception {
		Device d = flightReminder(demo());
		// Tapping 4 hours before a second time deselects it.
		d.act("tap profil_push").act("tap reminder_flight").act("tap 4 hours before").act("tap OK");
		String s = d.act("alarm").screen();
		// The alarm still fires, but no notification follows.
		assertFalse(s, s.contains("notification:"));
	}

	@Test
	public void bootReschedulesTheReminders() throws Exception {
		Device d = demo();
		// The reminder is enabled without the settings screen, so nothing is scheduled yet, as the
		// next line checks.
		PushManager.setReminderEnabled(PushManager.ReminderType.FLIGHT, new ArrayList<Integer>(Arrays.asList(PushManager.HOURS_4)));
		assertEquals(null, alarms().peekNextScheduledAlarm());
		// The boot command stands for a device restart, and that restart schedules the reminder.
		d.act("boot").act("wait");
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void mainActivityRenewsTheRegistrationOfStoredPushFlags() throws Exception {
		Device d = Device.boot();
		// flags kept, but the device is not registered (e.g. GCM dropped it)
		PushManager.setPushFlags(EnumSet.of(PushManager.PushFlag.PUSH_GATE));
		// Starting a fresh MainActivity is what checks the stored flags and registers again.
		Robolectric.buildActivity(MainActivity.class).setup();
		d.act("wait");
		assertTrue(GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
		assertTrue(PushManager.isPushEnabled());
	}

	@Test
	public void pushMessageNotifiesAndTappingItOpensTheEvent() throws Exception {
		Device d = demo();
		// The push message names the flight's cid as compId.
		String s = d.act("push compId=" + flight().cid + " message=Gate changed to A12").screen();
		assertTrue(s, s.contains("notification: CMT: Gate changed to A12"));
		// Tapping the notification whose text contains Gate opens the flight.
		s = d.act("notification Gate").act("wait").screen();
		assertTrue(s, s.contains("Munich Airport (MUC)"));
	}

	@Test
	public void pushForAnEventNotInTheTripOpensTheTripList() throws Exception {
		Device d = demo();
		// This compId names no event of the demo trip.
		d.act("push compId=T1/flight:9 message=Flight cancelled");
		String s = d.act("notification cancelled").act("wait").screen();
		// The trip list shows instead of any event's details.
		assertTrue(s, s.contains("LH2034") && !s.contains("Munich Airport (MUC)"));
	}

	@Test
	public void pushEmailRecipientsChangeThroughTheServer() throws Exception {
		Device d = Device.boot();
		// Registering with an email makes the server send a mail that contains the password.
		d.act("tap Close").act("menu home").act("tap Log in").act("tap profil_account_register").act("type login_email ann@example.com")
				.act("tap button1").act("wait");
		List<String> mail = d.server.getSentMail();
		// The password is whatever follows "Password: " in the last mail; (?s) lets .* match
		// across line breaks.
		String password = mail.get(mail.size() - 1).replaceAll("(?s).*Password: ", "").trim();
		// Logs in with the mailed password.
		d.act("tap button1").act("tap profil_account_switch").act("type login_pwd " + password).act("tap button1").act("wait");
		String s = d.act("menu home").act("tap ann@example.com").act("tap profil_push").act("tap push_email").act("tap push_email_add").act("type field boss@example.com")
				.act("tap OK").act("wait").screen();
		assertTrue(s, s.contains("boss@example.com"));
		// The check limits the recipients to flights only, which is then read back from User.
		d.act("tap push_email_selected_check").act("wait");
		assertTrue(User.getInstance().isPushEmailSelectedFlightsOnly());
		// Tapping the address and confirming removes that recipient.
		s = d.act("tap boss@example.com").act("tap Yes").act("wait").screen();
		assertFalse(s, s.contains("boss@example.com"));
	}
}
