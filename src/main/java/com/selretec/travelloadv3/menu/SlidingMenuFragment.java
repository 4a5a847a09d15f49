/*
 * Shows a sliding menu as a list built from a menu XML resource, where top-level entries and the
 * sub-items of expanded headers sit together in one flat list, menuItems. onCreateView parses the
 * XML into that list and onActivityCreated wraps it in an animating adapter, so the list must
 * exist before the adapter is built. Clicks toggle check items, save their state and report to an
 * optional callback. Header clicks insert sub-items, or animate them away. Lookup and check
 * helpers search both the visible rows and the sub-items of collapsed headers.
 */
package com.selretec.travelloadv3.menu;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.menu.items.SlidingMenuItem;
import com.selretec.travelloadv3.views.animation.AnimateAdditionDismissAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class SlidingMenuFragment extends ListFragment implements AdapterView.OnItemClickListener {

	public static final String ARG_MENU_ID = "menuID";
	/**
	 * Visible rows in display order: each top-level item, followed by its sub-items only while its
	 * header is expanded, so list view positions index straight into it.
	 */
	protected ArrayList<Item> menuItems;
	/**
	 * Falls back to the main sliding menu when no argument overrides it.
	 */
	private int menuId = R.menu.sliding_menu;

	private static final String TAG = "travelloadV3.SlidingMenuFragment";

	private final Context ctx = TLApplication.getAppContext();

	public static SlidingMenuFragment newInstance(int menuID) {
		return newInstance(new SlidingMenuFragment(), menuID);
	}

	/**
	 * Stores the menu resource id in the arguments of the given instance and returns that same
	 * instance with its own type, so subclasses can reuse it with their own constructor.
	 */
	protected static <T extends SlidingMenuFragment> T newInstance(T instance, int menuID) {

		Bundle args = new Bundle();
		args.putInt(ARG_MENU_ID, menuID);
		instance.setArguments(args);

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Fragment arguments are kept by Android when the fragment is re-created; without them
		// menuId keeps its default.
		Bundle b = getArguments();
		if (b != null)
			menuId = b.getInt(ARG_MENU_ID, R.menu.sliding_menu);
		TLSlidingMenuXMLParser parser = new TLSlidingMenuXMLParser();
		Collection<Item> parsedItems = parser.parseXml(menuId);
		// Copied into an ArrayList because rows are later inserted and removed by index.
		menuItems = new ArrayList<Item>(parsedItems);
		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SlidingMenuAdapter adapter = new SlidingMenuAdapter(ctx, menuItems);
		// The animating adapter calls back once an animation ends, and only then are collapsed
		// rows taken out of menuItems.
		animateDismissAdapter = new AnimateAdditionDismissAdapter<Item>(
				adapter, new AnimateAdditionDismissAdapter.OnAddRemoveCallback() {

					@Override
					public void onDismiss(AbsListView listView,
							int[] reverseSortedPositions) {
						// Positions arrive highest first, so each removal leaves the lower
						// positions still valid; a -1 from indexOf, for a sub-item not in the
						// list, is skipped.
						for (int i : reverseSortedPositions) {
							if (i >= 0) {
								menuItems.remove(i);
							}
						}
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}

					@Override
					public void onAddition(AbsListView listView,
							int[] reverseSortedPositions) {
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}
				});
		animateDismissAdapter.setAbsListView(getListView());
		setListAdapter(animateDismissAdapter);
		getListView().setDivider(null);
		getListView().setFooterDividersEnabled(false);

		getListView().setOnItemClickListener(this);
	}

	private AnimateAdditionDismissAdapter<Item> animateDismissAdapter;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The three type checks are independent, so an item of several of these types goes through
		// each matching branch.
		if (menuItems.get(position) instanceof SlidingMenuItem) {
            SlidingMenuItem item = (SlidingMenuItem) menuItems.get(position);

            if (callback != null)
                callback.onSlidingMenuItemClick(this, item);
		}

		// For handling check items
		if (menuItems.get(position) instanceof CheckItem) {
			CheckItem item = (CheckItem) menuItems.get(position);
            // Toggles through the id rather than the instance; getCheckItem returns the first item
            // with that id.
            toggleCheckItem(item.resid);

			// Saves the checked state of the whole list after each toggle.
			SlidingMapMenuFragment.MapMenuPreferences.saveCheckedItems(ctx, menuItems);

			if (item instanceof CalendarItem) {
				// Calendar selection is also stored by calendar id, separately from the saved menu
				// checks.
				UserCalendar.setCalendarSelected(getActivity(),
						((CalendarItem) item).calendarId, item.checked);
				if (callback != null)
					callback.onCalendarItemClicked((CalendarItem) item);
			}
            if (callback != null)
                callback.onSlidingMenuItemClick(this, item);
		}

		// For handling expandable header items
		if (menuItems.get(position) instanceof HeaderItem) {
			HeaderItem headerItem = (HeaderItem) menuItems.get(position);
			 
			// A header without sub-items neither toggles nor animates.
			if (headerItem.subItems.isEmpty())
				return;
			ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();
			headerItem.expand = !headerItem.expand;
			// Collapsing: sub-items stay in menuItems until the dismiss animation finishes and
			// onDismiss removes them.
			if (!headerItem.expand) {

				for (Item subItem : headerItem.subItems) {
					mSelectedPositions.add(menuItems.indexOf(subItem));
				}
				animateDismissAdapter.animateDismiss(mSelectedPositions);

			} else {
				// Expanding: sub-items go straight after the header, e.g. a header at 3 with two
				// sub-items puts them at 4 and 5, which are the positions animated in.
				menuItems.addAll(position + 1, headerItem.subItems);
				for (Item subItem : headerItem.subItems) {
					mSelectedPositions.add(menuItems.indexOf(subItem));
				}
				animateDismissAdapter.animateAddition(mSelectedPositions);
			}

		}
	}

	/**
	 * Rebuilds the visible rows from each item's expand flag, so it must run after sub-item lists
	 * change. Items with sub-items are collected first because the second loop modifies menuItems,
	 * which an ArrayList iterator would reject.
	 */
	protected void updateMenuItemExpansions() {
		// add the subitems in the right position
		List<Item> itemsToUpdate = new LinkedList<Item>();
		for (Item item : menuItems) {
			if (!item.subItems.isEmpty()) {
				itemsToUpdate.add(item);
			}
		}

		for (Item item : itemsToUpdate) {
			// Removing first keeps an already expanded header from getting its sub-items twice.
			menuItems.removeAll(item.subItems); // remove existing sub-items
			if (item.expand)
				menuItems.addAll(menuItems.indexOf(item) + 1, item.subItems);
		}
	}

    /**
     * Optional; every use checks it for null.
     */
    private SlidingMenuCallback callback;
	public void setCallback(SlidingMenuCallback callback) {
		this.callback = callback;
	}

    /**
     * Exchanges the menu item at a given position for another one. This allows the update of parts of the
     * menu.
     */
	public void setMenuItem(Item item, int position) {
        menuItems.remove(position);
        menuItems.add(position, item);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

	/**
	 * Returns null before onCreateView has filled the list, or when position is past the end, e.g.
	 * size 5 and position 5.
	 */
	public Item getMenuItem(int position) {
		if (menuItems == null || menuItems.size() <= position)
			return null;
		return menuItems.get(position);
	}

	/**
	 * Searches only visible rows, so sub-items of a collapsed header give -1.
	 */
	public int getMenuItemPosition(int resid) {
		for (int i = 0; i < menuItems.size(); i++) {
			if (menuItems.get(i).resid == resid)
				return i;
		}
		return -1;
	}

	/**
	 * Unlike getMenuItemPosition, also finds sub-items of collapsed headers, returning the first
	 * match.
	 */
	public Item getItem(int id) {
		for (Item item : getAllItems()) {
			if (item.resid == id) {
				return item;
			}
		}
		return null;
	}

    /**
     * Gets the check item with the given id, including sub-items, or null if there is none.
     */
	public CheckItem getCheckItem(int itemId) {
		for (Item item : getAllItems()) {
			if (item instanceof CheckItem && item.resid == itemId) {
				return (CheckItem) item;
			}
		}
		return null;
	}
    /**
     * Inverts the checked state of the item with the given id.
     */
    public void toggleCheckItem(int itemId) {
        setItemChecked(itemId, !isItemChecked(itemId));
    }
    /**
     * Does nothing when no check item has the id; the adapter refresh is skipped while no adapter
     * has been set yet.
     */
    public void setItemChecked(int itemId, boolean check) {
        CheckItem checkItem = getCheckItem(itemId);
        if (checkItem != null) {
            checkItem.checked = check;
            BaseAdapter listAdapter = ((BaseAdapter) getListAdapter());
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Determines if an item represented by its id is checked.
     */
    public boolean isItemChecked(int itemId) {
        CheckItem checkItem = getCheckItem(itemId);
        return checkItem.checked;
    }

    /**
     * Matches the id against each visible row and against the sub-items of each row, removing
     * matches from menuItems or from that sub-item list, then refreshes the adapter if one is set.
     */
    public void removeItem(int id) {

        for (int i = 0; i < menuItems.size(); i++) {
            Item item = menuItems.get(i);
            if (item.resid == id)
                menuItems.remove(i);
            /* remove also potential sub-items */
            List<Item> subItems = item.subItems;
            for (int j = 0; j < subItems.size(); j++) {
                Item subItem = subItems.get(j);
                if (subItem.resid == id)
                    subItems.remove(j);
            }
        }
        BaseAdapter listAdapter = ((BaseAdapter) getListAdapter());
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

	/**
	 * Each visible item followed by its sub-items; sub-items of an expanded header appear twice,
	 * once as rows and once from the header, so lookups take the first match.
	 */
	public List<Item> getAllItems() {
		List<Item> allItems = new ArrayList<Item>();
		for (Item item : menuItems) {
			allItems.add(item);
			allItems.addAll(item.subItems);
		}
		return allItems;
	}

    /**
     * Calendar items keep their state because their selection is stored per calendar; an id of 0
     * clears without checking anything.
     */
    public void updateCheckedItems(int itemId) {
        // clear all checks
        for (Item i : getAllItems()) {
            if (i instanceof CheckItem && !(i instanceof CalendarItem)) {
                ((CheckItem) i).checked = false;
            }
        }
        // set the given item as checked, if an id is given
        if (itemId != 0)
            setItemChecked(itemId, true);
    }
}
