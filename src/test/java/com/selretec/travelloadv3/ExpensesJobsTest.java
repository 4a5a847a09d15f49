/*
 * Runs the expenses screens of a logged-in user and checks them against what the server stores,
 * read back through the app's HTTP helper on a separate thread. newTrip registers and logs in,
 * opens the expenses and starts a new trip. receipt adds one receipt to the open trip and saves
 * it, so the calls chain. The tests cover sync and restore after the local files are removed, a
 * trip id another user already took, one expenses trip per named trip, CSV and image export
 * through the file provider, and a camera photo whose name was lost.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalrotia.cmt.CameraFotoContentProvider;
import com.dalrotia.cmt.FileProvider;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.expenses.ExpensesRecordListFragment;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.model.expenses.Message;
import com.selretec.travelloadv3.model.expenses.Trip;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

/** Travel expenses and their sync, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesJobsTest {

	/** A logged-in user with the expenses open and a new trip of this name. */
	static Device newTrip(String name) throws Exception {
		Device d = Device.boot();
		AccountJobsTest.login(d, AccountJobsTest.register(d, "anna@example.com"));
		return d.act("menu home").act("tap Expenses").act("wait").act("tap addLinearLayout").act("type name " + name);
	}

	/**
	 * The category is set to the receipt's own name, and gross is typed as given.
	 */
	static Device receipt(Device d, String name, String gross) throws Exception {
		return d.act("tap addLinearLayout").act("type name " + name).act("type category " + name).act("type gross " + gross)
				.act("tap save");
	}

	/** The server's store of the logged-in user, asked as the app asks (off the main thread). */
	static Message serverStore(final String body) throws Exception {
		// The tests pass lastsync 0 and expect every trip back.
		return Message.parse(post(URLUtils.getExpensesUrl(), body));
	}

	static String post(final String url, final String body) throws Exception {
		// A one-element array lets the lambda hand back its reply; join makes that write visible
		// before it is read.
		final String[] reply = new String[1];
		Thread t = new Thread(() -> {
			try {
				reply[0] = HttpUtils.doHttpPost(url, body);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
		return reply[0];
	}

	@Test
	public void tripWithTwoReceiptsIsSyncedAndComesBackAfterAReinstall() throws Exception {
		Device d = newTrip("Berlin trip");
		String s = receipt(receipt(d, "Taxi", "23.5"), "Hotel", "119").act("back").act("wait").screen();
		// 23.5 plus 119 gives the trip total 142.50.
		assertTrue(s, s.contains("Berlin trip  (text1)") && s.contains("142.50"));
		List<Trip> trips = serverStore("{\"lastsync\":0}").trips;
		assertEquals(1, trips.size());
		assertEquals(2, trips.get(0).records.size());
		for (File f : d.current().getFilesDir().listFiles()) { // the app's files gone, the login kept
			f.delete();
		}
		// Reopening the expenses restores the trip and both receipts from the server.
		s = d.act("menu home").act("tap Expenses").act("wait").screen();
		assertTrue(s, s.contains("Berlin trip  (text1)") && s.contains("142.50"));
		s = d.act("tap Berlin trip").screen();
		assertTrue(s, s.contains("Taxi  (text1)") && s.contains("Hotel  (text1)") && s.contains("119.00"));
	}

	@Test
	public void anonymousUserGetsTheLoginHint() throws Exception {
		Device d = Device.boot();
		String s = d.act("tap Close").act("menu home").act("tap Expenses").screen();
		assertTrue(s, s.contains("This function is available after logging in") && !s.contains("addLinearLayout"));
	}

	@Test
	public void takenIdIsRegeneratedAndTheTripSentAgain() throws Exception {
		Device d = newTrip("Berlin trip");
		// The id of the trip just made, read from the arguments of the records fragment.
		String id = ((ExpensesRecordListFragment) ((MainActivity) d.current()).getSupportFragmentManager()
				.findFragmentByTag(MainActivity.STACK_EXPENSES_RECORDS)).getArguments().getString("extra_trip_id");
		post(URLUtils.getUserCreateUrl("bob@example.com"), ""); // another user takes the id
		// The other user's password is in the newest mail.
		String mail = d.server.getSentMail().get(d.server.getSentMail().size() - 1);
		// Builds the other user's expenses URL by swapping in that user's URL-encoded address and
		// the encrypted md5 of the mailed password.
		String bob = URLUtils.getExpensesUrl().replace("anna%40example.com", "bob%40example.com").replace(User.getInstance()
				.getEncryptedPassword(), Encrypt.encryptString(Encrypt.md5(mail.substring(mail.indexOf("Password: ") + 10).trim())));
		// The other user creates a trip under the same id first.
		post(bob, "{\"trips\":[{\"id\":\"" + id + "\",\"name\":\"Bob's trip\",\"action\":\"create\"}]}");
		// Leaving the trip syncs it; the app must then use a new id and send the trip again under
		// its own name.
		String s = d.act("back").act("wait").screen();
		assertTrue(s, s.contains("Berlin trip  (text1)") && !s.contains("Bob's trip"));
		List<Trip> trips = serverStore("{\"lastsync\":0}").trips;
		assertEquals(1, trips.size());
		assertNotEquals(id, trips.get(0).id);
	}

	@Test
	public void newNamedTripHasOneExpensesTrip() throws Exception {
		Device d = Device.boot();
		ThreadPoolExecutor tasks = ReflectionHelpers.getField(d, "background"); // one task at a time, as a phone's AsyncTask.execute
		// Core and maximum pool sizes of 1 make the background tasks run one after another.
		tasks.setCorePoolSize(1);
		tasks.setMaximumPoolSize(1);
		AccountJobsTest.login(d, AccountJobsTest.register(d, "anna@example.com")).act("menu home").act("tap New trip")
				.act("type clearable1 Summer trip").act("tap button_add").act("wait");
		// Opening the expenses twice must not make a second expenses trip for the named trip.
		d.act("menu home").act("tap Expenses").act("wait").act("menu home").act("tap Expenses").act("wait");
		List<Trip> trips = serverStore("{\"lastsync\":0}").trips;
		assertEquals(1, trips.size());
		assertEquals("Summer trip", trips.get(0).name);
	}

	@Test
	public void exportMailsTheCsvAndTheReceiptImageReadableThroughTheProvider() throws Exception {
		Device d = newTrip("Berlin trip");
		receipt(d, "Taxi", "23.5").act("tap addLinearLayout").act("type name Hotel").act("type gross 119");
		// A drawable of the project is picked as the image of the second receipt.
		File png = new File("res/drawable/map_ship.png");
		d.act("tap imageFrameLayout").act("pick " + png.getAbsolutePath()).act("tap save");
		// Selecting both receipts and sharing sends them as CSV together with the image.
		d.act("long Taxi").act("menu action_select_all").act("menu action_share");
		String sent = d.intents.get(d.intents.size() - 1);
		assertTrue(sent, sent.contains("SUBJECT=Taxi, Hotel - Expenses") && sent.contains(FileProvider.CONTENT_URI + "export.csv"));
		// Cuts the receipt image URI out of the intent text; (?s) lets .* cross newlines, and the
		// name ends before a comma or a bracket.
		String image = sent.replaceAll("(?s).*(" + FileProvider.CONTENT_URI + "record-[^,\\]]+\\.png).*", "$1");
		try (InputStream in = d.current().getContentResolver().openInputStream(Uri.parse(image))) {
			// The image read through the provider has the same size as the picked file.
			assertEquals(Files.size(png.toPath()), in.readAllBytes().length);
		}
		try (Scanner in = new Scanner(d.current().getContentResolver().openInputStream(
				Uri.parse(FileProvider.CONTENT_URI + "export.csv"))).useDelimiter("\\A")) {
			// Net is gross divided by 1.19: 23.50 gives 19.75 and 119.00 gives 100.00; the Hotel
			// category stays empty since none was typed.
			assertEquals("\"Trip\",\"Receipt\",\"Category\",\"Gross\",\"Tax rate\",\"Net\"\n"
					+ "\"Berlin trip\",\"Taxi\",\"Taxi\",\"23.50\",\"0.19\",\"19.75\"\n"
					+ "\"Berlin trip\",\"Hotel\",\"\",\"119.00\",\"0.19\",\"100.00\"\n", in.next());
		}
	}

	@Test
	public void cameraPhotoIsKeptWhenTheAppWasClosedMeanwhile() throws Exception {
		Device d = newTrip("Berlin trip").act("tap addLinearLayout").act("type name Taxi");
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "org.example.camera";
		camera.activityInfo.name = "org.example.camera.Camera";
		// Registers a camera activity for the capture intent, so tapping the image offers it.
		Shadows.shadowOf(d.current().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		d.act("tap imageFrameLayout");
		Intent chooser = Shadows.shadowOf(d.current()).peekNextStartedActivityForResult().intent;
		// The output URI handed to the camera sits in the chooser's first initial intent.
		Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		CameraFotoContentProvider.IMAGE_NAME = null; // the app's process ended while the camera was on top
		byte[] photo = Files.readAllBytes(new File("res/drawable/map_ship.png").toPath());
		// Writes the photo as the camera would; the provider must still save it as a record file.
		try (OutputStream out = d.current().getContentResolver().openOutputStream(output)) {
			out.write(photo);
		}
		File[] kept = d.current().getFilesDir().listFiles((dir, name) -> name.startsWith("record-"));
		// Exactly one record file, the same length as the photo.
		assertTrue(kept.length == 1 && kept[0].length() == photo.length);
	}
}
