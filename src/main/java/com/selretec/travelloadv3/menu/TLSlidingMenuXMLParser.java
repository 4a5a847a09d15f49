package com.selretec.travelloadv3.menu;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.menu.items.SlidingMenuItem;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads a sliding menu from a plain menu resource into the menu/items model. Expected shape:
 *
 * <pre>
 * &lt;menu&gt;
 *     &lt;!-- an item holding a sub-menu is a HeaderItem; its items become subItems,
 *          android:checked="true" makes it start expanded --&gt;
 *     &lt;item android:id="@+id/menu_x_header" android:title="@string/..." android:checked="true"&gt;
 *         &lt;menu&gt;
 *             &lt;item ... /&gt;
 *         &lt;/menu&gt;
 *     &lt;/item&gt;
 *     &lt;!-- android:checkable="true" is a CheckItem: android:checked = checked,
 *          android:titleCondensed = prefName (SharedPreferences key of the check) --&gt;
 *     &lt;item android:id="@+id/menu_y" android:title="@string/..." android:icon="@drawable/..."
 *         android:checkable="true" android:checked="false" android:titleCondensed="y" /&gt;
 *     &lt;!-- any other item is a SlidingMenuItem --&gt;
 *     &lt;item android:id="@+id/menu_z" android:title="@string/..." android:icon="@drawable/..." /&gt;
 * &lt;/menu&gt;
 * </pre>
 *
 * android:enabled (default true) sets Item.enabled on every kind. Headers nest one level deep.
 */
public class TLSlidingMenuXMLParser {

	private static final String TAG = "travelloadV3.TLSlidingMenuXMLParser";
	private static final String NS = "http://schemas.android.com/apk/res/android";

	private final Resources res = TLApplication.getAppContext().getResources();

	/**
	 * Returns the top-level rows in resource order; the rows of a sub-menu sit in their header's
	 * subItems. A resource that cannot be read gives the rows read up to the error.
	 */
	public Collection<Item> parseXml(int menuResId) {
		List<Item> items = new ArrayList<Item>();
		// The item whose sub-menu is open, and the list new items go to.
		LinkedList<Item> open = new LinkedList<Item>();
		List<Item> target = items;
		Item last = null;
		XmlResourceParser parser = res.getXml(menuResId);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG && "item".equals(name)) {
					last = readItem(parser);
					target.add(last);
				} else if (event == XmlPullParser.START_TAG && "menu".equals(name) && last != null) {
					// A sub-menu turns the item before it into a header.
					HeaderItem header = toHeader(last);
					target.set(target.size() - 1, header);
					open.push(header);
					target = header.subItems;
					last = null;
				} else if (event == XmlPullParser.END_TAG && "menu".equals(name) && !open.isEmpty()) {
					open.pop();
					target = open.isEmpty() ? items : open.peek().subItems;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parseXml " + menuResId, e);
		} finally {
			parser.close();
		}
		return items;
	}

	private Item readItem(XmlResourceParser parser) {
		String text = getText(parser, "title");
		int icon = parser.getAttributeResourceValue(NS, "icon", 0);
		boolean checked = parser.getAttributeBooleanValue(NS, "checked", false);
		Item item;
		if (parser.getAttributeBooleanValue(NS, "checkable", false)) {
			CheckItem check = new CheckItem();
			check.text = text;
			check.icon = icon;
			check.checked = checked;
			check.prefName = getText(parser, "titleCondensed");
			item = check;
		} else {
			SlidingMenuItem entry = new SlidingMenuItem();
			entry.text = text;
			entry.icon = icon;
			// Kept for toHeader, in case a sub-menu follows.
			entry.expand = checked;
			item = entry;
		}
		item.resid = parser.getAttributeResourceValue(NS, "id", -1);
		item.enabled = parser.getAttributeBooleanValue(NS, "enabled", true);
		return item;
	}

	private HeaderItem toHeader(Item item) {
		HeaderItem header = new HeaderItem();
		header.resid = item.resid;
		header.enabled = item.enabled;
		header.expand = item.expand;
		header.text = item instanceof CheckItem ? ((CheckItem) item).text : ((SlidingMenuItem) item).text;
		return header;
	}

	/**
	 * An attribute holds either a string resource or literal text.
	 */
	private String getText(XmlResourceParser parser, String attr) {
		int resId = parser.getAttributeResourceValue(NS, attr, 0);
		return resId != 0 ? res.getString(resId) : parser.getAttributeValue(NS, attr);
	}
}
