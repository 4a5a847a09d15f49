/*
 * Runs the app's single-activity navigation. Its parts are a master fragment container whose back
 * stack entries carry the STACK_ names, a left sliding navigation menu, an optional right map menu
 * and, in the dual-pane layout, a map with a slave container. Nearly every screen opens through
 * commitFragmentToMaster, which stores a title and an OptionsMenuState under the stack name before
 * committing. onBackStackChanged then restores both from titleMap and optionsMenuMap whenever the
 * top entry changes, and onPrepareOptionsMenu rebuilds the action bar from that state on each
 * invalidation. Lifecycle callbacks handle imported data, notification taps, buffered activity
 * results, itinerary reloads and the crisis screen. The shared cal and currentEvent fields drive
 * the event details back, forward, delete and share actions.
 */
package com.selretec.travelloadv3.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.GCMIntentService;
import com.dalrotia.cmt.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.selretec.travelloadv3.activity.expenses.ExpensesTripListFragment;
import com.selretec.travelloadv3.activity.rail.RailSearchFragment;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.event.TLNotificationManager;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.LineTask;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.MapSlidingMenuCallbackImpl;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment;
import com.selretec.travelloadv3.menu.SlidingMenuCallback;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.menu.SlidingNavigationMenuFragment;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLBannerLocation;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTravelAgency;
import com.selretec.travelloadv3.model.TLTrip;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.preference.MoreFragment;
import com.selretec.travelloadv3.preference.PreferenceFragment;
import com.selretec.travelloadv3.preference.PushFragment;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.preference.TextFragment;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.TLGeoCoder;
import com.selretec.travelloadv3.utils.TLImportHandler;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AlertDialogFragment;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.WebFragment;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Implements the list, timetable, fragment, sliding-menu, back-stack, preference and map
 * callbacks, so child fragments, menus and the map all route navigation requests back through this
 * activity.
 */
public class MainActivity extends SlidingFragmentActivity
		implements
		ItineraryListFragment.Callback,
		FlightConnectionTimeTableFragment.Callback,
		FragmentCallback,
		SlidingMenuCallback,
		FragmentManager.OnBackStackChangedListener,
		PreferenceFragment.PreferenceCallback,
