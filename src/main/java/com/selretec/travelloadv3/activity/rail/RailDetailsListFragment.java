/*
 * Shows the segments of the rail connection chosen in the shared RailSearch singleton as a list
 * grouped by day, with the trip's duration and price above it and one action button below.
 * newInstance stores the direction flag and an optional event being edited as arguments.
 * onCreateView reads those arguments, picks the connection, and calls setup, which builds a list
 * of SectionItem headers and DetailsSegmentItem rows for DetailsListAdapter. The button either
 * moves on to choosing a return connection or opens the add/book dialog, whose AddRailTask sends
 * the booking in the background. onActivityResult passes results to that dialog's manager.
 */
package com.selretec.travelloadv3.activity.rail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.FragmentCallback;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.rail.RailConnection;
import com.selretec.travelloadv3.model.rail.RailSearch;
import com.selretec.travelloadv3.parser.RailSearchParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements OnClickListener so that the single button from the layout sends its clicks to
 * onClick.
 */
public class RailDetailsListFragment extends ListFragment implements View.OnClickListener {

	public static final String DATA = "data";
	/**
	 * Argument key for the direction flag: true shows the outward connection alone; false shows
	 * the outward and return connections together.
	 */
	public static final String ARG_TYPE = "type";
	/**
	 * Argument key for the TLEvent being edited; a null value means the booking adds a new event
	 * rather than replacing one.
	 */
	private static final String ARG_EDIT_EVENT = "arg_edit_event";
	/**
	 * Taken from RailSearch.getInstance() in onCreateView; setup, onClick and AddRailTask all read
	 * the selected connections from it, so it must be set before any of them runs.
	 */
	private RailSearch search;
	
	private boolean outward;

	/**
	 * The connection whose duration and price fill the header: the outward or the return
	 * connection, depending on the flag.
	 */
	private RailConnection connection;
	private boolean isPreview;
	private TLEvent editEvent;
	private static final String TAG = "TL.RailDetailsListActivity";
	/**
	 * Null until the first booking click; a new manager replaces it on each such click, and it is
	 * kept so onActivityResult can pass results to it.
	 */
	private AddEventOrBookOrBothManager addBookBothManager;
	
	/**
	 * The flag and event go into the argument Bundle rather than fields, so they are read back in
	 * onCreateView; editEvent may be null.
	 */
	public static RailDetailsListFragment newInstance(boolean outward, TLEvent editEvent){
		RailDetailsListFragment fragment = new RailDetailsListFragment();
	    Bundle args = new Bundle();
	    args.putBoolean(ARG_TYPE, outward);
	    args.putSerializable(ARG_EDIT_EVENT, editEvent);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	
		View view = inflater.inflate(R.layout.fragment_rail_details, container, false);
		
		// The singleton and the arguments must be read before connection is chosen, and setup must
		// come after both, because it dereferences connection and search.
		search = RailSearch.getInstance();
		
		outward = getArguments().getBoolean(ARG_TYPE);
		editEvent = (TLEvent) getArguments().getSerializable(ARG_EDIT_EVENT);
		
		connection = outward ? search.outwardConnection : search.returnConnection;
		
		isPreview = false;
		
		setup(inflater, view, isPreview);
		
		return view;
	}
	
	private void setActivityTitle(int resId) {
	}

