/*
 * Shows one of two master lists, chosen by the request code given to newInstance: the bookings of
 * the future itinerary, or its named itinerary ranges. refresh builds a flat list of Item rows and
 * hands it to a new ItemListAdapter. The list has a header, the future entries in reverse list
 * order (or an EmptyItem placeholder), then a second header and the past entries in list order (or
 * a placeholder). onStart inserts or reuses a pull-to-refresh layout, tells the host which menu
 * entry is active, and refreshes; a pull rebuilds the list the same way. Row clicks and the
 * multi-select action mode pass the chosen bookings or ranges to MainActivity or to the delete
 * dialogs, whose callbacks call refresh again, so the host must implement FragmentCallback and be
 * a MainActivity.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTrip;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.TLTripNamedRangeList;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.ItemListAdapter;
import com.selretec.travelloadv3.views.SectionItem;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.simpleframework.xml.core.Persister;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class AllItinerariesListFragment extends ListFragment {

	private static final String TAG = AllItinerariesListFragment.class.getSimpleName();
	
	/** List request: named itineraries */
	public static final int REQUEST_NAMED_RANGE = 100;
	
	/** List request: bookings */
	public static final int REQUEST_BOOKING_LIST = 101;	
	
	/**
	 * Bundle key under which newInstance stores the request code; onCreateView reads it back
	 * through getArguments(), so the fragment is expected to be created through newInstance.
	 */
	private static final String ARG_REQUEST = "arg_request";	
	
	private PullToRefreshLayout mPullToRefreshLayout;
	/** Named range loading task, cancelled in onPause. */
	AsyncTask<Void, Void, List<TLTripNamedRange>> namedRangeTask;
	/** Determines which items are shown in the list. */
	int request;
	/** true once the named ranges have been loaded. */ 
	private boolean alreadyLoaded;	

	/**
	 * Empty public constructor that the framework uses when it re-creates the fragment; the
	 * arguments bundle set in newInstance is restored with it.
	 */
	public AllItinerariesListFragment() {}
	
	/**
	 * Only REQUEST_BOOKING_LIST selects the booking rows in refresh; any other value builds the
	 * named-range list.
	 */
	public static AllItinerariesListFragment newInstance(int request) {
		AllItinerariesListFragment it = new AllItinerariesListFragment();
	    Bundle bundle = new Bundle();
	    bundle.putInt(ARG_REQUEST, request);
	    it.setArguments(bundle);
		return it;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Read here because onCreateView runs before onStart, and onStart, refresh and the
		// action-mode listener all branch on request.
		request = getArguments().getInt(ARG_REQUEST);
		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setDivider(getResources().getDrawable(R.color.transparent));
		// select several
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);      
        // With CHOICE_MODE_MULTIPLE_MODAL, a long press starts a contextual action mode driven by
        // this listener, and further taps toggle the checked state of rows.
        list.setMultiChoiceModeListener(new MultiChoiceModeListenerImplementation());		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		ViewGroup viewGroup = (ViewGroup) getView();
		// The pull-to-refresh layout is inserted once per view; later starts reuse it and only
		// set up a new attacher, which onStop detaches again.
		mPullToRefreshLayout = (PullToRefreshLayout) viewGroup.findViewById(R.id.ptr_layout);
		// findViewById returns null on the first start of a view, so the layout is created and
		// inserted only then.
		boolean insertLayout = mPullToRefreshLayout == null;
		if (insertLayout) {
			mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
			// configure pull to refresh
			mPullToRefreshLayout.setId(R.id.ptr_layout);
		}
		mPullToRefreshLayout.setEnabled(false);
        // On later starts, insertLayoutInto gets null so the existing layout is not inserted a
        // second time; only the list and its empty view react to pulling.
        ActionBarPullToRefresh.from(getActivity())
        		.insertLayoutInto(insertLayout ? viewGroup : null)
        		.theseChildrenArePullable(android.R.id.list, android.R.id.empty)
        		.listener(new OnRefreshListener() {
        			@Override
        			public void onRefreshStarted(View view) {
        				// Cleared before refresh so a pull counts as a fresh load.
        				alreadyLoaded = false;
        		        refresh();
        			}
        		})
        		.setup(mPullToRefreshLayout);

        // inform activity which master list has started
        int menu = (request == REQUEST_NAMED_RANGE) ? R.id.menu_calendar_all : R.id.menu_booking_all;
        ((FragmentCallback)getActivity()).onMasterFragmentStart(menu);
        
		// Runs on every start, so the list is rebuilt from the current future itinerary each time
		// the fragment becomes visible.
		refresh();
		
		super.onStart();
	}

	@Override
	public void onPause() {
		if (namedRangeTask != null) {
			namedRangeTask.cancel(true);
        }
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Detaches the attacher created in onStart; the next onStart sets up a new one on the same
		// layout. mPullToRefreshLayout is set by the earlier onStart.
		mPullToRefreshLayout.setPullToRefreshAttacher(null);
	}

	/**
	 * Builds the list synchronously from TLItinerary.getFutureItinerary(): bookings come from its
	 * tds list, and named ranges from tns through setupNamedRanges. Only the named-range branch
	 * signals the end of a pull here.
	 */
	private void refresh() {
		if (request == REQUEST_BOOKING_LIST) {
			List<TLTrip> bookings = TLItinerary.getFutureItinerary().tds;
			// The capacity covers the entries plus both headers, and the list grows if
			// placeholders are added. Example: tds [A past, B future, C future] gives header, C,
			// B, header, A.
			List<Item> items = new ArrayList<Item>( bookings.size() + 2);
			
			// future bookings
			items.add(new SectionItem(getString(R.string.bookings_current), ""));
			boolean hasEntries = false;
			// Walks the list backwards, so the current section shows the later list entries first;
			// the recent loop below walks forwards.
			for (int i = bookings.size() - 1; i >= 0; i--) {
				TLTrip booking = bookings.get(i);
				if (booking.isFuture()) {
					items.add(new BookingItem(booking));
					hasEntries = true;
				}
			}
			if (!hasEntries) {
				// Placeholder row that cannot be clicked; true gives it the highlighted background
				// used for current entries.
				items.add(new EmptyItem(true));
			}
			
			// recent bookings
			items.add(new SectionItem(getString(R.string.bookings_recent), ""));
			hasEntries = false;
			for (int i = 0; i < bookings.size(); i++) {
				TLTrip booking = bookings.get(i);
				if (!booking.isFuture()) {
					items.add(new BookingItem(booking));
					hasEntries = true;
				}
			}
			if (!hasEntries) {
				items.add(new EmptyItem(false));
			}
			
			setListAdapter(new ItemListAdapter(getActivity(), items));
		} else {
			setupNamedRanges(TLItinerary.getFutureItinerary().tns);
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
		// Section headers are ignored. Any other row is cast to the row class that refresh builds
		// for the current request.
		if ((adapter.getItem(position) instanceof SectionItem) == false) {
			if (request == REQUEST_BOOKING_LIST) {
				TLTrip booking = ((BookingItem) adapter.getItem(position)).booking;
				((MainActivity) getActivity()).onBookingRequestUpdate(booking,
						false, 0);
			} else {
				TLTripNamedRange range = ((NamedRangeItem) adapter
						.getItem(position)).range;
				((MainActivity) getActivity())
						.onNamedItineraryRequestUpdate(range, false);			
			}			
		}
	}

	/**
	 * Same two-section layout as the booking branch of refresh: future ranges in reverse order,
	 * then past ranges in list order, each section falling back to an EmptyItem. ranges must not
	 * be null. It replaces the list adapter, so it must run on the UI thread.
	 */
	public void setupNamedRanges(List<TLTripNamedRange> ranges) {
		List<Item> items = new ArrayList<Item>(ranges.size() + 2);

		// future ranges
		items.add(new SectionItem(getString(R.string.itin_named_current), ""));
		boolean hasEntries = false;
		// Example: ranges [R1 past, R2 future, R3 future] yields header, R3, R2, header, R1.
		for (int i = ranges.size() - 1 ; i >= 0 ; i--) {
			TLTripNamedRange range = ranges.get(i);
			if (range.isFuture()) {
				items.add(new NamedRangeItem(range));
				hasEntries = true;
			}
		}
		if (!hasEntries) {
			items.add(new EmptyItem(true));
		}
		
		// past entries
		items.add(new SectionItem(getString(R.string.itin_named_past), ""));
		hasEntries = false;
		for (int i = 0 ; i < ranges.size() ; i++) {
			TLTripNamedRange range = ranges.get(i);
			if (!range.isFuture()) {
				items.add(new NamedRangeItem(range));
				hasEntries = true;
			}
		}
		if (!hasEntries) {
			items.add(new EmptyItem(false));
		}
		
		setListAdapter(new ItemListAdapter(getActivity(), items));
	}

	/**
	 * Multiple choice mode: [edit*] delete.
	 */
	protected class MultiChoiceModeListenerImplementation implements
			AbsListView.MultiChoiceModeListener {
		
		/**
		 * Kept from onCreateActionMode because onItemCheckedStateChanged receives no menu but must
		 * re-run onPrepareActionMode.
		 */
		private Menu menu; 
		
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	MenuItem menuEdit = menu.findItem(R.id.menu_edit);

	    	// The number of checked rows drives the mode. Zero ends it, one enables edit with its
	    	// normal icon, and two or more disable edit with a grayscale copy of the icon. In
	    	// booking mode the edit item is still found but stays hidden.
	    	if(getListView().getCheckedItemCount() == 0) {
				mode.finish();
	    	} else if(getListView().getCheckedItemCount() == 1) {
	    		menuEdit.setEnabled(true);
	    		menuEdit.setIcon(R.drawable.menu_edit);
	    	} else {
	    		menuEdit.setEnabled(false);
	    		menuEdit.setIcon(Utils.convertDrawableToGrayScale(getResources().getDrawable(R.drawable.menu_edit)));
	    	}
			return true;
		}
	    
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Unchecks all rows so no stale selection remains when the mode ends by Done, delete
	    	// or edit.
	    	getListView().clearChoices();
	    }
	    
	    @Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_all_named_ranges_contextual, menu);
			// disable edit in booking mode
			if (request == REQUEST_BOOKING_LIST) {
				menu.findItem(R.id.menu_edit).setVisible(false);
			}
			this.menu = menu;
			return true;
		}	
	    
		@Override
	    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
	    	boolean handled = false;
	    	
	    	// list & selected items
	    	ItemListAdapter adapt = (ItemListAdapter) getListAdapter();
	    	// get(i) returns false for positions the array does not hold, so only checked rows are
	    	// collected, in adapter order.
	    	SparseBooleanArray selectedPositions = getListView().getCheckedItemPositions();
	    	// map adapt to sel items
	    	List<Item> selectedItems = new LinkedList<Item>();
	    	for (int i = 0 ; i < adapt.getCount() ; i++) {
	    		if (selectedPositions.get(i)) {
	    			Item listItem = adapt.getItem(i);
					selectedItems.add(listItem);
	    		}
	    	}	    	
	    	
	        switch (item.getItemId()) {
	            case R.id.action_delete:
	            	// The Runnable passed to the dialog calls refresh, so the list is rebuilt from
	            	// the itinerary once the dialog runs it.
	            	if (request == REQUEST_NAMED_RANGE) {
		            	// mapped named ranges for selection
		            	List<TLTripNamedRange> namedRanges = new ArrayList<TLTripNamedRange>();
		            	for (Item selectedItem : selectedItems) {
							namedRanges.add(((NamedRangeItem) selectedItem).range);
						}
		            	ItineraryListFragment.showDeleteNamedItineraryDialog(AllItinerariesListFragment.this, namedRanges, false, new Runnable() {
		        			@Override
		        			public void run() {
		        		        refresh();
		        			}
		        		});
	            	} else if (request == REQUEST_BOOKING_LIST) {
		            	// mapped bookings for selection
		            	List<TLTrip> bookings = new ArrayList<TLTrip>();
		            	for (Item selectedItem : selectedItems) {
		            		bookings.add(((BookingItem) selectedItem).booking);
						}
		            	ItineraryListFragment.showDeleteBookingItineraryDialog(AllItinerariesListFragment.this, bookings, false, new Runnable() {
		        			@Override
		        			public void run() {
		        		        refresh();
		        			}
		        		});
	            	}
	            	// The mode ends right away, without waiting for the dialog; the dialog was
	            	// already given its own list of selected ranges or bookings.
	            	mode.finish();	            	
	            	handled = true;
	                break;
	            case R.id.menu_edit:
	            	// Edit is enabled only while exactly one row is checked and is hidden in
	            	// booking mode, so the first selected item is the single NamedRangeItem.
	            	if (!selectedItems.isEmpty()) {
	            		NamedRangeItem listItem = (NamedRangeItem) selectedItems.get(0);
	            		((MainActivity) getActivity()).openAddNamedItineraryFragment(listItem.range);
					}
	            	mode.finish();
	            	handled = true;
	                break;
	            default:
	                break;
	        }
	        // false for any other item id, which leaves the click to other handlers.
	        return handled;
	    }
	    
	    @Override
	    public void onItemCheckedStateChanged(ActionMode mode,
	                                          int position, long id, boolean checked) {
	    	// Re-evaluates the menu after each check change. Example: checking a second row grays
	    	// out edit, and unchecking the last row ends the mode.
	    	onPrepareActionMode(mode, menu);
	    }
	}	
	
	/**
	 * Task that loads and parses a list of all named itineraries.
	 * Deprecated: use list from itineraryList.
	 *
	 */
    @Deprecated	
	private class NamedRangeTask extends SimpleAsyncTask<Void, Void, List<TLTripNamedRange>> {

		public NamedRangeTask() {
			super(AllItinerariesListFragment.this, false);
		}
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected List<TLTripNamedRange> doInBackground() throws Exception {
             String url = URLUtils.getNamedRagesUrl();
			SingleFileCache cache = getNamedItineraryListCache();
			String xml;
			try {
				xml = cache.loadString(url, true);
			} catch (IOException e) {
				xml = cache.loadString(url, false);
				showHttpErrToast();
			}
			ErrorUtils.checkXMLError(xml, url);
			List<TLTripNamedRange> ranges = new Persister().read(
					TLTripNamedRangeList.class, xml, false).ranges;
			return ranges;
		}

		@Override
		protected void onPostExecute(List<TLTripNamedRange> ranges, Fragment fragment,
				Activity activity) {
			mPullToRefreshLayout.setRefreshComplete();
			alreadyLoaded = true;
			setupNamedRanges(ranges);
		}
		
		void showHttpErrToast() {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.http_err,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
		
	/**
	 * Creates a new cache object for the named-itinerary list file on each call.
	 */
	public static SingleFileCache getNamedItineraryListCache() {
		return new SingleFileCache("itinerary-list-named.xml");
	}	

	
	/**
	 * List row for one booking. getView reuses convertView and its tagged ViewHolder when the
	 * adapter passes one in.
	 */
	private static class BookingItem implements Item {
		private final TLTrip booking;

		public BookingItem(TLTrip booking) {
			this.booking = booking;
		}

		@Override
		public int getViewType() {
			// Booking and named-range rows share a view type, and placeholders use EMPTY. A
			// recycled view therefore comes from a row of the same kind, as far as the adapter
			// honours getViewType.
			return ItemType.ALL_ITINERARY_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			if (convertView == null) {
				view = inflater.inflate(R.layout.item_all_itineraries_list,
						null);
				holder = new ViewHolder(view);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			// Short date format for the device locale, fetched on each bind from the application
			// context.
			DateFormat df = android.text.format.DateFormat.getDateFormat(TLApplication.getAppContext());
			holder.icon.setImageResource(R.drawable.folder_booking);
			holder.title.setText(booking.agn);
			holder.time1.setText(df.format(booking.getStartDate()));
			holder.time2.setText(df.format(booking.getEndDate()));
			holder.line1.setText(booking.oid);
			
			// The checks run in order, so a cancelled booking that spans today gets the cancel
			// background rather than the highlight.
			if (booking.isCancelled()) {
            	holder.back.setBackgroundResource(R.drawable.list_item_selector_event_cancel);
            } else if (booking.containsDate(new Date())) {
            	holder.back.setBackgroundResource(R.drawable.list_item_selector_main_alpha);
            } else {
            	holder.back.setBackgroundResource(R.drawable.list_item_selector);
            }			

			return view;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}	
	
	private static class NamedRangeItem implements Item {
		private TLTripNamedRange range;

		public NamedRangeItem(TLTripNamedRange range) {
			this.range = range;
		}

		@Override
		public int getViewType() {
			return ItemType.ALL_ITINERARY_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			if (convertView == null) {
				view = inflater.inflate(R.layout.item_all_itineraries_list,
						null);
				holder = new ViewHolder(view);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			DateFormat df = android.text.format.DateFormat.getDateFormat(TLApplication.getAppContext());
			holder.title.setText(range.nam);
			holder.time1.setText(df.format(range.getStartDate()));
			holder.time2.setText(df.format(range.getEndDate()));
			// Named ranges have no second line. The icon is not set, so the image from the layout
			// is shown.
			holder.line1.setVisibility(View.GONE);

		    // Ranges that contain the current moment are highlighted like current bookings.
		    if (range.containsDate(new Date())) {
            	holder.back.setBackgroundResource(R.drawable.list_item_selector_main_alpha);
            } else {
            	holder.back.setBackgroundResource(R.drawable.list_item_selector);
            }			
			
			return view;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
 
	private static class ViewHolder {
		ImageView icon;
		ImageView statusNew;
		TextView title;
		TextView line1;
		TextView time1;
		TextView time2;
		ImageView divider;
		ViewGroup back;
        
		ViewHolder(View root) {
            icon = (ImageView) root.findViewById(R.id.icon);
            statusNew = (ImageView) root.findViewById(R.id.status_new);
            title = (TextView) root.findViewById(R.id.title);
            time1 = (TextView) root.findViewById(R.id.time1);
            time2 = (TextView) root.findViewById(R.id.time2);
            line1 = (TextView) root.findViewById(R.id.line1);
            divider = (ImageView) root.findViewById(R.id.divider);
            back = (ViewGroup) root.findViewById(R.id.back);
            // The holder is stored as the root's tag so that a recycled view can return it from
            // getTag in getView.
            root.setTag(this);
		}
	}

	/**
	 * Placeholder row shown when a section has no entries; isEnabled returns false.
	 */
	public static class EmptyItem implements Item {

		private boolean future;
		
		public EmptyItem(boolean future) {
			this.future = future;
		}

		@Override
		public int getViewType() {
			return ItemType.EMPTY.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			if (convertView == null) {
				view = inflater.inflate(R.layout.item_all_itineraries_list, null);
				holder = new ViewHolder(view);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.icon.setImageResource(R.drawable.no_content_big);
			holder.title.setText(R.string.no_entry);
			holder.line1.setVisibility(View.GONE);
			// INVISIBLE keeps the date columns' space, so the title sits where it does in real
			// rows, while line1 collapses fully.
			holder.time1.setVisibility(View.INVISIBLE);
			holder.time2.setVisibility(View.INVISIBLE);

			if (future) {
				holder.back.setBackgroundResource(R.drawable.list_item_selector_main_alpha);
			} else {
				holder.back.setBackgroundResource(R.drawable.list_item_selector);
			}			

			return view;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}
	}
}