MapHelper.OnMapInfoClickListener {

	private static final String TAG = "travelloadV3.MainActivity";

	/**
	 * Intent extra holding the event id that is looked up in the calendar when the activity is
	 * started from a notification; ARG_TEXT carries optional text that is shown as info once the
	 * event is handled.
	 */
	public static final String ARG_CID = "arg_cid";
	public static final String ARG_TEXT = "arg_text";

	/**
	 * Bundle key under which optionsMenuMap is saved and restored across recreation.
	 */
	private static final String KEY_OPTIONS_MENU_MAP = "key_options_menu_map";

	/**
	 * Back stack entry names and fragment tags. The same string keys titleMap and optionsMenuMap,
	 * so any screens that share a string also share the stored title and menu state.
	 */
	public static final String STACK_EVENT_LIST = "event_list";
	public static final String STACK_EVENT_DETAILS = "event_details";
	public static final String STACK_BOOKING_TRIP = "booking_trip";
	public static final String STACK_NAMED_TRIP = "named_trip";
	public static final String STACK_NAMED_TRIP_ADD = "named_trip_add";
	public static final String STACK_FLIGHT_STATS = "flight_stats";
	public static final String STACK_RAIL_STATS = "rail_stats";
	public static final String STACK_RAIL_SEARCH = "rail_search";
	public static final String STACK_CURRENCY = "currency";
	public static final String STACK_EXPENSES_TRIPS = "expenses_trips";
	public static final String STACK_MORE = "more";
	public static final String STACK_HELP = "help";
	public static final String STACK_AGENCY = "agency";
	public static final String STACK_MESSAGES = "messages";
	public static final String STACK_MESSAGE_TRIP = "message_trip";
	public static final String STACK_PROFIL = "profil";
	public static final String STACK_WIKITRAVEL_LIST = "wikitravel_list";
	public static final String STACK_WEATHER_LIST = "weather_list";
	public static final String STACK_WEATHER = "weather";
	public static final String STACK_MYLOCATION = "mylocation";
	public static final String STACK_REMINDER = "reminder";
	public static final String STACK_GALLERY = "image_gallery";
	public static final String STACK_EXPENSES_RECORDS = "expenses_records";
	public static final String STACK_EXPENSES_RECORD = "expenses_record";
	public static final String STACK_DATE_PICKER = "calendar";
	public static final String STACK_DIRECTIONS_SEARCH = "directions_search";
	public static final String STACK_FLIGHT_SEARCH = "flight_search";
	public static final String STACK_FLIGHT_CONNECTION_TABLE = "flight_connection_table";
	public static final String STACK_FLIGHT_CONNECTION_RESULT = "flight_connection_result";
	public static final String STACK_HOTEL_SEARCH = "hotel_search";
	public static final String STACK_CAR_RENTAL_SEARCH = "car_rental_search";
	public static final String STACK_RESTAURANT_SEARCH = "restaurant_search";
	public static final String STACK_LOCATION_CHOOSER = "location_chooser";
	public static final String STACK_MAP = "map";
	public static final String STACK_DESTINATIONS_LIST = "destination_list";
	public static final String STACK_CITY_LIST = "city_list";
	public static final String STACK_ABOUT = "about";
	public static final String STACK_PRIVACY = "privacy";
	public static final String STACK_TERMS = "terms";
	public static final String STACK_WEB = "web";
	public static final String STACK_BOOKING_EVENT_DETAILS = "event_details";
	public static final String STACK_GENERIC_ADD = "generic_add";
	public static final String STACK_FLIGHT_NUMBER_RESULT = "flight_number_result";
	public static final String STACK_ALL_TRIPS = "all_trips";
	public static final String STACK_ADD_EVENT = "add_event";
	public static final String STACK_DISCLAIMER = "disclaimer";

	/**
	 * Time in milliseconds within which a second back press on the last entry finishes the
	 * activity.
	 */
	private static final int CLOSE_WAIT_TIME = 4000;

	/**
	 * Set in onStart and cleared in onStop. Together with isInstanceSaved it decides
	 * checkStateLoss, and CheckChangesTask only shows its dialog while this is true.
	 */
	private boolean isRunning;
	/**
	 * Cleared in onResume and set in onSaveInstanceState, so it is true between a state save and
	 * the next resume.
	 */
	private boolean isInstanceSaved;
	/**
	 * Set in onDestroy; once true, commitFragmentToMaster records the title and menu state but
	 * commits no transaction.
	 */
	private boolean isDestroyed;

	/**
	 * Kept so the exit hint from the first back press can be cancelled when the second press
	 * finishes the activity.
	 */
	private Toast toast;

	/**
	 * Non-null only when the layout contains a map fragment that yields a map. mapHelper is
	 * created in the same step, so callers test map and then use mapHelper.
	 */
	private GoogleMap map;

	private MapHelper mapHelper;

	/**
	 * Left navigation menu; commitFragmentToMaster and onMasterFragmentStart update its checked
	 * item, and its clicks arrive in onSlidingMenuItemClick.
	 */
	private SlidingNavigationMenuFragment menu;

	/**
	 * Right map menu; setupMapMenu creates a new instance each time it enables the secondary menu.
	 */
	private SlidingMapMenuFragment menuRight;

	private FragmentManager fragManager;

	/**
	 * Alternates so the crisis screen is launched on one onStart and the flag is cleared on the
	 * next, which lets a later start show it again.
	 */
	private boolean crisisShown;

	/**
	 * Result of a started activity, buffered here by onActivityResult and delivered to a fragment
	 * in onPostResume.
	 */
	private boolean activityResult = false;
	private Intent activityResultData = null;
	private int activityResultRequestCode = 0;
	private int activityResultResultCode = 0;

	/**
	 * Event shown in the details screen; the details back, forward, delete and share handlers all
	 * work from it.
	 */
	private TLEvent currentEvent;

	/**
	 * Back stack size seen at the previous onBackStackChanged, used only to log whether the stack
	 * grew.
	 */
	private int backStackEntryCount = 0;
	/**
	 * Time of the last back press that showed the exit hint; 0 makes sure the first press always
	 * shows it.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Action bar titles keyed by back stack name, read by setActionBarTitle whenever that entry
	 * becomes the top.
	 */
	private HashMap<String, String> titleMap = new HashMap<String, String>();
	/**
	 * Options menu state keyed by back stack name; saved and restored with the instance state so
	 * it survives recreation.
	 */
	private HashMap<String, OptionsMenuState> optionsMenuMap = new HashMap<String, OptionsMenuState>();

	/**
	 * State that onPrepareOptionsMenu switches on; updateOptionsMenu sets it from optionsMenuMap.
	 */
	private OptionsMenuState optionsMenuState = OptionsMenuState.SHOW_ALL;

	/**
	 * Calendar of the current itinerary, refreshed in onStart, openEventDetails and the
	 * notification path; the details back and forward handlers read it.
	 */
	private TLCalendar cal;

	/**
	 * Last details fragment built by openEventDetails.
	 */
	private EventDetailsFragment detailsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isDestroyed = false;

		fragManager = getSupportFragmentManager();
		// Registered before the first transaction so that the initial list entry also triggers
		// onBackStackChanged, which sets its title and menu.
		fragManager.addOnBackStackChangedListener(this);

		// The layout is chosen by pane mode; only layouts that contain a map fragment lead
		// setupMapIfNeed to create a map.
		if (Utils.isDualPane()) {
			setContentView(R.layout.activity_main_dualpane);
		} else {
			setContentView(R.layout.activity_main);
		}

		// Must run before setupMapIfNeed and before any commit, because commitFragmentToMaster and
		// onMasterFragmentStart call methods on the menu field created here.
		setupSlidingMenuLeft();

		// set action bar title
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setLogo(R.drawable.menu_menue);

		// Registers the list title under STACK_EVENT_LIST before the list fragment is committed,
		// so onBackStackChanged finds it.
		addTitle(STACK_EVENT_LIST, User.getInstance().isDemoMode() ? R.string.menu_demo : R.string.app_name);

		// On recreation the fragment manager restores the list and its back stack entry, so the
		// list is only added on a fresh start.
		if (savedInstanceState == null) {
			ItineraryListFragment itineraryListFragment = new ItineraryListFragment();
			// The launch intent's extras become the list fragment's arguments.
			itineraryListFragment.setArguments(getIntent().getExtras());

			// add master fragment
			fragManager.beginTransaction()
					.add(R.id.master_fragment_container, itineraryListFragment)
					.addToBackStack(STACK_EVENT_LIST).commit();

			// Stores SHOW_ALL for the list entry and invalidates the menu at once.
			setOptionsMenuState(STACK_EVENT_LIST, OptionsMenuState.SHOW_ALL);
		}

		// Refreshes the push registration on every creation.
		GCMIntentService.updateRegistration(this);

		setupMapIfNeed();

		// Single pane is locked to portrait and dual pane to landscape, so the chosen layout is
		// never recreated in the other orientation.
		if (!Utils.isDualPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on resume so that checkStateLoss becomes false again once the activity is back
		// in the foreground.
		isInstanceSaved = false;

		User user = User.getInstance();

		// A non-virtual user always marks the help screen as dismissed, so only a virtual user who
		// has not dismissed it reaches the help dialog below.
		if (!user.isVirtualUser()) {
			user.setHelpScreenDismissed();
		}

		// show help dialog
		if (!user.didDismissHelpScreen()) {

			// delay help dialog with handler to prevent
			// BadTokenException
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// The check is repeated when the posted runnable runs, because the user or the
					// dismissal flag may have changed after onResume queued it.
					User user = User.getInstance();

					if (!user.isVirtualUser()) {
						user.setHelpScreenDismissed();
					}

					if (!user.didDismissHelpScreen()) {
						openHelp(false);
					}
				}
			});

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
		// The result is only stored here; onPostResume delivers it once fragments are resumed, so
		// fragment transactions started by the result run in a resumed state.
		this.activityResult = true;
		this.activityResultRequestCode = requestCode;
		this.activityResultData = data;
		this.activityResultResultCode = resultCode;
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.isRunning = true;

		// Shows the Play Services error dialog when needed, then refreshes cal from the current
		// itinerary before the intent is examined.
		testForPlayService();
		cal = TLItinerary.getItinerary().cal;

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// A JSON ACTION_SEND intent is passed to the import handler, and import errors are shown
		// as an alert; any other type of shared data is ignored.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("application/json".equals(type)) {
				TLImportHandler handler = new TLImportHandler(this, new TLImportHandler.Callback() {
					@Override
					public void onError(String message) {
						ErrorUtils.showAlert(fragManager, message);
					}
				});
				handler.handleData(intent);
			}
		} else {
			// A notification tap carries ARG_CID. The notification is cancelled and both extras
			// are removed from the intent so that a later onStart with the same intent does not
			// open the event again.
			if (intent.getExtras() != null && intent.getExtras().containsKey(ARG_CID)) {
				String cid = intent.getExtras().getString(ARG_CID);
				String text = intent.getExtras().getString(ARG_TEXT, null);
				TLNotificationManager.cancelNotification(cid);

				getIntent().removeExtra(ARG_CID);
				getIntent().removeExtra(ARG_TEXT);
				// When the event has to be fetched first, this returns true and onStart stops
				// here, skipping the reload check and the crisis screen for this start.
				if (onStartByNotification(cid, text)) {
					return;
				}
			}
		}

		// A calendar that is missing, has no last update, or was last updated more than a year ago
		// gets a full parse. For example, a last update 13 months ago is before oneYearAgo, so
		// reloadOneYear is true.
		Calendar oneYearAgo = Calendar.getInstance();
		oneYearAgo.add(Calendar.YEAR, -1);
		boolean reloadOneYear = cal == null || cal.getLastUpdate() == null ||
				cal.getLastUpdate().before(oneYearAgo.getTime());

		if (reloadOneYear) {
			// only if mainfragment is list
			if (fragManager.findFragmentById(R.id.master_fragment_container) instanceof ItineraryListFragment) {
				((ItineraryListFragment) fragManager.findFragmentById(R.id.master_fragment_container)).parseItinerary(true,
						false);
			}
		} else {

			// With a recent calendar, the server is only asked whether anything changed, and the
			// user is offered a reload.
			new CheckChangesTask().execute();
		}

		// show crisis activity
		if (!this.crisisShown && CrisisActivity.isCrisisSmsReceived()) {
			Intent main = new Intent(this, CrisisActivity.class);
			startActivity(main);
			this.crisisShown = true;
		} else if (this.crisisShown) {
			this.crisisShown = false;
		}
	}

	/**
	 * Opens the event with the given id from the current calendar and returns false. If the event
	 * is not there, it fetches the future itinerary in the background, opens the event or the
	 * list, and returns true so onStart skips its remaining steps.
	 */
	public boolean onStartByNotification(final String cid, final String text) {
		boolean showDefault = false;

		TLEvent event = cal != null ? cal.getEvent(cid) : null;
		if (event != null) {
			openEventDetails(event, false);
			if (text != null) {
				ErrorUtils.showInfo(getSupportFragmentManager(), text);
			}

		} else {
			// wait for future itinerary update if needed
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					new SimpleAsyncTask<Void, Void, TLItinerary>(MainActivity.this, true) {

						@Override
						protected TLItinerary doInBackground() throws Exception {
							// Fetches the future itinerary with the first flag set to true and no
							// third argument, then takes the event from its calendar.
							return TLItinerary.getFutureItinerary(true, false, null);
						}

						@Override
						protected void onPostExecute(TLItinerary result, android.support.v4.app.Fragment fragment,
								Activity activity) {

							// cal is replaced by the fetched calendar, so the details back and
							// forward handlers later use it.
							cal = result.cal;
							TLEvent event = cal.getEvent(cid);
							if (event != null) {
								openEventDetails(event, true);
							} else {
								// openItinerayList may throw IllegalStateException once the state
								// is saved, and here that is only logged.
								try {
									openItinerayList();
								} catch (IllegalStateException ise) {
									Log.e(TAG, "", ise);
								}
							}

							// The notification text is shown whether or not the event was found.
							if (text != null) {
								ErrorUtils.showInfo(getSupportFragmentManager(), text);
							}
						};

					}.execute();
				}
			});
			showDefault = true;
		}
		return showDefault;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The flag is cleared first, so each buffered result is delivered once.
		if (this.activityResult) {
			this.activityResult = false;
			switch (activityResultRequestCode) {
			// The boarding card request goes to the event details fragment by tag; it is dropped
			// with a warning when that fragment is absent or no data came back.
			case EventDetailsFragment.REQUEST_PICK_BOARD_CARD:
				if (this.activityResultData != null) {

					EventDetailsFragment fragment = (EventDetailsFragment) fragManager.findFragmentByTag(STACK_EVENT_DETAILS);
					if (fragment != null) {
						fragment.onActivityResult(activityResultRequestCode, activityResultResultCode, activityResultData);
					} else {
						Log.w(TAG, "EventDetailFragment not active!!");
					}
				}
				break;

			default:
				// Every other request code goes to the current master fragment, which is expected
				// to exist at this point.
				Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
				fragment.onActivityResult(activityResultRequestCode, activityResultResultCode, activityResultData);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// remember a successful start if the future itinerary is cached
		if (TLItinerary.getFutureCache().isCached()) {
			User.setPreference("pref_did_start_succeed", true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.isRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.isDestroyed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		isInstanceSaved = true;
		// The current state is saved by enum name and the whole map by serialization;
		// onRestoreInstanceState reads both back under the same keys.
		outState.putString(OptionsMenuState.class.getSimpleName(), optionsMenuState.name());
		outState.putSerializable(KEY_OPTIONS_MENU_MAP, optionsMenuMap);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Both values are restored before super, so they are in place when restored fragments and
		// later back stack changes read them.
		optionsMenuState = OptionsMenuState.valueOf(savedInstanceState.getString(OptionsMenuState.class.getSimpleName()));
		optionsMenuMap = (HashMap<String, OptionsMenuState>) savedInstanceState.getSerializable(KEY_OPTIONS_MENU_MAP);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "backstack: " + backStackEntryCount);
		// The master fragment gets the first chance to handle back through OnBackPressedListener;
		// only when it is absent, does not implement it, or returns false does the activity act.
		Fragment hiddenFragment = fragManager.findFragmentById(R.id.master_fragment_container);

		if (hiddenFragment == null || !(hiddenFragment instanceof OnBackPressedListener) ||
				!((OnBackPressedListener) hiddenFragment).onBackPressed()) {

			// With more than one entry, super pops the top. If the list entry is the only one
			// left, the exit logic runs instead, so the list is never popped away.
			if (fragManager.getBackStackEntryCount() > 1) {
				super.onBackPressed();

				// skip the named itinerary editor when going back
				Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
				// After popping, a named itinerary editor that comes to the top is popped as well,
				// so back skips straight past it.
				if (fragment instanceof NewNamedItineraryFragment) {
					fragManager.popBackStackImmediate();
				}
			} else {
				onBackPressedExit();
			}
		}
	}

	/**
	 * The first press shows a hint and records the time; a second press within CLOSE_WAIT_TIME
	 * finishes the activity. For example, presses 2 s apart finish it, while presses 5 s apart
	 * show the hint twice.
	 */
	public void onBackPressedExit() {
		if (lastBackPressTime < System.currentTimeMillis() - CLOSE_WAIT_TIME) {
			toast = Toast.makeText(this, R.string.app_close, Toast.LENGTH_LONG);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			toast.cancel();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the menu is shown; the items themselves are built in
		// onPrepareOptionsMenu.
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt from optionsMenuState on each call, so items added below
		// never pile up across invalidations.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		switch (optionsMenuState) {

		case SHOW_ALL:
			inflater.inflate(R.menu.menu_itineray, menu);
			// In single pane the map item is removed from the list menu. In dual pane a new right
			// map menu is installed with a map callback whenever a map and helper exist.
			if (!Utils.isDualPane()) {
				MenuItem item = menu.findItem(R.id.menu_map);
				if (item != null) {
					menu.removeItem(R.id.menu_map);
				}
			} else if (map != null && mapHelper != null) {
				setupMapMenu(new MapSlidingMenuCallbackImpl(this, map, mapHelper, this), true);
			}
			break;

		case SHOW_DETAILS:
			inflater.inflate(R.menu.menu_details, menu);
			// hide dual-pane option items
			SubMenu overflow = menu.findItem(R.id.menu_overflow).getSubMenu();
			if (Utils.isDualPane()) {
				menu.removeItem(R.id.menu_event_details_map);
				overflow.removeItem(R.id.details_back_sub);
				overflow.removeItem(R.id.details_forward_sub);
			} else {
				menu.removeItem(R.id.menu_map);
				menu.removeItem(R.id.details_back);
				menu.removeItem(R.id.details_forward);

			}
			break;

		case SHOW_NAMED_TRIP:
			inflater.inflate(R.menu.menu_named_itinerary, menu);
			break;

		case SHOW_BOOKING_TRIP:
			inflater.inflate(R.menu.menu_booking_itinerary, menu);
			break;

		case SHOW_FLIGHT_STATS:
			inflater.inflate(R.menu.menu_flightstats, menu);
			break;

		case SHOW_RAIL_STATS:
			inflater.inflate(R.menu.menu_railstats, menu);
			break;

		case SHOW_CURRENCY:
			inflater.inflate(R.menu.menu_currency, menu);
			break;

		case SHOW_MESSAGES:
			inflater.inflate(R.menu.menu_messages, menu);
			break;

		case SHOW_MAP:
			inflater.inflate(R.menu.menu_map, menu);
			break;

		case SHOW_REMINDER:
			inflater.inflate(R.menu.menu_reminder, menu);
			break;

		case SHOW_TICKET:
			inflater.inflate(R.menu.menu_ticket, menu);
			break;

		case SHOW_WEATHER:
			inflater.inflate(R.menu.menu_messages, menu);
			break;

		case SHOW_DATE_PICKER:
			inflater.inflate(R.menu.menu_date_picker, menu);
			break;

		case SHOW_DIRECTIONS_RESULT:
			// The map or list toggle is added only when the directions search fragment is visible
			// and in single pane, and its icon shows the view it would switch to.
			DirectionSearchFragment directionSearchFragment = (DirectionSearchFragment)
			fragManager.findFragmentByTag(STACK_DIRECTIONS_SEARCH);

			if (directionSearchFragment != null && directionSearchFragment.isVisible()) {
				if (Utils.isDualPane()) {
					// no map-list toggle in dual pane
				} else {
					// show map-list toggle icon
					if (directionSearchFragment.mapVisible) {
						menu.add(0, R.id.menu_switch, 0, R.string.menu_switch)
								.setIcon(R.drawable.menu_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					} else {
						menu.add(0, R.id.menu_switch, 0, R.string.menu_switch)
								.setIcon(R.drawable.menu_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
				}
			}
			break;

		case SHOW_ALL_NAMED_RANGES:
			inflater.inflate(R.menu.menu_all_named_ranges, menu);

		}

		// Whatever the state, a visible flight connection timetable adds a switch item whose icon
		// depends on showDirectFlights.
		FlightConnectionTimeTableFragment flightConTableFrag = (FlightConnectionTimeTableFragment)
		fragManager.findFragmentByTag(STACK_FLIGHT_CONNECTION_TABLE);

		if (flightConTableFrag != null && flightConTableFrag.isVisible()) {
			if (flightConTableFrag.showDirectFlights) {
				menu.add(0, R.id.menu_switch, 0, R.string.menu_switch)
						.setIcon(R.drawable.menu_flight_one_stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				menu.add(0, R.id.menu_switch, 0, R.string.menu_switch)
						.setIcon(R.drawable.menu_flight_none_stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		// dual pane specific items
		if (Utils.isDualPane()) {
			// Dual pane always gets an add submenu built from menu_add_events unless the current
			// menu already has an itin_add item.
			if (menu.findItem(R.id.itin_add) == null) {
				SubMenu addSubMenu = menu.addSubMenu(Menu.NONE, R.id.menu_add, Menu.NONE, R.string.itin_add)
						.setIcon(R.drawable.menu_add);
				addSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				int res = R.menu.menu_add_events;
				inflater.inflate(res, addSubMenu);
			}

			// The map item is added only while the sliding menu has a right side, that is, in
			// LEFT_RIGHT mode.
			if (menu.findItem(R.id.menu_map) == null && getSlidingMenu().getMode() == SlidingMenu.LEFT_RIGHT) {
				menu.add(Menu.NONE, R.id.menu_map, Menu.NONE, R.string.menu_map).
						setIcon(R.drawable.menu_layer).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		// From Lollipop on, each submenu icon is tinted black with MULTIPLY. mutate() gives the
		// icon its own drawable state, so the tint does not reach other uses of the same drawable
		// resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			for (int i = 0; i < menu.size(); i++)
			{
				SubMenu smenu = menu.getItem(i).getSubMenu();
				if (smenu != null) {
					for (int j = 0; j < smenu.size(); j++) {
						MenuItem imenu = smenu.getItem(j);
						imenu.getIcon().mutate().setColorFilter(
								Utils.getColor(R.color.black),
								PorterDuff.Mode.MULTIPLY);
					}
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the state for a tag and applies it at once; addOptionsMenuState only stores it, to be
	 * applied when that tag reaches the top of the back stack.
	 */
	public void setOptionsMenuState(String tag, OptionsMenuState state) {
		addOptionsMenuState(tag, state);
		updateOptionsMenu(tag);
	}

	public void addOptionsMenuState(String tag, OptionsMenuState state) {
		optionsMenuMap.put(tag, state);
	}

	private void updateOptionsMenu(String tag) {
		// update options menu
		optionsMenuState = optionsMenuMap.get(tag);
		Log.d(TAG, "updating options menu for tag: " + tag);
		if (optionsMenuState == null) {
			Log.w(TAG, "No valid optionsMenuState found for tag: " + tag);
			optionsMenuState = OptionsMenuState.SHOW_NOTHING;
		}

		// invalidateOptionsMenu leads to onPrepareOptionsMenu, which rebuilds the items for the
		// new state.
		this.invalidateOptionsMenu();
	}

	private void testForPlayService() {
		// Only the four listed result codes show the Play Services error dialog; success and any
		// other code show nothing.
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (isAvailable == ConnectionResult.SUCCESS) {
			// everything ok
		} else if (isAvailable == ConnectionResult.SERVICE_MISSING
				|| isAvailable == ConnectionResult.SERVICE_DISABLED
				|| isAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| isAvailable == ConnectionResult.SERVICE_INVALID) {
			Dialog dlg = GooglePlayServicesUtil.getErrorDialog(isAvailable, this, 1);
			dlg.show();
		}
	}

	private void setupMapIfNeed() {
		// The map is looked up only when a map fragment is in the layout. If getMap returns null,
		// map and mapHelper both stay null and every map operation below is skipped.
		if (fragManager.findFragmentById(R.id.map) != null) {
			map = ((SupportMapFragment) fragManager.findFragmentById(R.id.map)).getMap();
		if (map != null) {
			map.setMyLocationEnabled(true);

			mapHelper = new MapHelper(this, map,
					fragManager.findFragmentById(R.id.map).getView());

			// show marker on map
			mapHelper.showAllItineraryMarkers();
			mapHelper.setOnMapInfoClickListener(this);
		}
	} else {
	Log.w(TAG, "No map fragment");
} }

@Override
public void onMapInfoClick(TLEvent event) {
	openEventDetails(event, false);
}

@Override
public void onMarkerClick(TLEvent event) {
	// A line is drawn only for FLIGHT, DRIVE, WALK and RAIL events, and only when a master
	// fragment exists to host the LineTask.
	Fragment frag = fragManager.findFragmentById(R.id.master_fragment_container);
	if (frag != null && (event.ctp.equals("FLIGHT") || event.ctp.equals("DRIVE") ||
			event.ctp.equals("WALK") || event.ctp.equals("RAIL"))) {
		new LineTask(frag, map, mapHelper, event, false).execute();
	}
}

public GoogleMap getMap() {
	return map;
}

public MapHelper getMapHelper() {
	return mapHelper;
}

/**
 * Resolves the string resource and stores the title under the tag without changing the visible
 * title.
 */
private void addTitle(String tag, int resid) {
	addTitle(tag, getString(resid));
}

private void addTitle(String tag, String title) {
	titleMap.put(tag, title);
}

/**
 * Shows the title stored for the tag; a null title leaves titleMap unchanged.
 */
public void setActionBarTitle(String tag) {
	setActionBarTitle(tag, null);
}

public void setActionBarTitle(String tag, int titleRes) {
	setActionBarTitle(tag, getString(titleRes));
}

/**
 * A non-null title is stored first, then a new custom title view is inflated on each call and
 * shows the stored text. A tag without a stored title shows an empty string.
 */
public void setActionBarTitle(String tag, String title) {

	if (title != null) {
		addTitle(tag, title);
	}

	getActionBar().setDisplayShowTitleEnabled(false);
	getActionBar().setDisplayShowCustomEnabled(true);

	View view = LayoutInflater.from(this).inflate(
			R.layout.actionbar_title, null);

	TextView textView = (TextView) view.findViewById(R.id.title);

	String actionBarTitle = titleMap.get(tag);
	if (actionBarTitle == null) {
		actionBarTitle = "";
	}
	textView.setText(actionBarTitle);
	getActionBar().setCustomView(view);
}

/*
 * sliding menu methods
 */

private void setupSlidingMenuLeft() {
	// The left menu is placed with the platform FragmentTransaction in the behind view, not
	// through the support manager that holds the master back stack.
	setBehindContentView(R.layout.sliding_menu_frame);
	FragmentTransaction t = this.getFragmentManager().beginTransaction();
	menu = SlidingNavigationMenuFragment.newInstance();
	menu.setCallback(this);
	t.replace(R.id.menu_frame, menu);
	t.commit();

	// customize the SlidingMenu
	SlidingMenu sm = getSlidingMenu();
	sm.setShadowWidthRes(R.dimen.shadow_width);
	sm.setShadowDrawable(R.drawable.shadow);
	// The behind width is 200 dp converted to pixels.
	sm.setBehindWidth((int) Utils.dipToPx(200));
	sm.setMode(SlidingMenu.LEFT);

	sm.setSelectorDrawable(R.drawable.arrowright);

	// Ends in LEFT_RIGHT mode with this activity as the right menu's callback, even though LEFT
	// was set just above.
	setupMapMenu(this, true);
}

/**
 * Enabling switches to LEFT_RIGHT and installs a new right map menu with the given callback, which
 * may be null. Disabling only returns to LEFT and keeps the old menuRight. commitAllowingStateLoss
 * lets this run after the state is saved.
 */
private void setupMapMenu(SlidingMenuCallback callback, boolean enable) {
	if (enable) {
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setBehindWidth((int) Utils.dipToPx(200));
		sm.setSecondaryMenu(R.layout.sliding_menu_frame_right);

		menuRight = SlidingMapMenuFragment.newInstance();

		menuRight.setCallback(callback);
		getFragmentManager().beginTransaction()
				.replace(R.id.menu_frame_right, menuRight).commitAllowingStateLoss();
	} else {
		getSlidingMenu().setMode(SlidingMenu.LEFT);
	}
}

public SlidingMapMenuFragment getMapMenu() {
	return menuRight;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

	boolean success = true;
	// The home button toggles the left menu and the map item opens the right one. Other items go
	// to the flight connection timetable first, then to the add handlers, then to the master
	// fragment.
	if (item.getItemId() == android.R.id.home) {
		toggle();
	} else if (item.getItemId() == R.id.menu_map) {
		showSecondaryMenu();
	} else {
		Fragment frag = fragManager.findFragmentByTag(STACK_FLIGHT_CONNECTION_TABLE);
		if (frag != null && frag.onOptionsItemSelected(item)) {

		} else if (onAddOptionsItemSelected(item, null)) {

		} else {

			frag = fragManager.findFragmentById(R.id.master_fragment_container);
			// Only this last branch can return false, and it takes its result from the master
			// fragment.
			success = frag.onOptionsItemSelected(item);
		}
	}
	return success;
}

/**
 * Handles the add item ids and the forwarding help item. It returns true when the id was one of
 * them, so callers know whether to try other handlers; addEventData may be null.
 */
public boolean onAddOptionsItemSelected(MenuItem item, AddEventData addEventData) {
	boolean success = false;

	switch (item.getItemId()) {
	case R.id.menu_flight:
		showAddFlightOptionsDialog(addEventData);
		success = true;
		break;

	case R.id.menu_transit:
	case R.id.menu_drive:
	case R.id.menu_hotel:
	case R.id.menu_restaurant:
	case R.id.menu_car:
	case R.id.menu_generic:
	case R.id.menu_named_range_new:
		onAddEventItemSelected(item.getItemId(), addEventData);
		success = true;
		break;

	case R.id.menu_help_forward_mail:
		Fragment fragment = new HelpForwardMailFragment();
		// The forwarding help screen uses menu item id 0, so no navigation item is checked.
		commitFragmentToMaster(0, fragment, R.string.email_illu_title, OptionsMenuState.SHOW_NOTHING, "help_forward");
		success = true;
		break;
	}

	return success;
}

@Override
public void showAddFlightOptionsDialog(final AddEventData addEventData) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.itin_add_flight);
	DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Entry 0 marks addEventData as adding before and selects item1, which opens the
			// flight search with the direct filter. Entry 1 selects item2, without it. The cancel
			// button arrives as a negative which value and only dismisses.
			switch (which) {
			case 0:
				if (addEventData != null) {
					addEventData.isAddBefore = true;
				}
				onAddEventItemSelected(R.id.item1, addEventData);
				break;
			case 1:
				onAddEventItemSelected(R.id.item2, addEventData);
				break;

			default:
				dialog.dismiss();
			}
		}
	};
	String[] items = new String[] {
			getString(R.string.itin_add_flight1_text),
			getString(R.string.itin_add_flight2_text)
	};
	builder.setItems(items, onClick);
	builder.setNegativeButton(getString(R.string.cancel), onClick);

	builder.create().show();
}

@Override
public void onSlidingMenuItemClick(SlidingMenuFragment menu, Item item) {
	// only handle clicks from the left navigation menu
	if (this.menu == menu) {
		// Item tags and resource ids are checked independently, so an item can act on its tag and
		// on its id. Most actions first pop back to the current itinerary so the new screen sits
		// on top of a list entry.
		if (item.tag instanceof TLTripNamedRange) {
			popBackToCurrentItinerary();
			TLTripNamedRange namedRange = (TLTripNamedRange) item.tag;
			onNamedItineraryRequestUpdate(namedRange, false);
		}

		if (item.tag instanceof TLTrip) {
			popBackToCurrentItinerary();
			TLTrip booking = (TLTrip) item.tag;
			onBookingRequestUpdate(booking, false, item.resid);
		}

		if (item.tag instanceof TLTravelAgency) {
			popBackToCurrentItinerary();
			TLTravelAgency agency = (TLTravelAgency) item.tag;
			openAgencyFragment(agency);
		}

		switch (item.resid) {
		case R.id.menu_calendar:
			popBackToCurrentItinerary();
			openItinerayList();
			break;

		case R.id.menu_named_range_new:
			popBackToCurrentItinerary();
			openAddNamedItineraryFragment(null);
			break;

		case R.id.menu_weather:
			popBackToCurrentItinerary();
			showWeatherRawList();
			break;

		case R.id.menu_currency:
			popBackToCurrentItinerary();
			openCurrency();
			break;

		case R.id.menu_wikitravel:
			popBackToCurrentItinerary();
			showWikiTravel(null);
			break;

		case R.id.menu_help:
			popBackToCurrentItinerary();
			openHelp(true);
			break;

		// The map and my-location actions close the menu and wait 400 ms before opening the
		// screen.
		case R.id.menu_map:
			popBackToCurrentItinerary();
			toggle();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openMap(null, null, false);
				}
			}, 400);
			break;

		case R.id.menu_account:
			popBackToCurrentItinerary();
			openPreferences();
			break;

		case R.id.menu_demo:
			toggleDemoMode();
			break;

		// Both "all" lists reset to the event list with openItinerayList instead of popping to the
		// current itinerary, then push the full list on top.
		case R.id.menu_calendar_all:
			openItinerayList();
			openAllItinerariesFragment(AllItinerariesListFragment.REQUEST_NAMED_RANGE);
			break;

		case R.id.menu_booking_all:
			openItinerayList();
			openAllItinerariesFragment(AllItinerariesListFragment.REQUEST_BOOKING_LIST);
			break;

		case R.id.menu_message:
			popBackToCurrentItinerary();
			openMessages();
			break;

		case R.id.menu_places:
			popBackToCurrentItinerary();
			showDestinations();
			break;

		case R.id.menu_expenses:
			popBackToCurrentItinerary();
			openExpenses();
			break;

		case R.id.menu_mylocation:
			popBackToCurrentItinerary();
			toggle();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openMyLocation();
				}
			}, 400);
			break;

		case R.id.menu_more:
			popBackToCurrentItinerary();
			Fragment fragment = new MoreFragment();
			commitFragmentToMaster(R.id.menu_more, fragment, R.string.menu_more, OptionsMenuState.SHOW_NOTHING,
					STACK_MORE);
			break;

		}
	}
}

/**
 * pops backstack to current itinerary list
 */
public void popBackToCurrentItinerary() {
	// Expects at least one back stack entry. If the top is already a booking, named or event list,
	// nothing is popped.
	FragmentManager fm = getSupportFragmentManager();
	String lastFrag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1)
			.getName();
	if (!(lastFrag.equals(STACK_BOOKING_TRIP)
			|| lastFrag.equals(STACK_NAMED_TRIP) || lastFrag
			.equals(STACK_EVENT_LIST))) {
		// The flag 0 keeps the named entry, so the pop stops on the nearest list. For example,
		// with event_list, named_trip, event_details and weather on the stack, the pop to
		// booking_trip fails and the pop to named_trip leaves event_list and named_trip.
		if (!fm.popBackStackImmediate(STACK_BOOKING_TRIP, 0)) {
			if (!fm.popBackStackImmediate(STACK_NAMED_TRIP, 0)) {
				fm.popBackStackImmediate(STACK_EVENT_LIST, 0);
			}
		}
	}
}

@Override
public void onMasterFragmentStart(int slidingMenuItemId) {
	// Marks the screen's item in the left menu; id 0 is passed by screens that have no menu item.
	menu.updateCheckedItems(slidingMenuItemId);

	if (getSlidingMenu().isMenuShowing()) {
		// If the menu is open, the content is shown again after a 100 ms delay.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				showContent();

			}
		}, 100);

	}
}