	/**
	 * Fills the header text views, builds the item list behind the list adapter, and sets the
	 * button's label and click listener.
	 */
	private void setup(LayoutInflater inflater, View view, boolean preview) {
		TextView _text = (TextView) view.findViewById(R.id.textView2);
		_text.setText(connection.duration);
		// The price line appears if the connection has its own price, or if it is a return
		// connection with a price keyed by the outward connection's index as a string. For
		// example, an outward index of 3 looks up the key "3".
		if (connection.price.length() > 0 || (connection.isReturn && connection.prices.containsKey(String.valueOf(search.outwardConnection.index)))) {
			TextView _text2 = (TextView) view.findViewById(R.id.textView4); 
			_text2.setVisibility(View.VISIBLE);
			_text2.setText(getString(R.string.rail_con_ab)+ " " + connection.price);
			
			// A price keyed by the outward choice overwrites the flat price set just above, so a
			// return fare that depends on the outward selection takes precedence.
			if (connection.isReturn && connection.prices.containsKey(String.valueOf(search.outwardConnection.index))) {
				String str = connection.prices.get(String.valueOf(search.outwardConnection.index));
				_text2.setText(getString(R.string.rail_con_ab)+ " " + str);
			}
		}
		
		// Mixes SectionItem headers with DetailsSegmentItem rows; the adapter tells them apart
		// through each item's getViewType.
		List<Item> items = new ArrayList<Item>();
		
		// In the return view both journeys are listed: every outward day first, then every return
		// day. Each header carries its direction label and a date from getSimpleDateHeader.
		if (!outward) {
			RailConnection r = search.outwardConnection;
			Set<String> days = r.segments.keySet();
			// The day keys of the segments map come back in arbitrary order, so they are put in
			// the order given by Utils.asSortedList before sections are emitted.
			List<String> sortedDays = Utils.asSortedList(days);
			for (String day : sortedDays) {
				items.add(new SectionItem(DateUtils.getSimpleDateHeader(day), getString(R.string.rail_outward)));
				List<RailConnection.Segment> segs = r.segments.get(day);
				for (RailConnection.Segment s : segs) {
					items.add(new DetailsSegmentItem(inflater, s));
				}
			}
			r = search.returnConnection;
			days = r.segments.keySet();
			sortedDays = Utils.asSortedList(days);
			for (String day : sortedDays) {
				items.add(new SectionItem(DateUtils.getSimpleDateHeader(day), getString(R.string.rail_return)));
				List<RailConnection.Segment> segs = r.segments.get(day);
				for (RailConnection.Segment s : segs) {
					items.add(new DetailsSegmentItem(inflater, s));
				}
			}
		} else {
			// The outward-only view shows one section per day, with getDateHeader and an empty
			// label.
			RailConnection r = connection;
			Set<String> days = r.segments.keySet();
			List<String> sortedDays = Utils.asSortedList(days);
			for (String day : sortedDays) {
				items.add(new SectionItem(DateUtils.getDateHeader(day), ""));
				List<RailConnection.Segment> segs = r.segments.get(day);
				for (RailConnection.Segment s : segs) {
					items.add(new DetailsSegmentItem(inflater, s));
				}
			}
		}
		setListAdapter(new DetailsListAdapter(getActivity(), items));
		
		Button b = (Button) view.findViewById(R.id.button1);
		// The label changes only while a return trip still has to be chosen from the outward view;
		// otherwise it keeps the text from the layout.
		if (search.hasReturnConnection && outward) {
			b.setText(R.string.rail_book_return);
		}
		b.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Uses the same condition as the button label in setup, so the label and the action always
		// match.
		if (search.hasReturnConnection && outward) {
			// false opens the result list for return connections, and editEvent is passed on so
			// the later booking can still replace that event.
			RailSearchFragment.showRailResultListFragment((MainActivity)getActivity(), false, editEvent);
		} else {
			// The summary text is built from both connections, the selected deduction and the
			// class flag, and is handed to the dialog together with a fresh AddRailTask.
			String t = RailConnection.Text.getText(search.outwardConnection, search.returnConnection ,search.selectedDeduction , search.isFirstClass);
			addBookBothManager = new AddEventOrBookOrBothManager(this, new AddRailTask(), t, false);
			addBookBothManager.showAddBookBothDialog();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Before any booking click there is no manager, so results go only to the superclass.
		if (addBookBothManager != null) {
			addBookBothManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Delegates each row to its Item; the view type count equals the number of ItemType constants,
	 * so every type an item returns has a slot for recycled views.
	 */
	private class DetailsListAdapter extends BaseAdapter {

		private List<Item> items;
		private LayoutInflater inflater;

		public DetailsListAdapter(Context parent, List<Item> items) {
			super();
			this.items = items;
			this.inflater = LayoutInflater.from(parent);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = (Item) getItem(position);
			return item.getView(inflater, convertView, parent);
		}

		/**
		 * The list recycles only views of the same type, which keeps header views from reaching a
		 * segment item's getView and the other way round.
		 */
		public int getItemViewType(int position) {
			return ((Item) getItem(position)).getViewType();
		}

		public int getViewTypeCount() {
			return Item.ItemType.values().length;
		}
	}

	/**
	 * A list row for one segment, showing its departure and arrival rows, times, platforms and the
	 * means of transport.
	 */
	class DetailsSegmentItem implements Item {

		private LayoutInflater inflater;
		private RailConnection.Segment segment;

		public DetailsSegmentItem(LayoutInflater inflater, RailConnection.Segment segment) {
			this.inflater = inflater;
			this.segment = segment;
		}

		public boolean isEnabled() {
			return true;
		}

		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.rail_details_list_item,
						parent, false);
			}

			// The ViewHolder is cached in the view's tag, so findViewById runs once for each
			// inflated row, not on every bind.
			ViewHolder h = (ViewHolder) v.getTag();
			if (h == null) {
				h = new ViewHolder(v);
				v.setTag(h);
			}

			// Populate runs on every bind because a recycled view still shows the previous
			// segment's values, so populate must set or reset every field.
			h.populate(segment);

			return v;
		}

		public int getViewType() {
			return Item.ItemType.RAIL_SEARCH_RESULT_DETAILS.ordinal();
		}

		private class ViewHolder {

			private ViewGroup departure;
			private ViewGroup arrival;
			private TextView departureLocation;
			private TextView departureTime;
			private TextView departurePlatform;
			private TextView arrivalLocation;
			private TextView arrivalTime;
			private TextView arrivalPlatform;
			private TextView using;

			public ViewHolder(View root) {
				departureLocation = (TextView) root.findViewById(R.id.textView2);
				departureTime = (TextView) root.findViewById(R.id.textView3);
				departurePlatform = (TextView) root.findViewById(R.id.textView4);
				using = (TextView) root.findViewById(R.id.textView1);
				arrivalLocation = (TextView) root.findViewById(R.id.textView5);
				arrivalTime = (TextView) root.findViewById(R.id.textView6);
				arrivalPlatform = (TextView) root.findViewById(R.id.textView7);

				departure = (ViewGroup) root.findViewById(R.id.tableRow2);
				arrival = (ViewGroup) root.findViewById(R.id.tableRow3);
			}

			public void populate(RailConnection.Segment segment) {
				// A whole departure or arrival row is hidden when its location is empty, and shown
				// again otherwise for recycled views.
				if (segment.departureLocation.length() == 0) {
					departure.setVisibility(View.GONE);
				} else {
					departure.setVisibility(View.VISIBLE);
				}
				if (segment.arrivalLocation.length() == 0) {
					arrival.setVisibility(View.GONE);
				} else {
					arrival.setVisibility(View.VISIBLE);
				}
		
				departureLocation.setText(segment.departureLocation);
				// Both times are hidden first so that a recycled row shows only the times this
				// segment actually has.
				departureTime.setVisibility(View.GONE);
				arrivalTime.setVisibility(View.GONE);
				if (segment.departureTime.length() > 0) {
					departureTime.setVisibility(View.VISIBLE);
					departureTime.setText(getString(R.string.rail_con_ab)+ " " + segment.departureTime);
				}
				// Platforms under four characters are treated as track numbers and get the track
				// label, e.g. "7" becomes the label followed by " 7"; longer values are shown as
				// given. An empty platform clears the text.
				if (segment.departurePlatform.length() > 0 && segment.departurePlatform.length() < 4) {
					departurePlatform.setText(getString(R.string.rail_track)+ " " + segment.departurePlatform);
				} else if (segment.departurePlatform.length() >= 4) {
					departurePlatform.setText(segment.departurePlatform);
				} else {
					departurePlatform.setText("");
				}
		
				arrivalLocation.setText(segment.arrivalLocation);
				// The arrival time follows the departure pattern, but with the rail_con_an prefix.
				if (segment.arrivalTime.length() > 0) {
					arrivalTime.setVisibility(View.VISIBLE);
					arrivalTime.setText(getString(R.string.rail_con_an)+ " " + segment.arrivalTime);
				}
				// Arrival platforms follow the same length rule as departure platforms.
				if (segment.arrivalPlatform.length() > 0 && segment.arrivalPlatform.length() < 4) {
					arrivalPlatform.setText(getString(R.string.rail_track)+ " " + segment.arrivalPlatform);
				} else if (segment.arrivalPlatform.length() >= 4) {
					arrivalPlatform.setText(segment.arrivalPlatform);
				} else {
					arrivalPlatform.setText("");
				}
		
				using.setText(segment.using);
			}
		}

	}

