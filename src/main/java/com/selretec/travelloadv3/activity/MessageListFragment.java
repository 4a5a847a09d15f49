/*
 * Shows a list with two sections: upcoming reminders that have fired, then travel messages.
 * Messages come either from agency messages passed in the arguments or from the stored message
 * list, which a background task refreshes. onStart wires up pull-to-refresh and calls refresh(),
 * and each load goes through loadData, which builds the rows with filterReminder and getItems and
 * installs a new MessageListAdapter. MessageTask records the dat values of stored messages before
 * it fetches, so fetched messages with unseen dat values are flagged new. Tapping a row routes to
 * event details, a booking, a filtered trip list, an agency page or push settings.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.model.TAMessage;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLMessage;
import com.selretec.travelloadv3.model.TLMessageList;
import com.selretec.travelloadv3.model.TLTravelAgency;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;
import com.selretec.travelloadv3.views.animation.ExpandableListItemAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MessageListFragment extends ListFragment {

	private static final String TAG = "travelloadV3.MessageListFragment";

	public static MessageListFragment newInstance() {
		MessageListFragment fragment = new MessageListFragment();
		return fragment;
	}

	/**
	 * The messages are stored as a Serializable argument and read back in onCreateView; when they
	 * are present, refresh() shows them directly and starts no MessageTask.
	 */
	public static MessageListFragment newInstance(ArrayList<TAMessage> agencyMessages) {
		MessageListFragment fragment = new MessageListFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_AGENCY_MESSAGES, agencyMessages);
		fragment.setArguments(args);
		return fragment;
	}

	private static final String ARG_AGENCY_MESSAGES = "arg_agency_messages";

	private ArrayList<TAMessage> agencyMessages;

	public MessageListFragment() {}

	/**
	 * Holds the dat values of the messages stored at the start of each MessageTask run, and it
	 * only grows; because it starts empty, the first loadData call in refresh() flags every stored
	 * message as new until a task has filled the set.
	 */
	private Set<String> oldMessageDats = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Becomes true after a successful fetch, so later MessageTask runs show stored messages
	 * instead of fetching; onCreate and a pull gesture reset it to force a fetch.
	 */
	private boolean alreadyLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		alreadyLoaded = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((ListView) view.findViewById(android.R.id.list)).setDivider(getResources().getDrawable(R.color.transparent));
		if (getArguments() != null) {
			// The arguments are read here so that agencyMessages is set before onStart calls
			// refresh(), which branches on it.
			agencyMessages = (ArrayList<TAMessage>) getArguments().getSerializable(ARG_AGENCY_MESSAGES);
		}
		return view;
	}

	private ListAdapter loadData(List<TLMessage> data) {
		// Every call builds a fresh adapter, rereading all reminders, so reminder and message rows
		// are rebuilt together on each load.
		MessageListAdapter messageListAdapter = new MessageListAdapter(getActivity(), getItems(filterReminder(Reminder.getAllReminders()), data, oldMessageDats));
		messageListAdapter.setAbsListView(getListView());
		setListAdapter(messageListAdapter);
		return messageListAdapter;
	}

	/**
	 * Keeps only fired reminders whose event departs after now and sorts them by departure;
	 * reminders with a null event are also deleted from storage as a side effect, and an empty
	 * result gets the getNoReminder placeholder so the reminder section always has a row.
	 */
	private List<Reminder> filterReminder(ArrayList<Reminder> allReminders) {
		List<Reminder> list = new ArrayList<Reminder>();
		for (Reminder r : allReminders) {
			if(r.getEvent() == null) {
				Reminder.delete(r);
				continue;
			}
			if (r.isFired() && r.getEvent().getDepartureDate().after(new Date())) {
				Reminder hide = null;
				// Looks for an earlier-listed reminder with the same cid and an older timestamp;
				// for example, with A (cid x, ts 10) listed, r (cid x, ts 20) replaces A, while r
				// with ts 5 is added beside A; if nothing matches, remove(null) changes nothing.
				for (Reminder rl : list) {
					if (rl.getCid().equals(r.getCid()) && rl.getTimeStamp().getTime() < r.getTimeStamp().getTime()) {
						hide = rl;
					}
				}
				list.remove(hide);
				int i;
				// Insertion sort step: the index of the first entry departing later than r; with
				// departures 9 and 12 listed and r at 10, i becomes 1, giving 9, 10, 12, and equal
				// departures keep arrival order.
				for (i = 0; i < list.size(); i++) {
					if (list.get(i).getEvent().getDepartureDate().getTime() > r.getEvent().getDepartureDate().getTime()) {
						break;
					};
				}
				list.add(i, r);
			}
		}
		if (list.size() == 0) {
			list.add(Reminder.getNoReminder());
		}
		return list;
	}

	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Relies on mPullToRefreshLayout, which onStart creates, so it must not run before onStart; in
	 * stored mode the list shows cached messages at once and MessageTask.onPreExecute then decides
	 * whether to fetch.
	 */
	public void refresh() {
		if(agencyMessages != null) {
			ArrayList<TLMessage> messages = new ArrayList<TLMessage>();
			for(TAMessage msg : agencyMessages) {
				messages.add(TLMessage.valueOf(msg));
			}
			loadData(messages);
			mPullToRefreshLayout.setRefreshComplete();
		} else {
			loadData(TLMessageList.getMessages());
			// Only the latest task is kept in messageTask, and onPause cancels that one.
			messageTask = new MessageTask();
			messageTask.execute();
		}
	}

	@Override
	public void onStart() {
		((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_message);
		ViewGroup viewGroup = (ViewGroup) getView();

		// The layout is inserted around the list and empty views once per view, later starts
		// reuse it; refresh() runs only after setup, so the layout exists when refresh() uses it.
		mPullToRefreshLayout = (PullToRefreshLayout) viewGroup.findViewById(R.id.ptr_layout);
		boolean insertLayout = mPullToRefreshLayout == null;
		if (insertLayout) {
			mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
			mPullToRefreshLayout.setId(R.id.ptr_layout);
		}

		ActionBarPullToRefresh.from(getActivity()).insertLayoutInto(insertLayout ? viewGroup : null)
				.theseChildrenArePullable(android.R.id.list, android.R.id.empty).listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						// Clearing the flag makes the pull always perform a real fetch rather than
						// reuse stored messages.
						alreadyLoaded = false;
						refresh();
					}
				}).setup(mPullToRefreshLayout);
		refresh();
		super.onStart();
	}

	private MessageTask messageTask;

	@Override
	public void onPause() {
		if (messageTask != null) {
			messageTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (messageTask != null && messageTask.isCancelled() && mPullToRefreshLayout.isRefreshing()) {
			refresh();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the setup in onStart, which sets up a new attacher on the next start.
		mPullToRefreshLayout.setPullToRefreshAttacher(null);
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		MessageListAdapter adapter = (MessageListAdapter) getListAdapter();
		// For message rows the first match wins: an event by compId, then a booking trip by tid,
		// then calendar entries filtered by tid, then an agency by id, otherwise an info dialog.
		if (adapter.getItemViewType(position) == Item.ItemType.MESSAGE.ordinal()) {
			MessageItem item = (MessageItem) adapter.getItem(position);
			String compId = item.message.getCompId();

			if (compId != null) {
				openDetails(compId);
			} else if (TLItinerary.getFutureItinerary().getBookingTrip(item.message.tid) != null) {
				((MainActivity) getActivity()).onBookingRequestUpdate(TLItinerary.getFutureItinerary().getBookingTrip(item.message.tid), false, 0);
			} else if (!TLItinerary.getFutureItinerary().getCalendarFilteredByCid(item.message.tid).isEmpty()) {
				((MainActivity) getActivity()).openFilteredTripList(item.message.tid, item.message.getAgencyId(), item.message.sub, true);
			} else if (!item.message.getAgencyId().isEmpty()) {
				TLTravelAgency agency = TLItinerary.getFutureItinerary().getAgency(item.message.getAgencyId());
				((MainActivity) getActivity()).openAgencyFragment(agency);
			} else {
				ErrorUtils.showInfo(getFragmentManager(), R.string.message_no_data);
			}
		} else if (adapter.getItemViewType(position) == Item.ItemType.REMINDER.ordinal()) {
			ReminderItem item = (ReminderItem) adapter.getItem(position);
			String cid = item.reminder.getCid();
			// The reminder placeholder row carries an empty cid, which opens push preferences;
			// real reminders open their event, or show an info dialog when openDetails finds no
			// event.
			if ("".equals(cid)) {
				((MainActivity) getActivity()).showPushPreferences();
			} else {
				if (!openDetails(cid)) {
					ErrorUtils.showInfo(getFragmentManager(), R.string.message_no_data);
				}
			}
		}
	}

	/**
	 * Looks up the id in the future itinerary's calendar and returns false when there is no event,
	 * so callers can fall back to another action.
	 */
	private boolean openDetails(String compId) {
		boolean returnValue = false;
		TLCalendar calendar = TLItinerary.getFutureItinerary().cal;
		TLEvent event = calendar.getEvent(compId);

		if (event != null) {
			((MainActivity) getActivity()).openEventDetails(event, false);
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_reload:
			refresh();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private List<Item> getItems(List<Reminder> list, List<TLMessage> messages, Set<String> oldMessageDats) {
		List<Item> items = new ArrayList<Item>();
		items.add(new SectionItem(getActivity().getString(R.string.msg_reminder), null));
		for (Reminder r : list) {
			items.add(new ReminderItem(r));
		}
		items.add(new SectionItem(getActivity().getString(R.string.msg_messages), null));
		for (TLMessage message : messages) {
			// A message is flagged new when its dat was not among the stored messages recorded by
			// MessageTask.
			items.add(new MessageItem(message, !oldMessageDats.contains(message.dat)));
		}
		return items;
	}

	private int getTypeImage(String type) {
		// Integer.valueOf throws NumberFormatException for a non-numeric or null type; numeric
		// codes without a case keep the no_content_big image.
		int id = Integer.valueOf(type);
		int resId = R.drawable.no_content_big;
		switch (id) {
			case 1:
				resId = R.drawable.message_big;
				break;
			case 2:
				resId = R.drawable.flight_big;
				break;
			case 3:
				resId = R.drawable.agency_big;
				break;
			default:
				break;
		}
		return resId;
	}

	/**
	 * Marks rows that can expand; the adapter uses it for expand checks and to decide whether to
	 * show dividers between consecutive rows.
	 */
	private interface MessageListItem extends Item {

		public boolean isExpandable();

	}

	/**
	 * Cached on each recycled row view through setTag; ReminderItem fills only logo, title, text,
	 * message and time.
	 */
	private class ViewHolder {
		ImageView logo;
		TextView title;
		TextView text;
		TextView message;
		TextView more;
		TextView time;
		ImageView status;
		ViewGroup back;

	}

	private class MessageItem implements MessageListItem {

		TLMessage message;
		private boolean isNew;

		public MessageItem(TLMessage message, boolean isNew) {
			this.message = message;
			this.isNew = isNew;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_list, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.message_logo);
				holder.title = (TextView) convertView.findViewById(R.id.message_title);
				holder.text = (TextView) convertView.findViewById(R.id.message_text);
				holder.message = (TextView) convertView.findViewById(R.id.message_message);
				holder.more = (TextView) convertView.findViewById(R.id.more);
				holder.time = (TextView) convertView.findViewById(R.id.message_time);
				holder.status = (ImageView) convertView.findViewById(R.id.status_new);
				holder.back = (ViewGroup) convertView.findViewById(R.id.back);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Today's messages get a different row background.
			if(message.isToday()) {
				holder.back.setBackgroundResource(R.drawable.list_item_selector_main_alpha);
			} else {
				holder.back.setBackgroundResource(R.drawable.list_item_selector);
			}
			
			TLTravelAgency agency = TLItinerary.getFutureItinerary().getAgency(message.getAgencyId());

			// Title falls back from the sender (frm) to the agency name to the app name; frm must
			// be non-null.
			if (!message.frm.isEmpty()) {
				holder.title.setText(message.frm);
			} else if (agency != null) {
				holder.title.setText(agency.nam);
			} else {
				holder.title.setText(getActivity().getString(com.caldroid.R.string.app_name));
			}
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(message.sub);
			// Long messages show two ellipsized lines plus the "more" label, and their full text
			// appears in the adapter's content view; short ones show in full, with each literal
			// backslash-n sequence turned into a line break.
			if (isExpandable()) {
				holder.message.setText(message.msg);
				holder.message.setLines(2);
				holder.message.setEllipsize(TextUtils.TruncateAt.END);
				holder.message.setTextColor(Utils.getColor(R.color.main_greyout_font));
				holder.more.setVisibility(View.VISIBLE);
			} else {
				holder.message.setText(message.msg.replaceAll("\\\\n", "\n"));
				holder.message.setMaxLines(Integer.MAX_VALUE);
				holder.message.setEllipsize(null);
				holder.message.setTextColor(Utils.getColor(R.color.black));
				holder.more.setVisibility(View.GONE);
			}

			holder.logo.setImageResource(getTypeImage(message.typ));
			
			holder.status.setVisibility(isNew ? View.VISIBLE : View.GONE);

			// A dat of length 0 or 1 hides the time; otherwise today's messages show a short clock
			// time and older ones a day count, with the singular label for counts of 1 or less.
			if (message.dat.length() > 1) {
				holder.time.setVisibility(View.VISIBLE);
				Date date = DateUtils.getDateWithSystemTimeZone(message.dat);
				if (android.text.format.DateUtils.isToday(date.getTime())) {
					holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
				} else {
					long days = DateUtils.daysBetweenDays(date, new Date());
					holder.time.setText(days + (days > 1 ? " " + getActivity().getString(R.string.days) : " " + getActivity().getString(R.string.day)));
				}
			} else {
				holder.time.setVisibility(View.GONE);
			}

			// Runs after the expandable branch so the red warning color overrides the color set
			// there.
			if(message.hasWarning()) {
				holder.message.setTextColor(getActivity().getResources().getColor(R.color.red));
			}
			return convertView;
		}

		@Override
		public boolean isExpandable() {
			// Messages longer than 300 characters are shown collapsed and can expand.
			return message.msg.length() > 300;
		}

		@Override
		public int getViewType() {
			return ItemType.MESSAGE.ordinal();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

	}

	private class MessageListAdapter extends ExpandableListItemAdapter<Item> {

		private final LayoutInflater inflater;
		private final Context ctx;

		public MessageListAdapter(Context context, List<Item> list) {
			super(context, R.layout.item_message_list_expandable, R.id.head, R.id.content, list);
			inflater = LayoutInflater.from(context);
			ctx = context;
		}

		@Override
		public View getTitleView(int position, View convertView, ViewGroup parent) {
			Item item = getItem(position);
			View view = item.getView(inflater, convertView, parent);
			// The divider in the row's parent container is made visible only when this row and the
			// next are both MessageListItems, so section headers get no divider.
			((View) parent.getParent()).findViewById(R.id.divider).setVisibility(View.GONE);
			if(position + 1 < getCount()) {
				Item it = getItem(position + 1);
				if(item instanceof MessageListItem && it instanceof MessageListItem) {
					((View) parent.getParent()).findViewById(R.id.divider).setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

		@Override
		public View getContentView(int position, View convertView, ViewGroup parent) {
			// The content view is a plain TextView created in code; only MessageItem rows fill it
			// with the full message text.
			if (convertView == null) {
				convertView = new TextView(ctx);
			}

			Item item = getItem(position);
			if (item instanceof MessageItem) {
				MessageItem messageItem = (MessageItem) item;
				TextView textView = (TextView) convertView;
				// setPadding takes pixel values.
				textView.setPadding(20, 16, 16, 16);
				textView.setBackgroundResource(R.color.main_alpha);
				textView.setText(messageItem.message.msg);
			}
			return (convertView);
		}

		@Override
		public boolean isExpandingEnabled(int position) {
			// Section headers and other items that are not MessageListItems never expand;
			// reminders always return false.
			boolean isExpandable = false;
			if (getItem(position) instanceof MessageListItem) {

				MessageListItem item = (MessageListItem) getItem(position);
				isExpandable = item.isExpandable();
			}
			return isExpandable;
		}

		@Override
		public boolean onAnimationStart(int position, Long id, ViewGroup root, ViewGroup titleParent, ViewGroup contentParent, ViewGroup contentContainer) {
			boolean isAnimation = false;
			// When isExpanded reports true for the row, the tap is passed to onListItemClick and
			// no animation is requested; otherwise only message rows animate.
			if (isExpanded(position)) {
				onListItemClick(getListView(), root, position, id);
			} else {
				isAnimation = getItem(position) instanceof MessageItem;
			}
			return isAnimation;
		}

		@Override
		public int getViewTypeCount() {
			// One view type per ItemType keeps recycled views matched to their item kind;
			// onListItemClick compares against these ordinals.
			return Item.ItemType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getViewType();
		}
	}

	private class ReminderItem implements MessageListItem {

		private final Reminder reminder;

		public ReminderItem(Reminder reminder) {
			this.reminder = reminder;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_list, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.message_logo);
				holder.title = (TextView) convertView.findViewById(R.id.message_title);
				holder.text = (TextView) convertView.findViewById(R.id.message_text);
				holder.message = (TextView) convertView.findViewById(R.id.message_message);
				holder.time = (TextView) convertView.findViewById(R.id.message_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A null or empty title or text hides that field instead of showing a blank line.
			showOrHide(holder.title, reminder.getTitle());
			showOrHide(holder.text, reminder.getText());
			holder.message.setVisibility(View.GONE);

			// The default logo is replaced by matching getCtp case-insensitively, so getCtp must
			// be non-null.
			holder.logo.setImageResource(R.drawable.no_content_big);
			if (reminder.getCtp().equalsIgnoreCase("FLIGHT")) {
				holder.logo.setImageResource(R.drawable.flight_big);
			} else if (reminder.getCtp().equalsIgnoreCase("DRIVE")) {
				holder.logo.setImageResource(R.drawable.drive_big);
			} else if (reminder.getCtp().equalsIgnoreCase("RAIL")) {
				holder.logo.setImageResource(R.drawable.rail_big);
			}

			holder.time.setVisibility(View.GONE);
			if (reminder.getEvent() != null) {
				TLEvent event = reminder.getEvent();
				if(event != null) {
					Date date = event.getDepartureDate();
					if (date != null) {
						holder.time.setVisibility(View.VISIBLE);
						if (android.text.format.DateUtils.isToday(date.getTime())) {
							holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
						} else {
							// Counts days from now until departure, the reverse order of the
							// message rows, which count from the message date to now.
							long days = DateUtils.daysBetweenDays(new Date(), date);
							holder.time.setText(days + (days > 1 ? " " + getActivity().getString(R.string.days) : " " + getActivity().getString(R.string.day)));
						}
					}
				}
			}

			return convertView;
		}

		void showOrHide(TextView view, String text) {
			if (text == null || "".equals(text)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setText(text);
			}
		}

		@Override
		public boolean isExpandable() {
			return false;
		}

		@Override
		public int getViewType() {
			return ItemType.REMINDER.ordinal();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

	}

	private class MessageTask extends ExceptionAsyncTask<Void, Void, List<TLMessage>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// After a successful load this shows the stored messages and cancels without
			// interrupting instead of fetching; otherwise it shows the refresh spinner.
			if (alreadyLoaded) {
				List<TLMessage> data = TLMessageList.getMessages();
				loadData(data);
				mPullToRefreshLayout.setRefreshComplete();
				cancel(false);
			} else {
				mPullToRefreshLayout.setRefreshing(true);
			}
		}

		@Override
		protected List<TLMessage> doInBackground() throws Exception {
			// Runs off the UI thread: records the dat values of stored messages before fetching,
			// so the fetched list can be compared against them in getItems.
			List<TLMessage> oldm = TLMessageList.getMessages();
			for (TLMessage m : oldm) {
				oldMessageDats.add(m.dat);
			}
			return TLMessageList.getMessages(true);
		}

		@Override
		protected void onPostExecute(Exception e, List<TLMessage> result) {
			// The spinner always stops; the list is updated only if the fragment is still added,
			// handleExceptionsToast returns false for e, and a result arrived.
			mPullToRefreshLayout.setRefreshComplete();
			if (isAdded() && !ErrorUtils.handleExceptionsToast(getActivity(), e)) {
				if (result != null) {
					alreadyLoaded = true;
					loadData(result);
				}
			}
		}

	}
}