/*
 * sliding menu methods end
 */

public void openMap(TLEvent event, JSONRoute route, boolean openDirections) {
	String stackTag = getString(R.string.menu_map);
	String screenName = null;
	if (event == null) {
		// The title comes from the event type, or falls back to the map label when there is no
		// event.
		screenName = getString(R.string.menu_map);
	} else {
		screenName = event.getComponentTypeName();
	}
	MapFragment fragment = MapFragment.newInstance(event, route, openDirections);
	commitFragmentToMaster(R.id.menu_map, fragment, screenName,
			OptionsMenuState.SHOW_MAP, STACK_MAP);
	// After the map screen is committed, the right map menu is reinstalled with a null callback.
	setupMapMenu(null, true);
}

void openHelp(boolean hideCloseButton) {
	// Non-virtual users get the online help and virtual users the built-in help screen.
	openHelp(hideCloseButton, !User.getInstance().isVirtualUser());
}

void openHelp(boolean hideCloseButton, boolean onlineHelp) {
	Fragment fragment;

	if (!onlineHelp) {
		// The built-in help gets the flag that hides its close button; the online variant loads
		// the FAQ URL in a web fragment without extra headers.
		Bundle args = new Bundle();
		args.putBoolean("extra_hideclose", hideCloseButton);
		fragment = new HelpFragment();
		fragment.setArguments(args);
	} else {
		fragment = WebFragment.newInstance(URLUtils.getFaqUrl(), null);
	}
	commitFragmentToMaster(R.id.menu_help, fragment, R.string.menu_help,
			OptionsMenuState.SHOW_ALL, STACK_HELP);
	showContent();
}