	/**
	 * Sends the booking request on a background thread and then tells the host activity to refresh
	 * or replace the event.
	 */
	class AddRailTask extends SimpleAsyncTask<Void, Void, Boolean> {
		
		public AddRailTask() {
			super(RailDetailsListFragment.this, true);
		}

		@Override
		public Boolean doInBackground() throws Exception {
			// The request XML is built from both selected connections, the deduction resolved
			// through RailSearch.getDeduction, and the class code: "1" when isFirstClass is true,
			// "2" otherwise.
			String xml = RailConnection.XML.getXML(search.outwardConnection,search.returnConnection ,RailSearch.getDeduction(search.selectedDeduction) , search.isFirstClass ? "1" : "2");
			RailSearchParser parser = new RailSearchParser(URLUtils.getRailAdd(null));			
			// Returns whatever the parser's parseBook reports for the posted XML.
			return parser.parseBook(xml);
		}

		@Override
		public void onPostExecute(final Boolean result, final Fragment fragment, final Activity activity) {
			// The host activity is cast to FragmentCallback, so it must implement that interface.
			// A null editEvent asks for an itinerary update; otherwise the edited event is
			// replaced.
			if(editEvent==null){
				((FragmentCallback) getActivity()).onItineraryRequestUpdate(true);
			} else {
				//We shall replace an existing event
				((FragmentCallback) getActivity()).replaceEvent(editEvent);
			}
			
		}

	}

