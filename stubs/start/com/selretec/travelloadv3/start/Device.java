/*
 * The start: stands in for the phone. It runs the app under Robolectric (its host here) from
 * SplashActivity, with the stand-in server in the same process, reads typed commands from standard
 * input (or from the files named as arguments) and prints what the screen shows after each.
 * It is the device's part only: taps, typing, menus, back, time passing, push messages, alarms and
 * screenshots. Commands (a target is a view id name, or a text shown on the screen):
 *   tap T | long T | type T text | pull | menu ID | back | wait [ms] | push key=value ...
 *   | alarm | boot | notification [text] | share TYPE text | pick FILE | gps LAT LON | shot file.png | quit
 * With -Ddevice.qualifiers=... (e.g. sw600dp-land, a tablet) the device has these qualifiers.
 */
package com.selretec.travelloadv3.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.selretec.travelloadv3.activity.SplashActivity;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.standin.StandInServer;
import com.selretec.travelloadv3.utils.Config;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	/** Sets what surefire's argLine sets for the tests, then runs the session under Robolectric. */
	public static void main(String[] args) throws Exception {
		String repo = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("robolectric.offline", "true");
		System.setProperty("robolectric.dependency.dir", repo + "/org/robolectric/android-all/15-robolectric-14663667-2");
		System.setProperty("device.script", String.join(File.pathSeparator, args));
		Result result = new JUnitCore().run(Device.class);
		result.getFailures().forEach(f -> System.out.println("device stopped: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final ThreadPoolExecutor background = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private int toasts;
	private int mails;
	private final List<Notification> notified = new ArrayList<>();
	/** The other app that the app started for a result, on top until it returns; or null. */
	private ShadowActivity.IntentForResult away;
	private StringBuilder out = new StringBuilder();
	/** The stand-in server the app talks to. */
	public StandInServer server;
	/** Intents the app sent to other apps (dial, mail, browser, SMS ...), described. */
	public final List<String> intents = new ArrayList<>();

	/** Starts the stand-in server and the app from its launcher activity, as a phone would. */
	public static Device boot() throws Exception {
		return boot(true);
	}

	/** As {@link #boot()}; with serverUp false the server is not reachable. */
	public static Device boot(boolean serverUp) throws Exception {
		Device d = new Device();
		if (System.getProperty("device.qualifiers") != null) { // e.g. sw600dp-land: a tablet
			RuntimeEnvironment.setQualifiers(System.getProperty("device.qualifiers"));
		}
		d.server = StandInServer.start(0);
		System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:" + d.server.getPort());
		if (!serverUp) {
			d.server.stop();
		}
		TLItinerary.clearMemoryCache(true); // a new process: nothing in memory yet
		ReflectionHelpers.setStaticField(com.selretec.travelloadv3.model.User.class, "singleton", null); // nor a User on old prefs
		ReflectionHelpers.setStaticField(com.selretec.travelloadv3.activity.TLApplication.class, "db", null); // nor an old database
		ShadowGeocoder.setIsPresent(false);
		ShadowPausedAsyncTask.overrideExecutor(d.background);
		Robolectric.setupContentProvider(PhoneStore.class, CalendarContract.AUTHORITY);
		Robolectric.setupContentProvider(PhoneStore.class, MediaStore.AUTHORITY);
		// the phone's account, the owner of PhoneStore's calendar
		Shadows.shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new android.accounts.Account("phone@example.com", "com.google"));
		// the phone's messaging app, which takes smsto: messages
		ComponentName sms = new ComponentName("phone.messaging", "phone.messaging.Compose");
		android.content.IntentFilter smsto = new android.content.IntentFilter(Intent.ACTION_SENDTO);
		smsto.addCategory(Intent.CATEGORY_DEFAULT);
		smsto.addDataScheme("smsto");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sms);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sms, smsto);
		d.stack.add(Robolectric.buildActivity(SplashActivity.class).setup());
		d.settle(500);
		return d;
	}

	@Test
	public void run() throws Exception {
		Device d = boot();
		System.out.print(d.screen());
		String script = System.getProperty("device.script", "");
		boolean go = true;
		for (String file : script.isEmpty() ? new String[0] : script.split(File.pathSeparator)) {
			try (BufferedReader in = new BufferedReader(new FileReader(file))) {
				go = go && d.commands(in);
			}
		}
		if (go) {
			d.commands(new BufferedReader(new InputStreamReader(System.in)));
		}
		d.server.stop();
	}

	/** Runs commands until the input ends or says quit; false on quit. */
	private boolean commands(BufferedReader in) throws Exception {
		String line;
		while (!stack.isEmpty() && (line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			if (line.equals("quit")) {
				return false;
			}
			try {
				act(line);
			} catch (Exception e) {
				out.append("error: ").append(e).append('\n');
			}
			System.out.print(screen());
		}
		return !stack.isEmpty();
	}

	/** Carries out one command line; throws when it can't. */
	public Device act(String line) throws Exception {
		String[] w = line.trim().split("\\s+", 2);
		command(w[0], w.length > 1 ? w[1] : "");
		return this;
	}

	/** What the screen shows now, and what happened since the last call (intents, toasts). */
	public String screen() {
		if (stack.isEmpty()) {
			out.append("the app has closed\n");
		} else {
			show();
		}
		String s = out.toString();
		out = new StringBuilder();
		return s;
	}

	private boolean command(String cmd, String arg) throws Exception {
		Activity a = current();
		if (away != null && Arrays.asList("back", "tap", "long", "type", "menu", "pull").contains(cmd)) {
			// the user leaves the other app on top (its back key) and is in the app again
			comeBack(Activity.RESULT_CANCELED, null);
			if (cmd.equals("back")) {
				settle(300);
				return true;
			}
		}
		switch (cmd) {
		case "tap":
		case "long": {
			View v = find(arg);
			if (!v.isEnabled() && !(v.getParent() instanceof AdapterView)) {
				out.append(arg + " is not enabled").append('\n'); // a finger's tap does nothing
			} else if (v.getParent() instanceof AdapterView && !(cmd.equals("tap") && v.hasOnClickListeners())) {
				// (a row with its own click listener takes the tap itself, below)
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				if (cmd.equals("tap")) {
					list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				} else if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
				} else if (list instanceof AbsListView && ((AbsListView) list).getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
					longPressModal((AbsListView) list, pos);
				}
			} else if (cmd.equals("tap") && Shadows.shadowOf(v).getOnTouchListener() != null) {
				// a view that handles touches itself (e.g. a field opening a chooser) gets the finger
				long t = android.os.SystemClock.uptimeMillis();
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
			} else if (cmd.equals("tap")) {
				v.performClick();
			} else {
				v.performLongClick();
			}
			break;
		}
		case "type": {
			String[] p = arg.split("\\s+", 2);
			// "field" names the one field of the window on top when it has no id (e.g. a dialog's)
			View field = p[0].equals("field") ? firstField(top()) : find(p[0]);
			field = field instanceof TextView ? field : firstField(field); // a compound field's own text
			((TextView) field).setText(p.length > 1 ? p[1] : "");
			break;
		}
		case "menu": {
			int id = id(arg);
			android.view.ActionMode mode = actionMode(a.getWindow().getDecorView());
			if (mode != null) {
				mode.getMenu().performIdentifierAction(id, 0); // the selection mode's bar is on top
				break;
			}
			a.onMenuItemSelected(0, new RoboMenuItem(id));
			break;
		}
		case "pull": {
			// a downward drag over the list, dispatched from the window as a finger's would be
			View list = find("list");
			int[] at = new int[2];
			list.getLocationInWindow(at);
			float x = at[0] + 10, y = at[1] + 5, h = Math.max(list.getHeight(), 300);
			View window = a.getWindow().getDecorView();
			long t = android.os.SystemClock.uptimeMillis();
			window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 4; i++) {
				window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + h * i / 6f, 0));
			}
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + h * 4 / 6f, 0));
			break;
		}
		case "gps": {
			String[] p = arg.split("\\s+");
			LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				Location fix = new Location(provider);
				fix.setLatitude(Double.parseDouble(p[0]));
				fix.setLongitude(Double.parseDouble(p[1]));
				fix.setAccuracy(20);
				fix.setTime(System.currentTimeMillis());
				Shadows.shadowOf(lm).setProviderEnabled(provider, true);
				Shadows.shadowOf(lm).simulateLocation(fix);
				ShadowLooper.idleMainLooper(); // this fix arrives before the next provider's
			}
			break;
		}
		case "back":
			a.onBackPressed();
			break;
		case "wait":
			settle(arg.isEmpty() ? 3500 : Long.parseLong(arg));
			return true;
		case "push": {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.setPackage(a.getPackageName());
			String key = null;
			for (String kv : arg.split("\\s+")) {
				String[] p = kv.split("=", 2);
				if (p.length > 1 || key == null) {
					key = p[0];
					push.putExtra(key, p.length > 1 ? p[1] : "");
				} else { // a value with spaces: "message=Gate changed"
					push.putExtra(key, push.getStringExtra(key) + " " + kv);
				}
			}
			a.sendBroadcast(push);
			break;
		}
		case "pick": {
			// the user picks this image file in the gallery that the app opened for a result
			if (away == null) {
				out.append("nothing asks for a pick").append('\n');
				return true;
			}
			ContentValues row = new ContentValues();
			row.put(MediaStore.MediaColumns.DATA, new File(arg).getAbsolutePath());
			row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(arg).getName());
			Uri picked = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			comeBack(Activity.RESULT_OK, new Intent().setData(picked));
			break;
		}
		case "boot": // the phone has started again
			a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(a.getPackageName()));
			break;
		case "alarm": {
			ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
			if (next == null) {
				out.append("no alarm is set").append('\n');
			} else {
				alarms.fireAlarm(next);
			}
			break;
		}
		case "notification": {
			// taps the newest notification that shows the text (any one without a text)
			List<Notification> shown = Shadows.shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications();
			for (int i = shown.size() - 1; i >= 0; i--) {
				if (describe(shown.get(i)).contains(arg)) {
					shown.get(i).contentIntent.send();
					settle(300);
					return true;
				}
			}
			throw new IllegalArgumentException("no notification shows " + arg);
		}
		case "share": { // another app shares a text of a type with the app: share application/json eyJ...
			String[] p = arg.split("\\s+", 2);
			Intent send = new Intent(Intent.ACTION_SEND).setType(p[0]).putExtra(Intent.EXTRA_TEXT, p.length > 1 ? p[1] : "");
			a.startActivity(send.setComponent(a.getPackageManager().resolveActivity(send, 0).activityInfo.getComponentName()));
			break;
		}
		case "shot": {
			View root = top();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(arg.isEmpty() ? "screen.png" : arg)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.append("saved " + (arg.isEmpty() ? "screen.png" : arg)).append('\n');
			return true;
		}
		default:
			out.append("commands: tap T, long T, type T text, pull, menu ID, back, wait [ms], push k=v.., alarm, boot, notification [text], share TYPE text, pick FILE, gps LAT LON, shot f.png, quit").append('\n');
			return true;
		}
		settle(300);
		return true;
	}

	public Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/** Lets the main looper, background tasks, started services and activities run until quiet. */
	private void settle(long atLeastMs) throws InterruptedException {
		long end = System.currentTimeMillis() + atLeastMs;
		long quietSince = 0;
		while (true) {
			ShadowLooper.idleMainLooper();
			boolean busy = background.getActiveCount() > 0 || !background.getQueue().isEmpty();
			busy |= runStarted();
			if (!busy && !Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				busy = true;
			}
			long now = System.currentTimeMillis();
			if (busy) {
				quietSince = 0;
			} else if (quietSince == 0) {
				quietSince = now;
			}
			if (now >= end && quietSince != 0 && now - quietSince > 150) {
				return;
			}
			if (now > end + 60000) {
				out.append("still busy after a minute").append('\n');
				return;
			}
			if (now < end && !busy) {
				// time passes on the device too (delayed posts such as the splash screen's)
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			Thread.sleep(20);
		}
	}

	/** Starts the app's activities and services that were asked for; true if any ran. */
	private boolean runStarted() {
		boolean ran = false;
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		List<Intent> started = new ArrayList<>();
		Intent next;
		while ((next = nextStartedActivity(app)) != null) {
			started.add(next);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				stack.remove(i);
				ran = true;
				if (i == stack.size() && i > 0) { // the activity below comes back to the front
					stack.get(i - 1).restart().resume().postResume();
				}
			}
		}
		for (Intent intent : started) {
			ran = true;
			Class<? extends Activity> cls = appClass(intent, Activity.class);
			if (cls == null) {
				intent(describe(intent));
				ShadowActivity.IntentForResult r = stack.isEmpty() ? null : Shadows.shadowOf(current()).peekNextStartedActivityForResult();
				if (r != null && r.intent == intent && r.requestCode >= 0) { // the other app comes on top
					stack.get(stack.size() - 1).pause();
					away = r;
				}
			} else if (!stack.isEmpty() && cls == current().getClass() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				stack.get(stack.size() - 1).newIntent(intent);
			} else {
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).pause().stop();
				}
				stack.add(Robolectric.buildActivity(cls, intent).setup());
			}
		}
		while ((next = app.getNextStartedService()) != null) {
			ran = true;
			Class<? extends Service> cls = appClass(next, Service.class);
			if (cls == null) {
				intent(describe(next));
			} else if (IntentService.class.isAssignableFrom(cls)) {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> is = (Class<? extends IntentService>) cls;
				// onHandleIntent runs on the service's worker thread, as on a phone
				IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(is, next).create();
				Intent work = next;
				background.execute(() -> {
					ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ClassParameter.from(Intent.class, work));
					new Handler(Looper.getMainLooper()).post(service::destroy);
				});
			} else {
				ServiceController<? extends Service> service = Robolectric.buildService(cls, next).create().startCommand(0, 1);
				if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
					service.destroy();
				}
			}
		}
		return ran;
	}

	/** The other app on top returns this result to the app's activity, which comes to the front again. */
	private void comeBack(int resultCode, Intent data) {
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		Shadows.shadowOf(c.get()).receiveResult(away.intent, resultCode, data);
		away = null;
		c.resume().postResume();
	}

	private void intent(String described) {
		intents.add(described);
		out.append("intent: ").append(described).append('\n');
	}

	private Intent nextStartedActivity(ShadowApplication app) {
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			Intent i = Shadows.shadowOf(c.get()).getNextStartedActivity();
			if (i != null) {
				return i;
			}
		}
		return app.getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private <T> Class<? extends T> appClass(Intent intent, Class<T> type) {
		ComponentName c = intent.getComponent();
		if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			return null;
		}
		try {
			Class<?> cls = Class.forName(c.getClassName());
			return type.isAssignableFrom(cls) ? (Class<? extends T>) cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static String describe(Intent intent) {
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) {
			s.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			s.append(" type=").append(intent.getType());
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String k : extras.keySet()) {
				Object v = extras.get(k);
				s.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + describe((Intent) v) + "]"
						: v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
			}
		}
		return s.toString();
	}

	/** The window on top: the latest showing dialog, else the current activity. */
	private View top() {
		Dialog d = dialog();
		if (d != null && d.getWindow() != null) {
			return d.getWindow().getDecorView();
		}
		return current().getWindow().getDecorView();
	}

	/**
	 * A long press on a row of a list in selection mode: as on the Android of the app's time, the
	 * row is checked before the selection (action) mode asks the app to prepare its bar (newer
	 * Androids ask first, when nothing is checked yet).
	 */
	private static void longPressModal(AbsListView list, int pos) {
		if (actionMode(list) != null) {
			list.setItemChecked(pos, true);
			return;
		}
		((android.util.SparseBooleanArray) org.robolectric.util.ReflectionHelpers.getField(list, "mCheckStates")).put(pos, true);
		org.robolectric.util.ReflectionHelpers.setField(list, "mCheckedItemCount", 1);
		Object callback = org.robolectric.util.ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		android.view.ActionMode mode = list.startActionMode((android.view.ActionMode.Callback) callback);
		org.robolectric.util.ReflectionHelpers.setField(list, "mChoiceActionMode", mode);
		((AbsListView.MultiChoiceModeListener) callback).onItemCheckedStateChanged(mode, pos, list.getItemIdAtPosition(pos), true);
		list.requestLayout();
	}

	/** The selection (action) mode a shown list has started, or null. */
	private static android.view.ActionMode actionMode(View v) {
		if (v instanceof AbsListView && v.isShown()) {
			return org.robolectric.util.ReflectionHelpers.getField(v, "mChoiceActionMode");
		}
		for (int i = 0; v instanceof ViewGroup && v.isShown() && i < ((ViewGroup) v).getChildCount(); i++) {
			android.view.ActionMode mode = actionMode(((ViewGroup) v).getChildAt(i));
			if (mode != null) {
				return mode;
			}
		}
		return null;
	}

	/** The latest dialog still showing (a later one may already be gone), or null. */
	private static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private int id(String name) {
		Activity a = current();
		int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
		return id != 0 ? id : a.getResources().getIdentifier(name, "id", "android");
	}

	/** A shown view by id name (the app's, else Android's) or by its text, on the top window first. */
	private View find(String target) {
		Activity a = current();
		int[] ids = { a.getResources().getIdentifier(target, "id", a.getPackageName()),
				a.getResources().getIdentifier(target, "id", "android") };
		for (View root : new View[] { top(), a.getWindow().getDecorView() }) {
			for (int id : ids) {
				View v = id != 0 ? shownById(root, id) : null;
				if (v != null) {
					return v;
				}
			}
			View v = byText(root, target);
			if (v != null) {
				return v;
			}
		}
		View v = scrolledTo(top(), target);
		if (v != null) {
			return v;
		}
		throw new IllegalArgumentException("nothing shown is called " + target);
	}

	/** Scrolls the shown lists down, as a user would, until a row shows the text; null if none does. */
	private static View scrolledTo(View v, String text) {
		if (v instanceof AbsListView && v.isShown()) {
			AbsListView list = (AbsListView) v;
			for (int pos = list.getLastVisiblePosition() + 1; pos < list.getCount(); pos++) {
				list.setSelection(pos);
				ShadowLooper.idleMainLooper();
				View row = byText(list, text);
				if (row != null) {
					return row;
				}
			}
		} else if (v instanceof ViewGroup && v.isShown()) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View row = scrolledTo(((ViewGroup) v).getChildAt(i), text);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	private static View firstField(View v) {
		if (v instanceof android.widget.EditText && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = firstField(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View shownById(View v, int id) {
		if (!v.isShown()) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shownById(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View byText(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
			View row = v;
			while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView) && !row.isClickable()) {
				row = (View) row.getParent();
			}
			return row.getParent() instanceof AdapterView || row.isClickable() ? row : v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = byText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Prints the title, the shown texts (list rows one a line), the dialog on top and new toasts. */
	private void show() {
		Activity a = current();
		out.append("[" + a.getClass().getSimpleName() + "] " + (a.getActionBar() != null && a.getActionBar().getTitle() != null
				? a.getActionBar().getTitle() : a.getTitle())).append('\n');
		print(a.getWindow().getDecorView(), "  ");
		if (away != null) {
			out.append("another app is on top (back returns to the app)").append('\n');
		}
		Dialog d = dialog();
		if (d != null) {
			out.append("dialog:").append('\n');
			print(d.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.append("toast: " + ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (List<String> sent = server.getSentMail(); mails < sent.size(); mails++) { // mail the server sent
			out.append("mail: " + sent.get(mails).replace('\n', ' ')).append('\n');
		}
		for (Notification n : Shadows.shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			if (!notified.contains(n)) {
				notified.add(n);
				out.append("notification: " + describe(n)).append('\n');
			}
		}
	}

	private static String describe(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private void print(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0 || v instanceof Checkable) {
				String name = v.getId() > 0 ? name(v) : "";
				String check = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ") : "";
				out.append(indent + check + String.valueOf(t).trim().replace('\n', ' ') + name).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			boolean list = v instanceof AbsListView;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (list) {
					out.append(indent + "- row " + (((AbsListView) v).getFirstVisiblePosition() + i)).append('\n');
				}
				print(g.getChildAt(i), list ? indent + "    " : indent);
			}
		}
	}

	private static String name(View v) {
		try {
			return "  (" + v.getResources().getResourceEntryName(v.getId()) + ")";
		} catch (RuntimeException e) {
			return "";
		}
	}
}