@Override
public void onCalendarItemClicked(CalendarItem item) {
	// A calendar change reloads an existing date picker and rebuilds the calendar events of an
	// existing flight connection timetable.
	DatePickerFragment datePicker = (DatePickerFragment) fragManager.findFragmentByTag(STACK_DATE_PICKER);
	if (datePicker != null) {
		datePicker.reloadData();
	}

	FlightConnectionTimeTableFragment flightConnection = (FlightConnectionTimeTableFragment) fragManager
			.findFragmentByTag(STACK_FLIGHT_CONNECTION_TABLE);
	if (flightConnection != null) {
		flightConnection.clearCalendarEvents();
		flightConnection.addCalendarEvents();
	}
}

@Override
public void onBackStackChanged() {
	int stackCount = fragManager.getBackStackEntryCount();
	int diff = stackCount - this.backStackEntryCount;
	// The top entry's name picks the title and options menu stored when the screen was committed.
	// With an empty stack, neither is changed.
	backStackEntryCount = fragManager.getBackStackEntryCount();
	if (backStackEntryCount > 0) {
		// stack was changed
		String tag = fragManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
		Log.v(TAG, "current tag: " + tag);
		setActionBarTitle(tag);

		updateOptionsMenu(tag);
	}

	// diff is only logged; a pop and an unchanged count both log "-1".
	if (diff > 0) {
		Log.d(TAG, "onBackStackChanged +1");
	} else {
		Log.d(TAG, "onBackStackChanged -1");
	}
}

@Override
public void onLoginFinish(boolean loginSucceed) {
	// After login, the list is shown and the navigation menu refreshed, and the push question
	// follows one second later.
	openItinerayList();
	this.menu.onItineraryUpdated();

	new Handler().postDelayed(new Runnable() {

		@Override
		public void run() {
			showPushQuestionDialog();
		}

	}, 1000);
}

