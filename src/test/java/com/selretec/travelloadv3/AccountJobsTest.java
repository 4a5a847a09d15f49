/*
 * Drives the booted app through scripted user actions and checks the screen text, server mail,
 * user state, web view URLs and sent intents for the account and side features. Each test boots a
 * fresh Device. Its act calls chain and return the device, and screen returns the visible text,
 * where a label may be followed by its view id in parentheses. The register and login helpers are
 * shared with the expenses tests. register must run first, since login starts from the register
 * info dialog that register leaves open and uses the password register read from the mail.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.webkit.WebView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.AgencyFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTrip;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.utils.Config;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

/** Account, assistants, demo, help, More, the agency page and shared reservations. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** Registers the address from the profile screen; returns the password the server mailed. */
	static String register(Device d, String mail) throws Exception {
		// Goes home, opens the login, asks to register, types the address and confirms; wait lets
		// the server round trip finish before the mail is read.
		d.act("menu home").act("tap Log in").act("tap profil_account_register")
				.act("type login_email " + mail).act("tap button1").act("wait");
		List<String> sent = d.server.getSentMail();
		// Takes the newest mail, so earlier mails of the same test do not matter; the assertion
		// shows the mail as its message if it went elsewhere.
		String last = sent.get(sent.size() - 1);
		assertTrue(last, last.startsWith("To: " + mail));
		// indexOf finds the label, and adding 10 skips the ten characters of "Password: ", so the
		// trimmed rest is the password.
		return last.substring(last.indexOf("Password: ") + 10).trim();
	}

	/** Logs in from the profile screen (with its register info still open). */
	static Device login(Device d, String pwd) throws Exception {
		// button1 closes the register info, the switch turns the form to login, and the typed
		// password goes with the address already filled in.
		return d.act("tap button1").act("tap profil_account_switch").act("type login_pwd " + pwd).act("tap button1").act("wait");
	}

	static String webUrl(Device d) {
		// Reads the URL last loaded into the current screen's web view through its Robolectric
		// shadow.
		return Shadows.shadowOf((WebView) d.current().findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void registerMailsAPasswordAndForgotSendsANewOne() throws Exception {
		Device d = Device.boot();
		register(d, "anna@example.com");
		assertTrue(d.screen().contains("Your account has been created"));
		// Back in the login form, button3 asks for a new password for the registered address,
		// which makes the second mail counted below.
		String s = d.act("tap button1").act("tap profil_account_switch").act("tap button3").act("tap button1").act("wait").screen();
		assertTrue(s, s.contains("A new password has been sent"));
		assertEquals(2, d.server.getSentMail().size());
		// An unknown address typed into the same form gets the no-account message instead.
		s = d.act("tap button1").act("tap profil_account_switch").act("type login_email nobody@example.com")
				.act("tap button3").act("tap button1").act("wait").screen();
		assertTrue(s, s.contains("No account exists for this e-mail address"));
	}

	@Test
	public void logInWithTheMailedPasswordThenTheFaqIsOnline() throws Exception {
		Device d = Device.boot();
		login(d, register(d, "anna@example.com"));
		assertFalse(User.getInstance().isVirtualUser());
		assertEquals("anna@example.com", User.getInstance().getEmailOrVuid());
		String s = d.act("menu home").screen();
		assertTrue(s, s.contains("anna@example.com") && !s.contains("Demo trip"));
		d.act("tap FAQ");
		assertTrue(webUrl(d), webUrl(d).contains("/text/faq"));
	}

	@Test
	public void wrongPasswordShowsTheLoginErrorAndKeepsTheAnonymousUser() throws Exception {
		Device d = Device.boot();
		// Kept to show that a failed login leaves the anonymous user id unchanged.
		String vuid = User.getInstance().getEmailOrVuid();
		register(d, "anna@example.com");
		String s = login(d, "wrong").screen();
		assertTrue(s, s.contains("E-mail or password is wrong"));
		assertEquals(vuid, User.getInstance().getEmailOrVuid());
		assertTrue(User.getInstance().isVirtualUser());
	}

	@Test
	public void loginMergesTheAnonymousTripIntoTheAccount() throws Exception {
		Device d = Device.boot();
		StartJobsTest.addMuseumVisitTomorrow();
		((MainActivity) d.current()).onItineraryRequestUpdate(true);
		String s = login(d.act("wait"), register(d, "anna@example.com")).screen();
		assertTrue(s, s.contains("Keep the trips you added"));
		// button1 accepts keeping the trips; the user is then a real account and the added visit
		// still shows.
		s = d.act("tap button1").act("wait").screen();
		assertFalse(User.getInstance().isVirtualUser());
		assertTrue(s, s.contains("Museum visit"));
	}

	@Test
	public void inviteAndRemoveAnAssistant() throws Exception {
		Device d = Device.boot();
		login(d, register(d, "anna@example.com")).act("menu home").act("tap anna@example.com").act("tap Assistants").act("wait");
		String s = d.act("tap invite").act("type field bob@example.com").act("tap button1").act("wait").screen();
		assertTrue(s, s.contains("bob@example.com  (email)") && s.contains("Invited") && s.contains("The invitation has been sent"));
		// Mail 0 is the registration password, so the invitation is mail 1.
		assertTrue(d.server.getSentMail().get(1).startsWith("To: bob@example.com"));
		// Inviting the same address a second time is refused.
		s = d.act("tap invite").act("type field bob@example.com").act("tap button1").act("wait").screen();
		assertTrue(s, s.contains("This person has already been invited"));
		// Dismisses the message, picks the assistant and confirms removal; the address then leaves
		// the list.
		s = d.act("tap button1").act("tap bob@example.com").act("tap button1").act("wait").screen();
		assertFalse(s, s.contains("bob@example.com"));
	}

	@Test
	public void anAssistantWhoSignedUpShowsConfirmedWhenTheListReloads() throws Exception {
		Device d = Device.boot();
		login(d, register(d, "anna@example.com")).act("menu home").act("tap anna@example.com").act("tap Assistants").act("wait");
		String s = d.act("tap invite").act("type field bob@example.com").act("tap button1").act("wait").screen();
		assertTrue(s, s.contains("bob@example.com  (email)") && s.contains("Invited") && !s.contains("Confirmed"));
		// The account is made through the app's HTTP helper on a separate thread, and join waits
		// for it before the list reloads.
		Thread signUp = new Thread(() -> { // bob makes his account on his own phone
			try {
				HttpUtils.doHttpGet(URLUtils.getUserCreateUrl("bob@example.com"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		signUp.start();
		signUp.join();
		// Inviting a second person reloads the list, which now reports the earlier invitee as
		// confirmed.
		s = d.act("tap invite").act("type field carol@example.com").act("tap button1").act("wait").screen();
		assertTrue(s, s.contains("carol@example.com  (email)") && s.contains("Confirmed"));
	}

	@Test
	public void assistantsNeedALogin() throws Exception {
		Device d = Device.boot();
		// Close dismisses the help screen shown at first start; the anonymous user reaching
		// Assistants gets the login hint.
		String s = d.act("tap Close").act("menu home").act("tap Log in").act("tap Assistants").screen();
		assertTrue(s, s.contains("This function is available after logging in"));
	}

	@Test
	public void demoTripCanBeViewedButNotChanged() throws Exception {
		Device d = Device.boot();
		String s = d.act("tap Close").act("menu home").act("tap Demo trip").act("wait").screen();
		assertTrue(s, s.contains("LH2034") && s.contains("Demo trip  (title)"));
		// Adding, deleting and editing each show the demo mode toast instead of acting.
		assertTrue(d.act("menu menu_hotel").screen().contains("toast: Not available in demo mode"));
		d.act("tap Hotel Gendarmenmarkt").act("wait");
		assertTrue(d.act("menu menu_delete").screen().contains("toast: Not available in demo mode"));
		assertTrue(d.act("menu menu_edit").screen().contains("toast: Not available in demo mode"));
		s = d.act("menu home").act("tap Log in").act("tap Assistants").screen();
		assertTrue(s, s.contains("toast: Not available in demo mode"));
		// The second tap on the demo trip turns it off, so its flight no longer shows.
		s = d.act("menu home").act("tap Demo trip").act("wait").screen();
		assertFalse(s, s.contains("LH2034"));
	}

	@Test
	public void helpShowsUntilDismissedAndLeadsToTheFaq() throws Exception {
		Device d = Device.boot();
		// A fresh boot shows the help screen with its login prompt.
		assertTrue(d.screen().contains("Already registered? Log in"));
		String s = d.act("tap Close").screen();
		// Closing is stored on the user; reopened from the menu, the help has no Close button.
		assertTrue(User.getInstance().didDismissHelpScreen());
		assertFalse(s, s.contains("Already registered?"));
		s = d.act("menu home").act("tap Help").screen();
		assertTrue(s, s.contains("Already registered? Log in") && !s.contains("Close"));
		d.act("tap faq");
		assertTrue(webUrl(d), webUrl(d).contains("/text/faq"));
	}

	@Test
	public void forwardMailHelpOpensTheMailApp() throws Exception {
		Device d = Device.boot();
		String s = d.act("tap Close").act("menu menu_help_forward_mail").screen();
		assertTrue(s, s.contains("Import by e-mail") && s.contains("Open mail app"));
		d.act("tap email");
		// The last started intent launches the mail app through a MAIN action.
		assertTrue(d.intents.toString(), d.intents.get(d.intents.size() - 1).contains("android.intent.action.MAIN"));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
		// With activity checks on, Robolectric fails to start an intent that nothing resolves, so
		// this tap takes the no-app path and shows the toast.
		s = d.act("tap email").screen();
		assertTrue(s, s.contains("toast: No app is installed to open E-mail files"));
	}

	@Test
	public void moreRecommendRateSupportTermsAndAbout() throws Exception {
		Device d = Device.boot();
		// Each of the three taps sends an intent; the store page, the market link and the support
		// text are then all looked for in the whole intent list.
		d.act("tap Close").act("menu home").act("tap More").act("tap Recommend the app").act("tap Rate the app").act("tap Support");
		String sent = d.intents.toString();
		assertTrue(sent, sent.contains("play.google.com/store/apps/details?id=com.dalrotia.cmt")
				&& sent.contains("market://details?id=com.dalrotia.cmt") && sent.contains("Android: "));
		String s = d.act("tap Terms and conditions").act("wait").screen();
		assertTrue(s, s.contains("Terms of use"));
		// back returns to More; the text after About and its button1 must hold the user id and the
		// licence notices.
		s = d.act("back").act("tap About").act("tap button1").screen();
		assertTrue(s, s.contains("User id: " + User.getInstance().getEmailOrVuid()) && s.contains("Google Play services")
				&& s.contains("Apache License"));
	}

	@Test
	public void testServerSwitchWhenTheBuildOffersIt() throws Exception {
		// Config flags are static and shared by every test in the run, so finally resets both
		// whatever the test does.
		Config.TESTSERVER_SWITCH = true;
		try {
			Device d = Device.boot();
			// Tapping live_container on the login screen turns the test server on, which About
			// then reports.
			d.act("tap Close").act("menu home").act("tap Log in").act("tap live_container");
			assertTrue(Config.TESTSERVER);
			String s = d.act("menu home").act("tap More").act("tap About").screen();
			assertTrue(s, s.contains("Test server"));
		} finally {
			Config.TESTSERVER_SWITCH = false;
			Config.TESTSERVER = false;
		}
	}

	@Test
	public void agencyPageOfTheDemoBooking() throws Exception {
		Device d = Device.boot();
		d.act("tap Close").act("menu home").act("tap Demo trip").act("wait").act("menu home").act("tap Travel agencies");
		String s = d.act("tap Stand-in Travel").act("wait").screen();
		assertTrue(s, s.contains("Stand-in Travel  (textView3)") && s.contains("24 h emergency line"));
		// Opening the agency loads its page and logo, and the logo cache keyed A1 must hold it
		// afterwards.
		assertTrue(AgencyFragment.getLogoCache().isCached("A1"));
		// button2 and button5 send a dial intent and a view intent, both checked in the intent
		// list.
		d.act("tap button2").act("tap button5");
		assertTrue(d.intents.toString(), d.intents.contains("android.intent.action.DIAL tel:+49 89 5550100")
				&& d.intents.contains("android.intent.action.VIEW http://travel.invalid"));
		s = d.act("tap messageButton").screen();
		assertTrue(s, s.contains("Messages from the agency  (title)") && s.contains("Your ticket is ready"));
	}

	@Test
	public void demoBookingIsNewUntilTheFeedbackAcknowledgesIt() throws Exception {
		Device d = Device.boot().act("tap Close").act("menu home").act("tap Demo trip").act("wait");
		// The first trip of the future itinerary is taken as the demo booking.
		TLTrip booking = TLItinerary.getFutureItinerary().tds.get(0);
		assertTrue(booking.isNew());
		assertNull(TLApplication.getDB().getFeedback(booking.tid)); // sent and acknowledged
		// Pulling to refresh reloads the itinerary, after which the booking is no longer marked
		// new.
		d.act("pull").act("wait");
		assertFalse(TLItinerary.getFutureItinerary().tds.get(0).isNew());
	}

	@Test
	public void sharedReservationIsCheckedAndBadInputAlerted() throws Exception {
		Device d = Device.boot();
		String json = "{\"provider\":\"Stand-in Travel\",\"id\":\"X1\",\"resdate\":\"2026-12-19\"}";
		// The JSON goes UTF-8 and URL-safe Base64 encoded into the share action; with provider, id
		// and reservation date it is accepted.
		String s = d.act("share application/json " + Base64.getUrlEncoder().encodeToString(json.getBytes("UTF-8"))).screen();
		assertFalse(s, s.contains("Error while handling imported data"));
		// Without the reservation date the same share is rejected with the import error.
		json = "{\"provider\":\"Stand-in Travel\",\"id\":\"X1\"}";
		s = d.act("share application/json " + Base64.getUrlEncoder().encodeToString(json.getBytes("UTF-8"))).screen();
		assertTrue(s, s.contains("Error while handling imported data"));
	}
}
