/*
 * Shows a day-by-day itinerary list for a named range, a booking trip, or the future itinerary
 * (optionally narrowed to one trip's messages), chosen by the arguments that the newInstance
 * factories set. onViewCreated reads those arguments and may start a one-time ParseItineraryTask.
 * onStart installs pull-to-refresh and registers the current itinerary with the activity. onResume
 * rebuilds the adapter from the TLItinerary caches through loadData. ParseItineraryTask fetches in
 * the background, then reloads the list, notifies the host through Callback and may start
 * BackgroundPrecacheTask on wifi. A modal multi-choice listener drives edit, delete, share, export
 * and select-all on checked events, while static dialog helpers delete named or booking
 * itineraries; the casts require the host to be a Callback, a MainActivity and a FragmentCallback.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrotia.cmt.NotificationService;
import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLDay;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLMessageList;
import com.selretec.travelloadv3.model.TLTravelAgency;
import com.selretec.travelloadv3.model.TLTrip;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ItineraryListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnItemClickListener so that reloadItineraryList can register this fragment on the
 * list; taps then open event details.
 */
public class ItineraryListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = ItineraryListFragment.class.getSimpleName();

	/**
	 * Calendar chosen by loadData, or written by ParseItineraryTask from its background thread;
	 * its itinerary supplies the days handed to each new adapter.
	 */
	private TLCalendar cal;

	/**
	 * Read from ARG_BOOKING_TID in onViewCreated. When namedItinerary is null and this is
	 * non-null, loadData, onMasterFragmentStart, the parse task and the menus all work on that
	 * booking trip.
	 */
	private String bookingTripIid;

	private static final String ARG_NAMED_ITINERARY = "named_itinerary";

	private static final String ARG_BOOKING_TID = "booking_tid";
	private static final String ARG_FORCE_ITIN_UPDATE = "force_itin_update";
	/**
	 * Present only in instances made by the messages factory with a non-empty id. Its mere
	 * presence disables pull-to-refresh and makes loadData use a calendar filtered by that id.
	 */
	private static final String ARG_MESSAGE_TRIP_FILTER_ID = "messagetripId";
	private static final String ARG_AGENCY_ID = "agencyId";
	private static final String ARG_HIDE_EMPTY_TODAY_HINT = "hideEmptyHint";

	/**
	 * Captured in onCreateView from the view that ListFragment inflates, so it is the same list
	 * that getListView returns.
	 */
	private ListView listView;

	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object.
	 */
	private Callback mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = AdapterView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must implement.
	 */
	public interface Callback {
		/**
		 * Callback for when an add item has been selected.
		 * 
		 * @param id
		 * @param event
		 */
		void onAddEventItemSelected(int id, AddEventData event);

		/**
		 * Invoked after each parse task finishes and after a named-itinerary delete completes.
		 */
		void onItineryUpdated();

		/**
		 * Open dialog to select flight options
		 * 
		 * @param event
		 */
		void showAddFlightOptionsDialog(AddEventData event);
	}

	/**
	 * Stays null until the first onViewCreated that has a named or booking argument. Once set, it
	 * keeps the one-time parse from running again when the view is recreated on the same fragment
	 * instance.
	 */
	private Boolean forceUpdate;
	private TLTripNamedRange namedItinerary;
	private TLTravelAgency agency;

	/**
	 * List scroll state saved in onStop. It is reapplied in onResume, and after a parse task when
	 * restoreScrollPosition is true.
	 */
	private Parcelable state;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Kept as a field so that onStop can finish an action mode that is still open.
	 */
	private MultiChoiceModeListenerImplementation multiChoice;

	/**
	 * A dummy implementation of the {@link Callback} interface that does nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callback sDummyCallbacks = new Callback() {

		@Override
		public void onAddEventItemSelected(int id, AddEventData event) {
			// do nothing
		}

		@Override
		public void onItineryUpdated() {
			// do nothing
		}

		@Override
		public void showAddFlightOptionsDialog(AddEventData event) {
			// do nothing
		}
	};

	/**
	 * Get instance for Messages filtered by given TripID
	 * 
	 * @param messageFilterCid
	 * @param hideEmptyTodayHint
	 * @return
	 */
	@SuppressWarnings("unused")
	public static ItineraryListFragment newInstance(final String messageFilterCid, String agencyID, boolean hideEmptyTodayHint) {
		// Arguments are attached only for a non-empty id. With null or an empty id the fragment
		// has no arguments, so it shows the full future itinerary with the empty-day entry and
		// keeps pull-to-refresh on.
		ItineraryListFragment fragment = new ItineraryListFragment();

		// send arguments as parameter
		if (messageFilterCid != null && messageFilterCid.length() > 0) {
			Bundle args = new Bundle();
			// The agency id may be null; onViewCreated then falls back to the agency of the trip
			// given as the message filter.
			args.putString(ARG_AGENCY_ID, agencyID);
			args.putString(ARG_MESSAGE_TRIP_FILTER_ID, messageFilterCid);
			args.putBoolean(ARG_HIDE_EMPTY_TODAY_HINT, hideEmptyTodayHint);
			fragment.setArguments(args);
		}

		return fragment;
	}

	/**
	 * Get instance for Named itinerary
	 * 
	 * @param namedItinerary
	 * @param forceItineraryUpdate
	 *            force refresh of itinerary from server
	 * @return
	 */
	public static ItineraryListFragment newInstance(TLTripNamedRange namedItinerary, boolean forceItineraryUpdate) {
		ItineraryListFragment fragment = new ItineraryListFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_NAMED_ITINERARY, namedItinerary);
		args.putBoolean(ARG_HIDE_EMPTY_TODAY_HINT, false);
		args.putBoolean(ARG_FORCE_ITIN_UPDATE, forceItineraryUpdate);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Get instance for Booking (trip) itinerary
	 * 
	 * @param bookingTripIid
	 * @param forceItineraryUpdate
	 *            force refresh of itinerary from server
	 * @return
	 */
	public static ItineraryListFragment newInstance(String bookingTripIid, boolean forceItineraryUpdate) {
		ItineraryListFragment fragment = new ItineraryListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_BOOKING_TID, bookingTripIid);
		args.putBoolean(ARG_HIDE_EMPTY_TODAY_HINT, false);
		args.putBoolean(ARG_FORCE_ITIN_UPDATE, forceItineraryUpdate);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Dispatches on the itinerary's kind. An itinerary that is neither named nor booking gives a
	 * fragment carrying only the hint and force flags, which loadData then treats as the future
	 * itinerary.
	 */
	public static ItineraryListFragment newInstance(TLItinerary itinerary, boolean forceItineraryUpdate) {
		ItineraryListFragment fragment;

		if (itinerary.isNamedItinerary()) {
			fragment = ItineraryListFragment.newInstance(itinerary.refNamedRange, forceItineraryUpdate);
		} else if (itinerary.isBookingItinerary()) {
			fragment = ItineraryListFragment.newInstance(itinerary.refBookingTrip.tid, forceItineraryUpdate);
		} else {
			fragment = new ItineraryListFragment();
			Bundle args = new Bundle();
			args.putBoolean(ARG_HIDE_EMPTY_TODAY_HINT, false);
			args.putBoolean(ARG_FORCE_ITIN_UPDATE, forceItineraryUpdate);
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Tracking.track(Tracking.TRACK_KEYS.TRIPS);

		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setDivider(getResources().getDrawable(R.color.transparent));
		// Multiple modal choice lets a long press start the contextual action mode handled by
		// MultiChoiceModeListenerImplementation.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		multiChoice = new MultiChoiceModeListenerImplementation();
		listView.setMultiChoiceModeListener(multiChoice);

		// Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
		// this fragment.
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}

		// The agency is resolved in three steps, each tried only while agency is still null: from
		// the booking trip, then by the agency id argument, then from the trip whose id was passed
		// as the message filter.
		Bundle arguments = getArguments();
		if (arguments != null) {
			// get agency
			bookingTripIid = arguments.getString(ARG_BOOKING_TID);
			if (bookingTripIid != null) {
				TLTrip bookingTrip = TLItinerary.getFutureItinerary().getBookingTrip(bookingTripIid);
				if (bookingTrip != null) {
					agency = bookingTrip.getAgency();
				}
			}
			if (agency == null) {
				agency = TLItinerary.getFutureItinerary().getAgency(arguments.getString(ARG_AGENCY_ID));
			}
			if (agency == null) {
				// get agency via booking TID filter
				TLTrip bookingTrip = TLItinerary.getFutureItinerary().getBookingTrip(arguments.getString(ARG_MESSAGE_TRIP_FILTER_ID));
				if (bookingTrip != null) {
					agency = bookingTrip.getAgency();
				}
			}
			// Null for every factory except the named-itinerary one.
			namedItinerary = (TLTripNamedRange) arguments.getSerializable(ARG_NAMED_ITINERARY);
		}

		// parse named or booking itinerary once when opening fragment
		if ((namedItinerary != null || bookingTripIid != null) && arguments != null) {
			// The null check limits the forced or stale-only parse to the first view creation of
			// this instance.
			if (forceUpdate == null) {
				forceUpdate = arguments.getBoolean(ARG_FORCE_ITIN_UPDATE, false);

				// Without force this parses only when isUpdateNeeded reports a missing or stale
				// cache; true asks for the saved scroll position to be restored afterwards.
				parseItinerary(forceUpdate, true);
			}
		}
	}

	@Override
	public void onStart() {

		ViewGroup parent = (ViewGroup) getView();
		mPullToRefreshLayout = (PullToRefreshLayout) parent.findViewById(R.id.ptr_layout);
		// A layout found by id means this view already went through onStart once.
		boolean insertLayout = mPullToRefreshLayout == null;
		if (insertLayout) {
			mPullToRefreshLayout = new PullToRefreshLayout(parent.getContext());
			mPullToRefreshLayout.setId(R.id.ptr_layout);
		}

		if (getArguments() != null && getArguments().containsKey(ARG_MESSAGE_TRIP_FILTER_ID)) {
			// disable pull to refresh: itinerary is filtered anyway for the messages
			mPullToRefreshLayout.setEnabled(false);
		}

		// The pull-to-refresh layout is inserted once per view; later starts reuse it and only
		// set up a new attacher, which onStop detaches again.
		ActionBarPullToRefresh.from(getActivity()).insertLayoutInto(insertLayout ? parent : null)
				.theseChildrenArePullable(android.R.id.list, android.R.id.empty).listener(new OnRefreshListener() {

					@Override
					public void onRefreshStarted(View view) {
						// Switching the choice mode to none and back clears every checked row and
						// ends any modal selection before the list is rebuilt.
						getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
						getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
						// Pull-to-refresh always forces a server fetch and does not restore the
						// old scroll position.
						parseItinerary(true, false);
					}
				}).setup(mPullToRefreshLayout);

		// Runs on every start, so returning to this fragment re-registers its itinerary as the
		// current one with the activity.
		onMasterFragmentStart();

		super.onStart();
	}

	/**
	 * Sets the current itinerary and notifies the activity
	 */
	public void onMasterFragmentStart() {

		// set current itinerary
		if (namedItinerary != null) {
			// The menu id passed to the activity matches the mode: calendar_all for named,
			// booking_all for booking, calendar for the future itinerary.
			TLItinerary.setCurrentItineraryNamed(namedItinerary.tid);
			((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_calendar_all);

		} else if (bookingTripIid != null) {
			TLItinerary.setCurrentItineraryBooking(bookingTripIid);
			((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_booking_all);

		} else {
			TLItinerary.setCurrentItineraryFuture();

			((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_calendar);
		}

		((MainActivity) getActivity()).resetToMap();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The adapter is rebuilt from the caches on every resume, so data changed while the
		// fragment was away shows up. The saved scroll state is applied only after the new adapter
		// is set.
		reloadItineraryList();

		if (state != null) {
			getListView().onRestoreInstanceState(state);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A successful start is recorded only once the future itinerary is in the cache.
		if (TLItinerary.getFutureCache().isCached()) {
			User.setPreference("pref_did_start_succeed", true);
		}
	}

	@Override
	public void onStop() {
		mPullToRefreshLayout.setPullToRefreshAttacher(null);

		// close an open action mode
		if (multiChoice != null && multiChoice.mode != null) {
			multiChoice.mode.finish();
		}

		// Saved after the action mode is finished, so the stored state does not carry an open
		// selection.
		state = getListView().onSaveInstanceState();
		super.onStop();
	}

	/**
	 * Picks the calendar in the same order of precedence the fragment uses elsewhere (named,
	 * booking, message filter, future), reading cached data only. It then builds a fresh adapter
	 * from that itinerary's days.
	 */
	private ItineraryListAdapter loadData() {
		if (namedItinerary != null) {
			cal = TLItinerary.getNamedItinerary(namedItinerary.tid).cal;

		} else if (bookingTripIid != null) {
			cal = TLItinerary.getBookingItinerary(bookingTripIid).cal;

		} else if (getArguments() != null && getArguments().containsKey(ARG_MESSAGE_TRIP_FILTER_ID)) {
			cal = TLItinerary.getFutureItinerary().getCalendarFilteredByCid(getArguments().getString(ARG_MESSAGE_TRIP_FILTER_ID));
		} else {
			cal = TLItinerary.getFutureItinerary().cal;
		}

		List<TLDay> itineraryDays = cal.itinerary.getItineraryDays(true);
		if (!hideEmptyToday()) {
			// The empty-day entry is added only when the hide argument is absent or false, which
			// covers every factory except the messages one when it is called with true.
			TLCalendar.addEmptyDayEvent(getActivity(), itineraryDays, cal.itinerary.getStartDate());
		}

		// create adapter for listview
		return new ItineraryListAdapter(this, (MainActivity) getActivity(), itineraryDays);
	}

	/**
	 * Returns false when there are no arguments; only the messages factory can make it true.
	 */
	private boolean hideEmptyToday() {
		return getArguments() != null && getArguments().getBoolean(ARG_HIDE_EMPTY_TODAY_HINT);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callback)) {
			// Fails at attach time, so a host that does not implement Callback is caught before
			// any callback is made.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		// Replaces the no-op callbacks, so updates from a parse task reach the activity only while
		// the fragment is attached.
		mCallbacks = (Callback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Taps are handled by onItemClick, which reloadItineraryList registers directly on the
		// list.
		super.onListItemClick(listView, view, position, id);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An invalid position is not written, so on restore the containsKey check in onViewCreated
		// skips setActivatedPosition.
		if (mActivatedPosition != AdapterView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other value checks the new row.
	 * The position is stored in both cases.
	 */
	private void setActivatedPosition(int position) {
		if (position == AdapterView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	public void reloadItineraryList() {
		// Each reload builds a new adapter, so checked positions held by the old adapter are
		// dropped with it.
		ItineraryListAdapter adapter = loadData();
		setListAdapter(adapter);
		// Gives the adapter a reference to the list it is now attached to.
		adapter.setAbsListView(listView);

		((BaseAdapter) getListAdapter()).notifyDataSetChanged();

		// register onclicklistener
		listView.setOnItemClickListener(this);

		// Every reload fades the list in, including the reload after each parse task.
		Animation fade_in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		listView.startAnimation(fade_in);
	}

	/**
	 * Reload calendar from server 
	 * 
	 * @param force
	 * @param restoreScrollPosition
	 */
	public void parseItinerary(final boolean force, final boolean restoreScrollPosition) {
		// without force, parse only if an update is needed
		if (force || isUpdateNeeded(bookingTripIid, namedItinerary)) {

			// post in main thread to get dialog shown correctly
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// parse calendar, show feedback and async export
					new ParseItineraryTask(force, restoreScrollPosition).execute();
				}
			});
		}
	}

	/**
	 * Each clause tests one cache: the booking cache when a trip id is set, the named cache when a
	 * range is set, and the future cache only when both are null. An entry needs updating when it
	 * is missing or reports itself stale; for example, a cached but stale booking gives true.
	 */
	private static boolean isUpdateNeeded(final String bookingTripIid, final TLTripNamedRange namedRange) {
		return (bookingTripIid != null && (!TLItinerary.getBookingCache().isCached(bookingTripIid)
						|| TLItinerary.getBookingCache().isUpdateNeeded(bookingTripIid))) 
						|| (namedRange != null && (!TLItinerary.getNamedCache().isCached(namedRange.tid)
						|| TLItinerary.getNamedCache().isUpdateNeeded(namedRange.tid))) 
						|| (bookingTripIid == null
						&& namedRange == null && (!TLItinerary.getFutureCache().isCached() || TLItinerary.getFutureCache().isUpdateNeeded()));
	}

	/**
	 * Background refresh bound to this fragment through SimpleAsyncTask. doInBackground fetches
	 * through TLItinerary and stores the result in cal, and onPostExecute or onException then
	 * refreshes the UI. Only the four-argument constructor can supply selectedEvents.
	 */
	class ParseItineraryTask extends SimpleAsyncTask<Void, Void, TLCalendar> {

		private Set<TLEvent> selectedEvents;

		private boolean force;

		private boolean restoreScrollPosition;

		public ParseItineraryTask(boolean force, boolean restoreScrollPosition) {
			// Delegates with no selected events and with the progress dialog shown.
			this(null, true, force, restoreScrollPosition);

			this.restoreScrollPosition = restoreScrollPosition;
		}

		ParseItineraryTask(Set<TLEvent> selectedEvents, boolean showProgressDialog, boolean force, boolean restoreScrollPosition) {
			super(ItineraryListFragment.this, showProgressDialog);
			this.selectedEvents = selectedEvents;
			this.force = force;
			this.restoreScrollPosition = restoreScrollPosition;
		}

		@Override
		public TLCalendar doInBackground() throws Exception {

			// 1. update itinerary

			// 1.1 update selected events
			if (selectedEvents != null && !selectedEvents.isEmpty()) {
				// When events are given, the future itinerary is refreshed with them first,
				// whichever itinerary this fragment shows.
				TLItinerary.getFutureItinerary(true, false, selectedEvents);
			}

			// fetch from server if required
			if (namedItinerary != null) {
				String detailsForNamedItineraryUrl = URLUtils.getDetailsForNamedItinerary(namedItinerary);
				// The named and booking branches return the fetched calendar directly; only the
				// future branch exports to the device calendar and starts reminders.
				cal = TLItinerary.getNamedItinerary(namedItinerary.tid, detailsForNamedItineraryUrl, force, true).cal;
				return cal;

			} else if (bookingTripIid != null) {
				String detailsForBookingItineraryURL = URLUtils.getDetailsForBookingItinerary(bookingTripIid);
				cal = TLItinerary.getBookingItinerary(bookingTripIid, detailsForBookingItineraryURL, force, true).cal;

				return cal;

			} else {
				// 1.2. update itinerary as normal
				TLCalendar parseItinerary = parseItinerary();
				selectedEvents = null;
				return parseItinerary;
			}
		}

		/**
		 * An IOException here only shows a short toast on the UI thread, and the method still
		 * returns the cached future calendar, so an offline refresh falls back to cached data.
		 * TLErrorException and SAXException propagate to onException.
		 */
		private TLCalendar parseItinerary() throws TLErrorException, SAXException {
			try {
				cal = TLItinerary.getFutureItinerary(force, true, selectedEvents).cal;

				// 3. export calendar to device
				exportCalendar();

				// 4. setup reminder service
				initReminder();
			} catch (IOException e) {
				FragmentActivity activity = getActivity();
				// The task can outlive the fragment's attachment, so the toast is posted only
				// while an activity is still present.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// User Feedback
							Toast.makeText(getActivity(), R.string.http_err, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			// important: set calendar (from cache) in any case
			cal = TLItinerary.getFutureItinerary().cal;
			return cal;
		}

		@Override
		protected boolean onException(Exception exception) {

			// Ends the refresh indicator and rebuilds the list from the cache before the base
			// class handles the error.
			ptrComplete(false);
			return super.onException(exception);
		}

		private void initReminder() {
			try {
				Intent service = new Intent(TLApplication.getAppContext(), NotificationService.class);
				ComponentName startService = TLApplication.getAppContext().startService(service);

				// startService returns null when the service cannot be found, which is logged here
				// rather than thrown.
				if (startService == null) {
					Log.e(TAG, "Error while starting notification service");
				}
			} catch (Exception e) {
				Log.e(TAG, "Starting notification service", e);
			}
		}

		private void exportCalendar() {
			try {
				// only export if setting is true
				if (User.getInstance().isSyncCal()) {
					// Synchronization is posted to the UI thread, so it runs later while
					// doInBackground continues to initReminder.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TLEventManager.synchronize();
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "Synchroniszing itinerary into calendar", e);
			}
		}

		@Override
		public void onPostExecute(TLCalendar result, Fragment fragment, Activity activity) {

			// A null result is only logged; ptrComplete still reloads the list from the cache.
			if (result == null) {
				Log.w(TAG, "TLCalendar is null");
			}

			try {
				ptrComplete(result != null);

				// Notifies the host after every parse, whatever the result.
				mCallbacks.onItineryUpdated();

				onMasterFragmentStart();

				// update may change the view completely
				if (state != null && restoreScrollPosition) {
					// The reload inside ptrComplete replaces the adapter, so the saved scroll
					// state is applied only after it.
					getListView().onRestoreInstanceState(state);
				}

				// Precaching follows only a forced refresh of the future itinerary that produced a
				// calendar. It uses the thread pool, so it does not wait behind AsyncTasks on the
				// default serial executor.
				if (result != null && force && bookingTripIid == null && namedItinerary == null) {
					// start offline caching in the background
					new BackgroundPrecacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (Exception e) {
				// Failures while updating the UI, for example after the fragment's view is gone,
				// are logged and swallowed.
				Log.e(TAG, "", e);
			}
		}

		public void ptrComplete(boolean success) {
			// Call onRefreshComplete when the list has been refreshed.
			mPullToRefreshLayout.setRefreshComplete();

			// reload regardless of success or not, since otherwise
			// reloading fails
			reloadItineraryList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int holderPosition, long rowId) {

		// The adapter stores a ViewHolder in each row's tag; rows without one are ignored.
		ItineraryListAdapter.ViewHolder holder = (ItineraryListAdapter.ViewHolder) view.getTag();

		if (holder != null) {
			TLEvent event = holder.event;

			// Rows without an event and the no-content hint row are not clickable.
			if (event == null || event.isNoContentTodayHint()) {
				// do nothing
			} else {
				((MainActivity) getActivity()).openEventDetails(event, false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled ids return false, so the activity or other fragments can handle them.
		boolean success = true;

		switch (item.getItemId()) {
			case R.id.action_delete:
				if (namedItinerary != null) {
					// true pops the back stack once the delete finishes, leaving this now-deleted
					// itinerary.
					showDeleteNamedItineraryDialog(this, namedItinerary, true);
				} else if (bookingTripIid != null) {
					showDeleteBookingItineraryDialog(this, TLItinerary.getFutureItinerary().getBookingTrip(bookingTripIid), true);
				}
				break;
			case R.id.menu_agency:
				// The agency resolved in onViewCreated is used first; otherwise the booking trip's
				// agency is looked up again.
				if (agency != null) {
					((MainActivity) getActivity()).openAgencyFragment(agency);

				} else if (bookingTripIid != null) {
					// fallback to the agency of the booking
					TLTrip bookingTrip = TLItinerary.getFutureItinerary().getBookingTrip(bookingTripIid);
					if (bookingTrip != null) {
						((MainActivity) getActivity()).openAgencyFragment(bookingTrip.getAgency());
					}
				}
				break;
			case R.id.action_edit:
				((MainActivity) getActivity()).openAddNamedItineraryFragment(namedItinerary);
				break;
			default:
				success = false;
		}

		return success;
	}

	/**
	 * Builds AddEventData from the single checked event, or from null when zero or several are
	 * checked. Its flag is true only when id is R.id.addBefore. The method always returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item, int id) {
		boolean success = true;
		TLEvent selectedEvent = null;

		// Reads the adapter's own record of checked positions, which onItemCheckedStateChanged
		// keeps; the list's checked state is not used here.
		SparseBooleanArray checkedItemPositions = ((ItineraryListAdapter) getListAdapter()).getCurrentCheckedPosition();

		// if there is only one selected/checked item, show the add flight/hotel/car menu (enabled pre item is set by MultiChoiceModeListener)
		if (checkedItemPositions.size() == 1) {
			// get selected event
			selectedEvent = ((ItineraryListAdapter.EventItem) listView.getAdapter().getItem(checkedItemPositions.keyAt(0))).getEvent();
		}

		// let MainActivity handle add
		((MainActivity) getActivity()).onAddOptionsItemSelected(item, new AddEventData(selectedEvent, id == R.id.addBefore));

		// the selection list need to be clared once the add options was selected
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

		return success;
	}

	/**
	 * Wraps a single range in a list, with no follow-up action.
	 */
	public static void showDeleteNamedItineraryDialog(Fragment fragment, TLTripNamedRange namedRange, boolean popBackStack) {
		List<TLTripNamedRange> namedRanges = new ArrayList<TLTripNamedRange>(1);
		namedRanges.add(namedRange);

		showDeleteNamedItineraryDialog(fragment, namedRanges, popBackStack, null);
	}

	public static void showDeleteNamedItineraryDialog(final Fragment fragment, final List<TLTripNamedRange> namedRanges, final boolean popBackStack,
			final Runnable onPostExecute) {
		// Demo mode only shows a toast; no dialog and no request.
		if (User.getInstance().isDemoMode() == true) {
			Toast.makeText(fragment.getActivity(), R.string.demo_message, Toast.LENGTH_SHORT).show();

		} else {
			// The checkbox state is read only when Yes is pressed and goes into the delete URL.
			final CheckBox deleteEventsCheckBox = new CheckBox(fragment.getActivity());
			deleteEventsCheckBox.setText(R.string.itin_named_delete_warning_checkbox);
			deleteEventsCheckBox.setPadding(Utils.toPx(10), 0, Utils.toPx(10), Utils.toPx(8));

			AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.attention)
					.setMessage(R.string.itin_named_delete_warning).setView(deleteEventsCheckBox)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// delete itinerary
							new HttpUtils.XmlHttpAccessTask(fragment, true, URLUtils.getDeleteNamedItineraryUrl(namedRanges, deleteEventsCheckBox.isChecked())) {

								@Override
								public String doInBackground() throws java.io.IOException ,TLErrorException ,org.xml.sax.SAXException {
									// Runs in the background: it performs the delete request, then
									// re-fetches the future itinerary so the cache reflects the
									// removal before onPostExecute runs.
									String result = super.doInBackground();

									// update itinerary
									TLItinerary.getFutureItinerary(true, false, null);

									return result;
								};

								@Override
								protected void onPostExecute(String result, Fragment fragment, Activity activity) {
									// Clears the named-itinerary list cache and then tells the
									// host through Callback, which this cast requires the activity
									// to implement.
									AllItinerariesListFragment.getNamedItineraryListCache().cleanup();
									((Callback) activity).onItineryUpdated();

									if (popBackStack) {
										// go back to itinerary list
										fragment.getFragmentManager().popBackStack();
									}
									if (onPostExecute != null) {
										onPostExecute.run();
									}

								};

							}.execute();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// show the warning
			alert.create().show();
		}
	}

	/**
	 * Wraps a single booking in a list, with no follow-up action.
	 */
	public static void showDeleteBookingItineraryDialog(final Fragment fragment, final TLTrip booking, final boolean goBackToIndex) {
		List<TLTrip> bookings = new ArrayList<TLTrip>(1);
		bookings.add(booking);

		showDeleteBookingItineraryDialog(fragment, bookings, goBackToIndex, null);
	}

	public static void showDeleteBookingItineraryDialog(final Fragment fragment, final List<TLTrip> bookings, final boolean goBackToIndex,
			final Runnable onPostExecute) {
		if (User.getInstance().isDemoMode() == true) {
			Toast.makeText(fragment.getActivity(), R.string.demo_message, Toast.LENGTH_SHORT).show();

		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());

			alert.setTitle(R.string.attention);
			// The wording depends on whether every booking is already cancelled; a single active
			// booking switches to delete_booking_will_not_cancel.
			if (allCancelled(bookings)) {
				alert.setMessage(R.string.delete_booking);
			} else {
				alert.setMessage(R.string.delete_booking_will_not_cancel);
			}

			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// delete itinerary in background
					new SimpleAsyncTask<Void, Void, TLItinerary>(fragment, true) {

						// Deletion goes through getFutureItinerary with the delete URL, which
						// returns the resulting itinerary. Unlike the named delete, no Callback is
						// notified afterwards.
						@Override
						protected TLItinerary doInBackground() throws Exception {
							// also
							// update the local cache
							return TLItinerary.getFutureItinerary(URLUtils.getDeleteBookingItineraryURL(bookings, null), true, false, null);
						}

						@Override
						protected void onPostExecute(TLItinerary result, Fragment fragment, Activity activity) {
							if (goBackToIndex) {
								// go back to index
								fragment.getFragmentManager().popBackStack();
							}
							if (onPostExecute != null) {
								onPostExecute.run();
							}

						}

					}.execute();

				}
			});

			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			// show the warning
			alert.create().show();
		}
	}

	/**
	 * Returns true for an empty list, since no booking fails the check.
	 */
	private static boolean allCancelled(List<TLTrip> bookings) {
		for (TLTrip b : bookings) {
			if (!b.isCancelled()) {
				return false;
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only turns items visible and never hides them, so visibility otherwise comes from the
		// menu as inflated.
		super.onPrepareOptionsMenu(menu);

		// show delete only for named or booking itineraries, agency only if known
		if (bookingTripIid != null || namedItinerary != null) {
			MenuItem menuItem = menu.findItem(R.id.action_delete);
			if (menuItem != null) {
				menuItem.setVisible(true);
			}
		}

		if (agency != null) {
			MenuItem menuItem = menu.findItem(R.id.menu_agency);
			if (menuItem != null) {
				menuItem.setVisible(true);
			}
		}
	}

	/**
	 * Exports each event on its own and counts how many TLEventManager reports as added. A failing
	 * event is printed and skipped, so the count can be lower than the number of events.
	 */
	class ExportToCalendarTask extends AsyncTask<Void, Void, Integer> {

		private Collection<TLEvent> events;

		public ExportToCalendarTask(Collection<TLEvent> events) {
			this.events = events;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int count = 0;
			for (TLEvent event : events) {
				try {
					if (TLEventManager.addSingleEvent(event)) {
						count++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The task can finish after the fragment is detached; the toast is shown only while it
			// is still added.
			if (isAdded()) {
				// The count fills the cal_exported format, for example 3 of 4 events added gives
				// the string with 3.
				String msg = String.format(getActivity().getString(R.string.cal_exported), result);
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Static, and uses the application context, so it holds no reference to the fragment while it
	 * runs.
	 */
	public static class BackgroundPrecacheTask extends ExceptionAsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			ConnectivityManager connManager = (ConnectivityManager) TLApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// run background tasks via wifi only, so no mobile data will be used
			if (!mWifi.isConnected()) {
				// Cancelling before the work starts means doInBackground's isCancelled check skips
				// sync when wifi is not connected.
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground() throws Exception {
			if (!isCancelled()) {
				sync();
			}

			return null;
		}

		/**
		 * Refreshes messages, then caches itineraries for upcoming named ranges and bookings, then
		 * online tickets and the assistants cache, in that order. Any exception stops the
		 * remaining steps.
		 */
		public static void sync() throws Exception, TLErrorException, IOException {

			// msg
			TLMessageList.getMessages(true);

			// Only ranges and bookings whose end date is after this moment are fetched.
			Date upcomingDate = new Date();

			// named itinerary
			for (TLTripNamedRange namedRange : TLItinerary.getFutureItinerary().tns) {
				// A range is fetched only if it ends after now and is not yet cached; for example,
				// one that ended yesterday, or one already in the named cache, is skipped.
				if (namedRange.getEndDate().after(upcomingDate) && !TLItinerary.getNamedCache().isCached(namedRange.tid)) {
					TLItinerary.getNamedItinerary(namedRange.tid, URLUtils.getDetailsForNamedItinerary(namedRange), false, false);
					// Pauses 100 ms between itinerary requests so they are spaced out rather than
					// sent back to back.
					Thread.sleep(100);
				}
			}

			// bookings itinerary
			for (TLTrip booking : TLItinerary.getFutureItinerary().tds) {
				// Same rule as for named ranges: future end date and not yet in the booking cache.
				if (booking.getEndDate().after(upcomingDate) && !TLItinerary.getBookingCache().isCached(booking.tid)) {
					// only cache trips in the future
					TLItinerary.getBookingItinerary(booking.tid, URLUtils.getDetailsForBookingItinerary(booking.tid), false, false);
					Thread.sleep(100);
				}
			}

			// online tickets
			EventDetailsFragment.OnlineTicketTask.sync();

			// assistants cache
			InviteAssistantFragment.getCache().load(URLUtils.getAssistantsUrl(), false).close();
		}

		/**
		 * Results and exceptions are ignored; the precache has no UI feedback.
		 */
		@Override
		protected void onPostExecute(Exception exception, Void result) {
		}
	}

	/**
	 * Mirrors the list's check events into the adapter's own selection record. Action handlers
	 * read that record, so it holds only positions of EventItem rows.
	 */
	protected class MultiChoiceModeListenerImplementation implements AbsListView.MultiChoiceModeListener {

		/**
		 * Set in onCreateActionMode; every other callback assumes the mode was created first.
		 */
		private ItineraryListAdapter adapt;

		private ActionMode mode;
		/**
		 * Stored so that onItemCheckedStateChanged can call onPrepareActionMode with the mode's
		 * menu.
		 */
		private Menu menu;

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// used when selection changes
			this.mode = mode;
			// Exactly one checked event enables edit and the adapter's add button; zero or two or
			// more disable edit and gray out its icon.
			SparseBooleanArray selectedItems = adapt.getCurrentCheckedPosition();
			MenuItem menuEdit = menu.findItem(R.id.menu_edit);
			if (selectedItems.size() == 1) {
				adapt.setShowAddbutton(true);
				adapt.notifyDataSetChanged();
				menuEdit.setEnabled(true);
				menuEdit.setIcon(R.drawable.menu_edit);
			} else {
				adapt.setShowAddbutton(false);
				adapt.notifyDataSetChanged();
				menuEdit.setEnabled(false);
				menuEdit.setIcon(Utils.convertDrawableToGrayScale(getResources().getDrawable(R.drawable.menu_edit)));
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs whenever the mode ends, including through finish in onStop and in the action
			// handlers, so the adapter's record is emptied each time.
			adapt.clearSelection();

			adapt.setShowAddbutton(false);
			adapt.notifyDataSetChanged();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// used each time user long click on an itineray item
			this.mode = mode;
			adapt = (ItineraryListAdapter) getListAdapter();

			MenuInflater inflater = mode.getMenuInflater();
			// The contextual menu is inflated once per mode; onPrepareActionMode only toggles its
			// edit item afterwards.
			inflater.inflate(R.menu.menu_itinerary_contextual, menu);

			this.menu = menu;
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Safe to cast each position to EventItem because only EventItem positions are ever
			// added to the adapter's record.
			SparseBooleanArray checkedItems = adapt.getCurrentCheckedPosition();
			List<TLEvent> selectedEvents = new LinkedList<TLEvent>();
			for (int i = 0; i < checkedItems.size(); i++) {
				TLEvent event = ((ItineraryListAdapter.EventItem) adapt.getItem(checkedItems.keyAt(i))).getEvent();
				selectedEvents.add(event);
			}

			boolean success = false;
			switch (item.getItemId()) {
			case R.id.menu_edit:
				// edit selected event
				if (!selectedEvents.isEmpty()) {
					((MainActivity) getActivity()).editEvent(selectedEvents.get(0));
				}

				// close action
				mode.finish();
				success = true;
				break;

			case R.id.action_delete:
				// delete selected events
				((MainActivity) getActivity()).onDelete(new HashSet<TLEvent>(selectedEvents), true);

				// close action
				mode.finish();
				success = true;
				break;

			case R.id.action_share:
				((MainActivity) getActivity()).shareEvents(selectedEvents);
				mode.finish();
				success = true;
				break;

			case R.id.action_calendar:
				// The export runs asynchronously and its toast appears after the mode has already
				// closed.
				new ExportToCalendarTask(selectedEvents).execute();

				// close action
				mode.finish();
				success = true;

				break;

			case R.id.action_select_all:
				// Every setItemChecked call triggers onItemCheckedStateChanged, which updates the
				// adapter record and the title. Hint rows are left unchecked, and the mode stays
				// open because success stays false.
				for (int i = 0; i < adapt.getCount(); i++) {
					if (adapt.getItem(i) instanceof ItineraryListAdapter.EventItem) {
						ItineraryListAdapter.EventItem eventItem = (ItineraryListAdapter.EventItem) adapt.getItem(i);
						if (!eventItem.getEvent().isNoContentTodayHint()) {
							getListView().setItemChecked(i, true);
						}
					}
				}
				break;
			}
			return success;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

			// Rows that are not events are neither recorded nor counted toward the title; the list
			// still marks them checked.
			if (adapt.getItem(position) instanceof ItineraryListAdapter.EventItem) {

				updateTitle(mode);

				ItineraryListAdapter adapter = (ItineraryListAdapter) getListAdapter();
				if (checked) {
					adapter.setNewSelection(position, checked);
				} else {
					adapter.removeSelection(position);
				}
			}
			// Re-runs the preparation after every change so the edit item and add button follow
			// the current count.
			onPrepareActionMode(mode, menu);
		}

		/**
		 * Update title bar with number of selected events
		 * 
		 * @param mode
		 */
		public void updateTitle(ActionMode mode) {
			// Uses the list's checked count; for example, three checked rows give the title "3 "
			// followed by the event_number_of text.
			int count = getListView().getCheckedItemCount();
			if (count == 0) {
				mode.setTitle("");
			} else {
				mode.setTitle(count + " " + getString(R.string.event_number_of));
			}
		}
	}
}