private void showPushQuestionDialog() {
	// The question is only asked to premium users whose push is not enabled; "yes" opens the push
	// preferences.
	if (User.getInstance().isPremium() && !PushManager.isPushEnabled()) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.login_login)
				.setMessage(R.string.push_question)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showPushPreferences();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}
}

public void openPreferences() {
	Fragment fragment = PreferenceFragment.newInstance();
	commitFragmentToMaster(R.id.menu_account, fragment, R.string.menu_profil, OptionsMenuState.SHOW_NOTHING,
			STACK_PROFIL);
}

public void openEventDetails(TLEvent event, boolean flightStatsOpened) {

	// cal is refreshed from the current itinerary before currentEvent is set, so the details back
	// and forward handlers look up neighbours in the itinerary being shown. A null event changes
	// only these fields.
	cal = TLItinerary.getItinerary().cal;

	currentEvent = event;
	if (event != null) {
		// Flight stats open at once only when asked for and the event is a FLIGHT.
		detailsFragment = EventDetailsFragment.newInstance(event, flightStatsOpened && "FLIGHT".equals(event.ctp));
		commitFragmentToMaster(0, detailsFragment, event.getComponentTypeName(),
				OptionsMenuState.SHOW_DETAILS, STACK_EVENT_DETAILS);
	}
}

public void openAddNamedItineraryFragment(TLTripNamedRange namedItinerary) {
	// In demo mode, editing an existing named itinerary is blocked with a message, while creating
	// a new one still opens the editor.
	if (namedItinerary != null && User.getInstance().isDemoMode()) {
		Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
	} else {

		Fragment fragment = NewNamedItineraryFragment.newInstance(namedItinerary);
		commitFragmentToMaster(R.id.menu_named_range_new, fragment,
				namedItinerary == null ? getString(R.string.itin_named_add)
						: getString(R.string.itin_edit, namedItinerary.nam),
				OptionsMenuState.SHOW_ADD_EVENT, STACK_NAMED_TRIP_ADD);
	}
}

public void openAllItinerariesFragment(int request) {
	// A request equal to 100 gets the calendar id, title and SHOW_ALL_NAMED_RANGES; any other
	// request gets the booking id and title with SHOW_NOTHING.
	boolean isCalendar = request == 100;
	int stackTag = isCalendar ? R.id.menu_calendar_all : R.id.menu_booking_all;

	int titleRes = isCalendar ? R.string.menu_calendar_all
			: R.string.menu_booking_all;

	Fragment fragment = AllItinerariesListFragment.newInstance(request);
	commitFragmentToMaster(stackTag, fragment, titleRes, isCalendar ?
			OptionsMenuState.SHOW_ALL_NAMED_RANGES : OptionsMenuState.SHOW_NOTHING, STACK_ALL_TRIPS);
}

public void openAgencyFragment(TLTravelAgency agency) {
	Fragment fragment = AgencyFragment.newInstance(agency);
	commitFragmentToMaster(0, fragment, R.string.menu_agency, OptionsMenuState.SHOW_NOTHING, STACK_AGENCY);
}

private void openMessages() {
	Fragment fragment = MessageListFragment.newInstance();
	commitFragmentToMaster(R.id.menu_message, fragment, R.string.menu_message, OptionsMenuState.SHOW_MESSAGES,
			STACK_MESSAGES);
}

public void openItinerayList() {

	// After the state is saved and while the activity is stopped, it returns without popping or
	// changing the title.
	if (checkStateLoss()) {
		return;
	}
	if (User.getInstance().isDemoMode()) {
		setActionBarTitle(STACK_EVENT_LIST, R.string.menu_demo);
	} else {
		setActionBarTitle(STACK_EVENT_LIST, R.string.app_name);
	}
	// The list state is stored and applied before the pop, and the right map menu is dropped. In
	// dual pane, onPrepareOptionsMenu reinstalls it for SHOW_ALL when a map exists.
	setOptionsMenuState(STACK_EVENT_LIST, OptionsMenuState.SHOW_ALL);
	setupMapMenu(null, false);
	// The pop returns false when nothing was popped, for example when the list is already on top.
	// In that case no back stack change fires, so the menu checks and closing are done by hand.
	boolean manualUpdate = fragManager.popBackStackImmediate(STACK_EVENT_LIST, 0);
	// Shows all itinerary markers again and clears the slave container, when a map exists.
	resetToMap();
	if (!manualUpdate)
	{
		onMasterFragmentStart(R.id.menu_calendar);
	}
}

public void openFlightSearch(AddEventData addEventDate,
		TLEvent editEvent, boolean directFilter) {
	// Demo mode blocks editing an existing flight but not a new search.
	User user = User.getInstance();
	if (editEvent != null && user.isDemoMode()) {
		Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
	} else {
		// A virtual user starting a new search sees a login hint whose text depends on a stored
		// preference, and the search still opens afterwards.
		if (user.isVirtualUser() && editEvent == null) {
			
			if (!User.getPreference("pref_virtual_user_limit_flight_search", false)) {
				ErrorUtils.showLoginInfo(this, getSupportFragmentManager(), R.string.http_err_loginonly_flight1);
			} else {
				ErrorUtils.showLoginInfo(this, getSupportFragmentManager(), R.string.http_err_loginonly_flight2);
			}
		}
		Fragment fragment = FlightSearchFragment.newInstance(addEventDate,
				editEvent, directFilter);
		commitFragmentToMaster(0, fragment,
				editEvent == null ? getString(R.string.itin_add_flight)
						: getString(R.string.itin_edit,
								editEvent.getComponentTypeName()),
				OptionsMenuState.SHOW_ADD_EVENT, STACK_FLIGHT_SEARCH);
	}
}

public void openFlightConnectionTimeTable(
		ArrayList<FlightConnection> searchResult,
		boolean isDestinationDate, TLEvent event) {

	// show markers on map
	if (Utils.isDualPane()) {
		// Dual pane shows the timetable in the slave container without a back stack entry and
		// marks the first and last airport of the first connection on the map. searchResult must
		// not be empty.
		findViewById(R.id.slave_details_fragment_container)
				.setVisibility(View.VISIBLE);
		// show on the right side (slave)
		FlightConnectionTimeTableFragment ttFragment = FlightConnectionTimeTableFragment
				.newInstance(searchResult, isDestinationDate, event);
		fragManager
				.beginTransaction()
				.replace(R.id.slave_details_fragment_container, ttFragment,
						STACK_FLIGHT_CONNECTION_TABLE)
				.commitAllowingStateLoss();

		List<Airport> airports = searchResult.get(0).getAirports(this);
		List<MapHelper.MapMarker> markers = new ArrayList<MapHelper.MapMarker>(2);
		markers.add(airports.get(0));
		markers.add(airports.get(airports.size() - 1));
		showMarkersOnMap(markers);

	} else {
		// Single pane titles the entry by the first departure and the last arrival of the first
		// connection, for example legs FRA to LHR and LHR to JFK give "FRA - JFK".
		String title = searchResult.get(0).legs.get(0).departureAirportIata
				+ " - "
				+ searchResult.get(0).legs.get(searchResult.get(0).legs.size() - 1).arrivalAirportIata;
		addTitle(STACK_FLIGHT_CONNECTION_TABLE, title);
		FlightConnectionTimeTableFragment fragment = FlightConnectionTimeTableFragment
				.newInstance(searchResult, isDestinationDate, event);
		// No options menu state is stored for this name, so when it reaches the top,
		// updateOptionsMenu falls back to SHOW_NOTHING.
		fragManager.beginTransaction()
				.replace(R.id.master_fragment_container, fragment, STACK_FLIGHT_CONNECTION_TABLE)
				.addToBackStack(STACK_FLIGHT_CONNECTION_TABLE)
				.commitAllowingStateLoss();
	}
}

public void openFlightConnectionResult(FlightConnection connection, TLEvent editEvent) {
	FlightConnectionResultFragment fragment = (FlightConnectionResultFragment)
			fragManager
					.findFragmentByTag(STACK_FLIGHT_CONNECTION_RESULT);

	// A result fragment that already has a view is updated in place, without a new transaction or
	// back stack entry; otherwise a new one is committed with the route as its title.
	if (fragment != null && fragment.getView() != null) {
		fragment.updateView(connection, fragment.getView());
	} else {

		fragment = FlightConnectionResultFragment
				.newInstance(connection, this, editEvent);

		String title = connection.legs.get(0).departureAirportIata
				+ " - "
				+ connection.legs.get(connection.legs.size() - 1).arrivalAirportIata;

		commitFragmentToMaster(0, fragment, title, OptionsMenuState.SHOW_NOTHING, STACK_FLIGHT_CONNECTION_RESULT);
	}
}

public void openHotelSearch(AddEventData addEventDate,
		TLEvent editEvent) {
	Fragment fragment = HotelSearchFragment.newInstance(addEventDate,
			editEvent);
	commitFragmentToMaster(0, fragment,
			editEvent == null ? getString(R.string.itin_add_hotel)
					: getString(R.string.itin_edit,
							editEvent.getComponentTypeName()),
			OptionsMenuState.SHOW_ADD_EVENT, STACK_HOTEL_SEARCH);
}

public void openHotelSearchFromBannerLocation(
		TLBannerLocation bannerLocation) {
	Fragment fragment = HotelSearchFragment.newInstance(bannerLocation);
	commitFragmentToMaster(0, fragment, R.string.itin_add_hotel,
			OptionsMenuState.SHOW_ADD_EVENT, STACK_HOTEL_SEARCH);
}

public void openCarRentalSearch(AddEventData addEventDate,
		TLEvent editEvent) {
	Fragment fragment = CarRentalSearchFragment.newInstance(addEventDate,
			editEvent);
	commitFragmentToMaster(0, fragment,
			editEvent == null ? getString(R.string.itin_add_car)
					: getString(R.string.itin_edit,
							editEvent.getComponentTypeName()),
			OptionsMenuState.SHOW_ADD_EVENT, STACK_CAR_RENTAL_SEARCH);
}

private void openDirectionsSearch(AddEventData addEventDate,
		boolean isCarSearch, boolean isTrainSearch, TLEvent editEvent) {
	Fragment fragment = DirectionSearchFragment.newInstance(addEventDate,
			isCarSearch, isTrainSearch, editEvent);
	commitFragmentToMaster(0, fragment,
			editEvent == null ? getString(R.string.itin_add_route)
					: getString(R.string.itin_edit,
							editEvent.getComponentTypeName()),
			OptionsMenuState.SHOW_ADD_EVENT, STACK_DIRECTIONS_SEARCH);
}