	/**
	 * Binds rows the same way DetailsListAdapter does: it delegates each row to its Item and sizes
	 * view types by ItemType.
	 */
	private class PreviewListAdapter extends BaseAdapter {

		private List<Item> items;
		private LayoutInflater inflater;

		public PreviewListAdapter(Context parent, List<Item> items) {
			super();
			this.items = items;
			this.inflater = LayoutInflater.from(parent);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = (Item) getItem(position);
			return item.getView(inflater, convertView, parent);
		}

		public int getItemViewType(int position) {
			return ((Item) getItem(position)).getViewType();
		}

		public int getViewTypeCount() {
			return Item.ItemType.values().length;
		}
	}

	/**
	 * A compact, non-clickable row for one segment, built on the tl_event_list_item layout, with
	 * an icon for the means of transport.
	 */
	class PreviewSegmentItem implements Item {

		private LayoutInflater inflater;
		private RailConnection.Segment segment;

		public PreviewSegmentItem(LayoutInflater inflater, RailConnection.Segment segment) {
			this.inflater = inflater;
			this.segment = segment;
		}

		/**
		 * Returning false makes these rows not clickable in the list.
		 */
		public boolean isEnabled() {
			return false;
		}

		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.tl_event_list_item,
						parent, false);
			}

			ViewHolder h = (ViewHolder) v.getTag();
			if (h == null) {
				h = new ViewHolder(v);
				v.setTag(h);
			}

			h.populate(segment);

			return v;
		}

		public int getViewType() {
			return Item.ItemType.RAIL_SEARCH_RESULT_DETAILS.ordinal();
		}

		private class ViewHolder {

			private TextView departureLocation;
			private TextView departureTime;
			private TextView departurePlatform;
			private TextView arrivalLocation;
			private TextView arrivalTime;
			private TextView arrivalPlatform;
			private TextView using;

			private ImageView img;
			private ImageView startArrow;
			private ImageView endArrow;

			public ViewHolder(View root) {
				departureLocation = (TextView) root.findViewById(R.id.textView2);
				departureTime = (TextView) root.findViewById(R.id.textView3);
				departurePlatform = (TextView) root.findViewById(R.id.textView6);
				using = (TextView) root.findViewById(R.id.textView1);
				arrivalLocation = (TextView) root.findViewById(R.id.textView5);
				arrivalTime = (TextView) root.findViewById(R.id.textView4);
				arrivalPlatform = (TextView) root.findViewById(R.id.textView7);
				img = (ImageView) root.findViewById(R.id.imageView2);
				startArrow = (ImageView) root.findViewById(R.id.startArrow);
				endArrow = (ImageView) root.findViewById(R.id.endArrow);
			}

			public void populate(RailConnection.Segment segment) {

				departureLocation.setText(segment.departureLocation);
				// The arrows are hidden first, and each one is shown only when its time is
				// missing, so it takes the place of that time.
				startArrow.setVisibility(View.GONE);
				endArrow.setVisibility(View.GONE);
				departureTime.setVisibility(View.GONE);
				arrivalTime.setVisibility(View.GONE);
				if (segment.departureTime.length() > 0) {
					departureTime.setVisibility(View.VISIBLE);
					departureTime.setText(segment.departureTime);
				} else {
					startArrow.setVisibility(View.VISIBLE);
				}
				// Only platforms of one to three characters are written, with the track label; for
				// empty or longer values this text view is not touched here.
				if (segment.departurePlatform.length() > 0 && segment.departurePlatform.length() < 4) {
					departurePlatform.setText(getString(R.string.rail_track)+ " " + segment.departurePlatform);
				}

				arrivalLocation.setText(segment.arrivalLocation);
				if (segment.arrivalTime.length() > 0) {
					arrivalTime.setVisibility(View.VISIBLE);
					arrivalTime.setText(segment.arrivalTime);
				} else {
					endArrow.setVisibility(View.VISIBLE);
				}
				if (segment.arrivalPlatform.length() > 0 && segment.arrivalPlatform.length() < 4) {
					arrivalPlatform.setText(getString(R.string.rail_track)+ " " + segment.arrivalPlatform);
				}

				using.setText(segment.using);

				// The icon is chosen by case-insensitive substring matching, where the first match
				// wins: walk words, then ship or ferry words, then "bus", with rail as the
				// default. For example, "Fußweg zum Bus" lowercases to "fußweg zum bus" and gets
				// the walk icon, while "Bus 100" gets the bus icon.
				String u = segment.using.toLowerCase();
				if (u.contains("walk") || u.contains("fußweg")
						|| u.contains("fussweg") || u.contains("uebergang")
						|| u.contains("übergang")) {
					img.setImageResource(R.drawable.walk_big);
				} else if (u.contains("ship") || u.contains("schiff")
						|| u.contains("fähre") || u.contains("faehre")
						|| u.contains("ferry")) {
					img.setImageResource(R.drawable.ship_big);
				} else if (u.contains("bus")) {
					img.setImageResource(R.drawable.bus_big);
				} else {
					img.setImageResource(R.drawable.rail_big);
				}
			}
		}

	}

}