private void openRailSearchCmtp(AddEventData addEventData,
		TLEvent editEvent) {
	Fragment fragment = RailSearchFragment.newInstance(addEventData,
			editEvent);
	commitFragmentToMaster(0, fragment,
			editEvent == null ? getString(R.string.itin_add_rail)
					: getString(R.string.itin_edit,
							editEvent.getComponentTypeName()),
			OptionsMenuState.SHOW_ADD_EVENT, STACK_RAIL_SEARCH);

}

public void openRestaurantSearch(AddEventData addEventData,
		TLEvent editEvent) {
	Fragment fragment = RestaurantSearchFragment.newInstance(
			addEventData, editEvent);
	commitFragmentToMaster(0, fragment,
			editEvent == null ? getString(R.string.itin_add_restaurant)
					: getString(R.string.itin_edit,
							editEvent.getComponentTypeName()),
			OptionsMenuState.SHOW_ADD_EVENT, STACK_RESTAURANT_SEARCH);
}

public void openNewGeneric(AddEventData addEventData, TLEvent editEvent) {
	Fragment fragment = GenericAddFragment.newInstance(addEventData,
			editEvent);
	commitFragmentToMaster(0, fragment, R.string.generic_add,
			OptionsMenuState.SHOW_ADD_EVENT, STACK_GENERIC_ADD);
}

public void openLocationChooser(int chooserRequestId, String tag,
		LocationChooserFragment.LocationChooserCallback callback) {
	int title;
	// Ids 100 to 103 pick the start, end, general and places titles; any other id throws a
	// RuntimeException before any transaction.
	if (chooserRequestId == 100) {
		title = R.string.itin_add_location_start;
	} else if (chooserRequestId == 101) {
		title = R.string.itin_add_location_end;
	} else if (chooserRequestId == 102) {
		title = R.string.itin_add_location_general;
	} else if (chooserRequestId == 103) {
		title = R.string.tools_places;
	} else {
		throw new RuntimeException("No such chooser request id: "
				+ chooserRequestId);
	}

	LocationChooserFragment fragment = LocationChooserFragment
			.newInstance(chooserRequestId, tag);
	fragment.setCallback(callback);
	commitFragmentToMaster(0, fragment, title,
			OptionsMenuState.SHOW_NOTHING, STACK_LOCATION_CHOOSER);
}

public void openCurrency() {
	Fragment fragment = new CurrencyFragment();
	commitFragmentToMaster(R.id.menu_currency, fragment, R.string.curr_title, OptionsMenuState.SHOW_CURRENCY,
			STACK_CURRENCY);
}

public void openExpenses() {
	// Virtual users get the login hint and the navigation menu's check is cleared with id 0.
	if (User.getInstance().isVirtualUser()) {
		ErrorUtils.showLoginInfo(this, getSupportFragmentManager());
		menu.updateCheckedItems(0);
	} else {
		Fragment fragment = new ExpensesTripListFragment();
		commitFragmentToMaster(R.id.menu_expenses, fragment, R.string.tools_expenses, OptionsMenuState.SHOW_EXPENSES,
				STACK_EXPENSES_TRIPS);
	}
}

public void openMyLocation() {
	// Dual pane opens the position info in CrisisActivity with the show_info extra instead of as a
	// fragment.
	if (Utils.isDualPane()) {
		Intent intent = new Intent(this, CrisisActivity.class);
		intent.putExtra("show_info", true);
		startActivity(intent);
	} else {
		Fragment fragment = new MyLocationFragment();
		commitFragmentToMaster(R.id.menu_mylocation, fragment, R.string.position_title,
				OptionsMenuState.SHOW_MYLOCATION, STACK_MYLOCATION);
	}
}

public void resetToMap() {
	// map is null if no map is available
	if (map != null) {
		// mapHelper is used without its own check, because it is created together with a non-null
		// map.
		mapHelper.showAllItineraryMarkers();

		ViewGroup resultContainer = (ViewGroup) findViewById(R.id.slave_details_fragment_container);
		resultContainer.removeAllViews();
		resultContainer.setVisibility(View.GONE);
	}
}

@Override
public void onAddEventItemSelected(int drawerMenuId,
		AddEventData addEventData) {
	// Demo mode blocks every add action with one message before any search screen opens.
	if (User.getInstance().isDemoMode()) {
		Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT)
				.show();
	} else {

		switch (drawerMenuId) {
		// item1 and item2 come from the flight options dialog and differ only in the direct filter
		// flag.
		case R.id.item1:
			openFlightSearch(addEventData, null, true);
			break;
		case R.id.item2:
			openFlightSearch(addEventData, null, false);
			break;

		case R.id.menu_transit:
			openRailSearchCmtp(addEventData, null);
			break;

		case R.id.menu_drive:
			openDirectionsSearch(addEventData, false, false, null);
			break;

		case R.id.menu_car:
			openCarRentalSearch(addEventData, null);
			break;

		case R.id.menu_hotel:
			openHotelSearch(addEventData, null);
			break;

		case R.id.menu_restaurant:
			openRestaurantSearch(addEventData, null);
			break;

		case R.id.menu_generic:
			openNewGeneric(addEventData, null);
			break;

		case R.id.menu_named_range_new:
			openAddNamedItineraryFragment(null);
			break;
		}
	}
}

@Override
public void onItineraryRequestUpdate(boolean showProgressBar) {
	// Each itinerary kind is checked on its own, so the matching update (future, named or booking)
	// runs for the current itinerary.
	TLItinerary itinerary = TLItinerary.getItinerary();

	if (itinerary.isFutureItinerary()) {
		onFutureItineraryRequestUpdate(showProgressBar, true);
	}
	if (itinerary.isNamedItinerary()) {
		onNamedItineraryRequestUpdate(itinerary.refNamedRange, showProgressBar);
	}
	if (itinerary.isBookingItinerary()) {
		onBookingRequestUpdate(itinerary.refBookingTrip, showProgressBar, 0);
	}
}

public void onFutureItineraryRequestUpdate(boolean showProgressBar, boolean show) {

	// Loading an itinerary marks the help screen as dismissed.
	User.getInstance().setHelpScreenDismissed(); // don't show help screen
													// anymore
	openItinerayList();

	// Relies on openItinerayList having left the itinerary list as the master fragment before it
	// parses.
	ItineraryListFragment itineraryListFragment = (ItineraryListFragment)
	fragManager.findFragmentById(R.id.master_fragment_container);
	itineraryListFragment.parseItinerary(showProgressBar, show);
}

@Override
public void onItineryUpdated() {

	menu.onItineraryUpdated();

}

public void onBookingRequestUpdate(TLTrip booking, boolean showProgressBar,
		int menuResId) {
	// don't show help screen anymore
	User.getInstance().setHelpScreenDismissed();

	// A new list for the booking's tid is pushed with the booking's oid as its title.
	ItineraryListFragment fragment = ItineraryListFragment
			.newInstance(booking.tid, showProgressBar);
	commitFragmentToMaster(menuResId, fragment, booking.oid,
			OptionsMenuState.SHOW_BOOKING_TRIP, STACK_BOOKING_TRIP);
}

public void onNamedItineraryRequestUpdate(
		final TLTripNamedRange namedItinerary, final boolean showDialog) {

	// The runnable builds the named list and checks its navigation item; it is posted directly or
	// after the user confirms the warning.
	Runnable postRunnable = new Runnable() {
		@Override
		public void run() {

			// don't show help screen anymore
			User.getInstance().setHelpScreenDismissed();

			ItineraryListFragment fragment = ItineraryListFragment
					.newInstance(namedItinerary, showDialog);
			commitFragmentToMaster(menu.getNamedItineraryItem(namedItinerary.tid),
					fragment, namedItinerary.nam, OptionsMenuState.SHOW_NAMED_TRIP, STACK_NAMED_TRIP);
		}
	};

	// check date
	int jd1 = DateUtils.julianDay(namedItinerary.getEndDate());
	int jd2 = DateUtils.julianDay(namedItinerary.getStartDate());
	boolean isLargeRange = (jd1 - jd2) > 90;

	boolean isCached = TLItinerary.getNamedCache().isCached(namedItinerary.tid);
	boolean updateNeeded = TLItinerary.getNamedCache().isUpdateNeeded(namedItinerary.tid);

	if (isLargeRange && (!isCached || updateNeeded)) {
		showLargeNamedRangeWarningDialog(postRunnable);
	} else {
		// instant loading
		new Handler().post(postRunnable);
	}
}

public void commitFragmentToMaster(int menuItemId, Fragment fragment, int stringId,
		OptionsMenuState optionsMenuState, String stackName) {
	commitFragmentToMaster(menuItemId, fragment, getString(stringId), optionsMenuState, stackName);
}

public void commitFragmentToMaster(int menuItemId, Fragment fragment, String screenName,
		OptionsMenuState optionsMenuState, String stackName) {
	// Title and menu state are stored under the stack name before the commit, so
	// onBackStackChanged finds them when the entry becomes the top.
	addTitle(stackName, screenName);
	addOptionsMenuState(stackName, optionsMenuState);

	// Nothing is committed once the activity is finishing or destroyed. commitAllowingStateLoss
	// lets navigation happen even after the state is saved.
	if (!isFinishing() && !isDestroyed) {
		int transactionId = fragManager.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.replace(R.id.master_fragment_container, fragment, stackName)
				.addToBackStack(stackName)
				.commitAllowingStateLoss();

		// The navigation item is checked right away; id 0 marks screens without an item.
		menu.updateCheckedItems(menuItemId);

		// onMasterFragmentStart is only called directly when the commit returns a negative id.
		if (transactionId < 0) {
			onMasterFragmentStart(menuItemId);
		}
	}
}

public void showLargeNamedRangeWarningDialog(final Runnable postRunnable) {
	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	alert.setTitle(R.string.attention);
	alert.setMessage(R.string.itin_load_duration_warning);
	alert.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				// OK posts the runnable that loads the named itinerary; cancel only closes the
				// dialog.
				public void onClick(DialogInterface dialog, int whichButton) {
					new Handler().post(postRunnable);
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					})
			.create().show();
}

/**
 * Returns true when every trip is cancelled, which includes an empty list.
 */
private static boolean allCancelled(List<TLTrip> bookingEvents) {
	for (TLTrip t : bookingEvents) {
		if (!t.isCancelled()) {
			return false;
		}
	}
	return true;
}

@Override
public void showMarkersOnMap(Collection<? extends MapHelper.MapMarker> markers) {
	// Markers are only passed to the helper when a map exists.
	if (map != null) { // null if no map is available
		mapHelper.showMarkers(markers);
	}
}

@Override
public void showFlightsOnMap(Collection<? extends MapHelper.MapMarker> markers) {

	if (map != null) { // null if no map is available
		mapHelper.showPoyline(new ArrayList<MapHelper.MapMarker>(markers), -0.3f);
	}
}

public void showFlightStats(Flight flight, TLEvent event, String[][] airlineList) {
	// A null flight, or below null rail stats, opens nothing; both screens check the calendar item
	// in the navigation menu.
	if (flight != null) {
		Fragment fragment = FlightStatsFragment.newInstance(flight, event, airlineList);
		commitFragmentToMaster(R.id.menu_calendar, fragment, R.string.flightstats_title,
				OptionsMenuState.SHOW_FLIGHT_STATS, STACK_FLIGHT_STATS);
	}
}

public void showRailStats(RailStats railStats, TLEvent event) {
	if (railStats != null) {
		Fragment fragment = RailStatsFragment.newInstance(railStats, event);
		commitFragmentToMaster(R.id.menu_calendar, fragment, railStats.trainName,
				OptionsMenuState.SHOW_RAIL_STATS, STACK_RAIL_STATS);
	}
}

public void showTerms(String terms) {
	// In dual pane the terms go to the slave map container, otherwise to the master container;
	// either way they get a back stack entry with a stored title and SHOW_NOTHING.
	Fragment fragment = TextFragment.newInstance(terms);
	addTitle(STACK_TERMS, getString(R.string.pref_agb));
	setOptionsMenuState(STACK_TERMS, OptionsMenuState.SHOW_NOTHING);

	fragManager.beginTransaction()
			.replace(Utils.isDualPane() ? R.id.slave_map_fragment_container : R.id.master_fragment_container,
					fragment, STACK_TERMS)
					.addToBackStack(STACK_TERMS).commitAllowingStateLoss();
}

public void showPrivacy(String privacy) {
	Fragment fragment = TextFragment.newInstance(privacy);
	addTitle(STACK_PRIVACY, getString(R.string.pref_privacy));
	setOptionsMenuState(STACK_PRIVACY, OptionsMenuState.SHOW_NOTHING);

	fragManager.beginTransaction()
			.replace(Utils.isDualPane() ? R.id.slave_map_fragment_container : R.id.master_fragment_container,
					fragment, STACK_PRIVACY)
					.addToBackStack(STACK_PRIVACY).commitAllowingStateLoss();
}

/**
 * Like the terms screen, but with a caller-supplied title and optional request headers for the web
 * fragment.
 */
public void showWebFragment(String url, String title, String[][] headers) {
	Fragment fragment = WebFragment.newInstance(url, headers);
	addTitle(STACK_WEB, title);
	setOptionsMenuState(STACK_WEB, OptionsMenuState.SHOW_NOTHING);

	fragManager.beginTransaction()
			.replace(Utils.isDualPane() ? R.id.slave_map_fragment_container : R.id.master_fragment_container,
					fragment, STACK_WEB)
					.addToBackStack(STACK_WEB).commit();
}

public void showPushPreferences() {
	Fragment fragment = PushFragment.newInstance();
	commitFragmentToMaster(R.id.menu_account, fragment, R.string.push_service,
			OptionsMenuState.SHOW_NOTHING, "push");
}

public void showPushEmailPreferences() {
	// Virtual users only get the login hint; others open the email push settings.
	if (User.getInstance().isVirtualUser()) {
		ErrorUtils.showLoginInfo(this, getSupportFragmentManager());
	} else {
		Fragment fragment = PushEmailFragment.newInstance();
		commitFragmentToMaster(R.id.menu_account, fragment, R.string.push_email_notify_label,
				OptionsMenuState.SHOW_NOTHING, "push_email");
	}
}

public void showDestinations() {
	// Opens the location chooser with request id 103, which titles it as places and passes no tag
	// or callback.
	openLocationChooser(103, null, null);
}

public void showWikiTravel(TLEvent event) {
	// Without an event, an itinerary with no city data shows a hint instead of the list; with an
	// event, the screen always opens.
	if (event == null && TLItinerary.getItinerary().cty.datas.isEmpty()) {
		ErrorUtils.showInfo(getSupportFragmentManager(), R.string.itin_has_no_entries_use_my_places);
	} else {
		Fragment fragment = WikiTravelFragment.newInstance(event);
		commitFragmentToMaster(R.id.menu_wikitravel, fragment, R.string.tools_wikitravel, OptionsMenuState.SHOW_NOTHING,
				STACK_WIKITRAVEL_LIST);
	}
}

public void showWeatherRawList() {
	if (TLItinerary.getItinerary().cty.datas.isEmpty()) {
		ErrorUtils.showInfo(getSupportFragmentManager(), R.string.itin_has_no_entries_use_my_places);
	} else {
		Fragment fragment = WeatherFragment.newInstance();
		commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
				STACK_CITY_LIST);
	}
}

public void showWeatherRawList(ArrayList<TLCityData> cities) {
	// No cities shows a toast, exactly one goes straight to its weather, and two or more open a
	// list to choose from.
	if (cities.isEmpty()) {
		Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
	} else if (cities.size() == 1) {
		showWeatherValidCities(cities.get(0));
	} else {
		Fragment fragment = WeatherFragment.newInstance(cities);
		commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
				STACK_CITY_LIST);
	}
}

public void showWeatherValidCities(TLCityData city) {

	// show native view
	if (User.getInstance().showNativeWeather()) {
		// With native weather enabled, a forecast cached in the database for the city's numeric
		// cid is shown directly. Otherwise, or when none is cached, the city is looked up by name
		// and country.
		CityWeather data = TLApplication.getDB().loadWeather(Integer.parseInt(city.cid));
		if (data != null) {
			showWeatherForecastNativeView(data);
			return;
		}
	}

	// default behaviour: look up the city by name
	showWeatherValidCities(city.getSimpleName(), city.ctr);
}

public void showWeatherValidCitiesFromAddress(Fragment invoker, final String address) {


	new SimpleAsyncTask<Void, Void, Address>(invoker, true) {
		@Override
		public Address doInBackground() throws Exception {

			// Geocodes the whole address first; if that finds nothing, it retries with only the
			// second comma-separated part. For example, "A, B, C" retries with " B", and an
			// address without a comma gives null.
			List<Address> list = TLGeoCoder.getFromLocationName(address, 1);

			Address result = null;
			if (list != null && !list.isEmpty()) {
				result = list.get(0);
			} else {

				String[] splitted = address.split(",");
				if (splitted.length >= 2) {
					list = TLGeoCoder.getFromLocationName(splitted[1], 1);
					if (list != null && !list.isEmpty()) {
						result = list.get(0);
					}
				}
			}

			return result;
		}

		@Override
		public void onPostExecute(Address address, Fragment invoker, Activity activity) {
			// Weather is only requested when the address has both a locality and a country code;
			// otherwise a toast reports that the city was not found.
			if (address != null && address.getLocality() != null && address.getCountryCode() != null) {
				showWeatherValidCities(address.getLocality(), address.getCountryCode());
			} else {
				Toast.makeText(activity, R.string.city_not_found, Toast.LENGTH_LONG).show();
			}
		}
	}.execute();
}

public void showWeatherValidCities(String address, String city) {
	// Starts the city lookup task with both strings and a count of 0; its result comes back
	// through the four-argument overload below.
	new WeatherFragment.CityTask(this, address, city, 0).execute();
}

public void showWeatherValidCities(String ctr, String city,
		HashMap<String, String> validCities, int lidCount) {
	Fragment fragment = WeatherFragment.newInstance(ctr, city, validCities,
			lidCount);
	commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
			STACK_WEATHER_LIST);
}

public void showWeatherForecastWebView(String url) {
	// Dual pane hands the forecast URL to an external viewer, and single pane shows it in a web
	// fragment.
	if (Utils.isDualPane()) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	} else {
		Fragment fragment = WebFragment.newInstance(url, null);
		commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
				STACK_WEATHER);
	}
}

public void showWeatherForecastNativeView(CityWeather data) {
	// Shows nothing when native weather is disabled at the time of the call.
	if (User.getInstance().showNativeWeather()) {
		Fragment fragment = WeatherForcastFragment.newInstance(data);
		commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
				STACK_WEATHER);
	}
}

public void showDatePicker(Calendar startDate, DatePickerFragment.OnDateChangeListener listener) {
	// Single pane drops the right map menu while the date picker is open.
	if (!Utils.isDualPane()) {
		setupMapMenu(null, false);
	}

	Fragment fragment = DatePickerFragment.newInstance(null, startDate, listener);
	commitFragmentToMaster(0, fragment, R.string.menu_cal,
			OptionsMenuState.SHOW_DATE_PICKER, STACK_DATE_PICKER);
}

public void onClickDetailsBack(MenuItem item) {
	// Assumes the details fragment is the master and that cal and currentEvent are set. The title,
	// currentEvent and the shown event are all moved to the previous event, and the menu is
	// rebuilt.
	EventDetailsFragment fragment = (EventDetailsFragment)
			fragManager.findFragmentById(R.id.master_fragment_container);
	TLEvent previousEvent = cal.getPreviousEvent(currentEvent);
	if (previousEvent == null) {
		Toast.makeText(this, R.string.event_first, Toast.LENGTH_SHORT).show();
	} else {
		addTitle(STACK_EVENT_DETAILS, previousEvent.getComponentTypeName());
		setActionBarTitle(STACK_EVENT_DETAILS);
		currentEvent = previousEvent;
		fragment.showEvent(previousEvent);
		invalidateOptionsMenu();
	}
}

public void onClickDetailsForward(MenuItem item) {
	EventDetailsFragment fragment = (EventDetailsFragment)
			fragManager.findFragmentById(R.id.master_fragment_container);
	// Same as going back, but moves to the next event; the last event shows a toast instead.
	TLEvent nextEvent = cal.getNextEvent(currentEvent);
	if (nextEvent == null) {
		Toast.makeText(this, R.string.event_last, Toast.LENGTH_SHORT).show();
	} else {
		addTitle(STACK_EVENT_DETAILS, nextEvent.getComponentTypeName());
		setActionBarTitle(STACK_EVENT_DETAILS);
		currentEvent = nextEvent;
		fragment.showEvent(nextEvent);
		invalidateOptionsMenu();
	}
}

public void onClickDetailsDelete(MenuItem item) {
	if (User.getInstance().isDemoMode()) {
		Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
	} else {
		// The current event is deleted through onDelete with a confirmation dialog.
		Set<TLEvent> items = new HashSet<TLEvent>();
		items.add(currentEvent);
		onDelete(items, true);
	}
}

@SuppressLint("HandlerLeak")
private class DeleteHandler extends Handler {

	private final Set<TLEvent> events;

	public DeleteHandler(Set<TLEvent> events) {
		this.events = events;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {

		// delete
		case 0:
			// Reminders are removed for each non-null event, and null entries are only logged.
			for (TLEvent event : events) {
				if (event != null) {
					Reminder.delete(event.cid, event.ctp);
				} else {
					Log.w(TAG, "Tried to delete null event in set " + events);
				}
			}
			// After popping back to the list, the list's parse task gets the deleted events so it
			// can rebuild the itinerary without them.
			popBackToCurrentItinerary();
			ItineraryListFragment
					frag1 = (ItineraryListFragment)
					fragManager.findFragmentById(R.id.master_fragment_container);
			frag1.new ParseItineraryTask(events, true, true, true).execute();
			break;
		}
	}

}

public void onDelete(final Set<TLEvent> items, boolean showDialog) {

	// Demo mode blocks deletion; an empty set does nothing.
	if (User.getInstance().isDemoMode()) {
		Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
	} else {

		// delete booking event
		if (items.size() > 0) {

			if (showDialog) {
				AlertDialogFragment dlg = AlertDialogFragment.newInstance(new DeleteHandler(items), true);

				// The dialog warns that a booking will not be cancelled when any selected event
				// needs cancellation.
				if (containsEventsThatNeedCancellation(items)) {
					dlg.setMessage(R.string.delete_message_will_not_cancel);
				} else {
					dlg.setMessage(R.string.delete_message);
				}

				dlg.setTitle(R.string.attention);

				dlg.show(this.getSupportFragmentManager(), "delete");
			} else {
				// avoid dialog
				Message.obtain(new DeleteHandler(items), 0).sendToTarget();
			}

		}
	}
}

/**
 * Returns true as soon as one event is neither manually added nor a cancelled booking event; an
 * empty set returns false.
 */
private boolean containsEventsThatNeedCancellation(Set<TLEvent> items) {

	boolean fireCancelMail = false;
	for (TLEvent e : items) {
		if (!(e.isManuallyAdded(false) || e.isCancelledBookingEvent())) {
			fireCancelMail = true;
			break;
		}
	}

	return fireCancelMail;

}

public void onClickDetailsShare(MenuItem item) {

	List<TLEvent> list = new ArrayList<TLEvent>();
	list.add(currentEvent);
	shareEvents(list);
}

public void shareEvents(List<TLEvent> events) {

	try {
		View contentView = findViewById(R.id.master_fragment_container);
		// A screenshot of the master container becomes the shared JPEG stream, and each event's
		// description takes one line of the text.
		Uri uri = BitmapUtils.captureScreen(contentView);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("image/jpeg");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));

		StringBuffer sb = new StringBuffer();
		for (TLEvent e : events) {
			sb.append(e.getDescription()).append("\n");
		}
		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.cmd_action)));

	} catch (Exception e) {
		// Any failure while capturing or sharing shows a "not available" alert.
		ErrorUtils.showAlert(getSupportFragmentManager(), R.string.http_err_notavail);
	}
}

public void showImages(ArrayList<String> imagePathList, String tripId) {
	Fragment fragment = ImageGalleryFragment.newInstance(imagePathList, tripId);
	commitFragmentToMaster(0, fragment, R.string.menu_ticket, OptionsMenuState.SHOW_TICKET, STACK_GALLERY);
}

public void openFilteredTripList(String tripNoFilter, String agencyFilter,
		String title, boolean showNoEventTodayHint) {
	ItineraryListFragment fragment = ItineraryListFragment
			.newInstance(tripNoFilter, agencyFilter, showNoEventTodayHint);
	// The filtered trip list reuses the booking trip menu state and checks the messages item in
	// the navigation menu.
	commitFragmentToMaster(R.id.menu_message, fragment, title,
			OptionsMenuState.SHOW_BOOKING_TRIP, STACK_MESSAGE_TRIP);
}

public void editEvent(TLEvent event) {
	if (User.getInstance().isDemoMode()) {
		Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT)
				.show();
	} else {
		// Booking events and events that are not manually added show a warning, and editing then
		// goes on anyway.
		if (event.isBooking()) {
			ErrorUtils
					.showInfo(getSupportFragmentManager(),
							R.string.cmtp_booking_request_replace_warning1);
		} else if (!(event.isManuallyAdded(false) || event
				.isCancelledBookingEvent())) {
			ErrorUtils
					.showInfo(getSupportFragmentManager(),
							R.string.cmtp_booking_request_replace_warning2);
		}
		// The edit screen is chosen by component type; any type not listed and not rail opens the
		// directions search with the train flag set.
		if (event.ctp.equals("FLIGHT")) {
			openFlightSearch(null, event, false);
		} else if (event.ctp.equals("HOTEL")) {
			openHotelSearch(null, event);
		} else if (event.ctp.equals("CAR")) {
			openCarRentalSearch(null, event);
		} else if (event.ctp.equals("RESTAURANT")) {
			openRestaurantSearch(null, event);
		} else if (event.ctp.equals("EVENT")) {
			openNewGeneric(null, event);
		} else if (event.isRail()) {
			openRailSearchCmtp(null, event);
		} else { // ROUTE
			openDirectionsSearch(null, false, true, event);
		}
	}
}

@Override
public void replaceEvent(TLEvent oldEvent) {
	// A booking event triggers a reload of the current itinerary; any other event is deleted
	// without a dialog.
	if (oldEvent.isBooking()) {
		// update itinerary
		onItineraryRequestUpdate(true);

	} else {
		Set<TLEvent> items = new HashSet<TLEvent>();
		items.add(oldEvent);

		onDelete(items, false);
	}
}

/*
 * On low or moderate memory levels, clear memory itinerary cache.
 */
@Override
public void onTrimMemory(int level) {
	// Only the running-low and moderate levels clear the in-memory itinerary caches, and the
	// future caches are kept.
	switch (level) {
	case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
	case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
		Log.w(TAG, "onTrimMemory: clearing memory cache, except future itinerary.");
		TLItinerary.clearMemoryCache(false); // don't clear future caches
		break;
	}
	super.onTrimMemory(level);
}

public void hidePullToRefreshProgress() {

	// Ends the pull-to-refresh progress of the master fragment's layout, if the layout has one.
	Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
	if (fragment != null) {
		PullToRefreshLayout ptr = (PullToRefreshLayout) fragment.getView().findViewById(R.id.ptr_layout);
		if (ptr != null) {
			ptr.setRefreshComplete();
		}
	}

}

public static void destroyPullToRefresh(FragmentManager manager) {
	// Detaches the pull-to-refresh attacher of the master fragment; a missing fragment, view or
	// layout makes this do nothing.
	Fragment detailsFragment = manager.findFragmentById(R.id.master_fragment_container);
	if (detailsFragment != null && detailsFragment.getView() != null) {
		PullToRefreshLayout ptr = (PullToRefreshLayout) detailsFragment.getView().findViewById(R.id.ptr_layout);
		if (ptr != null) {
			ptr.setPullToRefreshAttacher(null);
		}
	}
}

/**
 * Values stored per stack name in optionsMenuMap. SHOW_BOOKING_DETAILS, SHOW_MYLOCATION,
 * SHOW_EXPENSES, SHOW_NOTHING and SHOW_ADD_EVENT have no case in onPrepareOptionsMenu, so they
 * show only the shared items.
 */
public enum OptionsMenuState {
	SHOW_ALL, SHOW_DETAILS, SHOW_BOOKING_DETAILS,
	SHOW_NAMED_TRIP, SHOW_BOOKING_TRIP, SHOW_FLIGHT_STATS,
	SHOW_RAIL_STATS, SHOW_CURRENCY, SHOW_MYLOCATION, SHOW_EXPENSES,
	SHOW_MESSAGES, SHOW_MAP, SHOW_REMINDER, SHOW_TICKET, SHOW_WEATHER,
	SHOW_NOTHING, SHOW_DATE_PICKER, SHOW_DIRECTIONS_RESULT, SHOW_ADD_EVENT,
	SHOW_ALL_NAMED_RANGES
}

/**
 * Implemented by master fragments that handle back themselves; returning true stops the activity
 * from popping or exiting.
 */
public interface OnBackPressedListener {
	public boolean onBackPressed();
}

@Override
public void toggle() {
	// Pull-to-refresh progress is ended before the sliding menu moves.
	hidePullToRefreshProgress();
	super.toggle();
}

@Override
public void showMenu() {
	hidePullToRefreshProgress();
	super.showMenu();
}

public void toggleDemoMode() {
	// After the mode changes, the future itinerary is reloaded with a progress bar.
	User.getInstance().toggleDemoMode();
	onFutureItineraryRequestUpdate(true, false);
}

public boolean checkStateLoss() {
	// True only while the activity is stopped and its state has been saved, when fragment pops
	// could lose state.
	return !isRunning && isInstanceSaved;
}

/**
 * Asks the server whether the calendar changed since its last update, and offers a reload when it
 * did.
 */
class CheckChangesTask extends ExceptionAsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground() throws Exception {
		Boolean changed;
		// Without a last update value (null or empty) or for a virtual user, the task cancels
		// itself and reports no change without contacting the server.
		if (MainActivity.this.cal == null || MainActivity.this.cal.lastUpdate == null
				|| "".equals(MainActivity.this.cal.lastUpdate))
		{
			Log.i(TAG, "did not ping server for changes: no calendar last update found");
			cancel(false);
			changed = false;
		} else if (User.getInstance().isVirtualUser()) {
			cancel(false);
			changed = false;
		} else {
			String response = HttpUtils.doHttpGet(URLUtils.getCheckChangesUrl(MainActivity.this.cal.lastUpdate));
			// The response counts as a change only when it contains "<yes/>"; a null response or
			// any other body means no change.
			if (response != null && response.contains("<yes/>")) {
				changed = true;
			} else {
				changed = false;
			}
		}
		
		return changed;
	}

	@Override
	protected void onPostExecute(Exception e, Boolean result) {
		// Results are dropped when the activity is finishing or stopped. Errors are only logged,
		// and a change opens the dialog.
		if (!MainActivity.this.isFinishing() && MainActivity.this.isRunning) {
			if (e != null) {
				Log.w(TAG, "", e);
			} else if (result) {
				showUpdateDialog();
			}
		}
	}

	void showUpdateDialog() {
		new AlertDialog.Builder(MainActivity.this)
				.setMessage(R.string.itin_changed)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// "Yes" reloads the future itinerary with a progress bar; "no"
								// just closes the dialog.
								onFutureItineraryRequestUpdate(true, false);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}
}
}
