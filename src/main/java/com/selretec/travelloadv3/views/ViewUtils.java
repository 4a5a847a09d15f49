package com.selretec.travelloadv3.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Utils for android views.
 * 
 */
public class ViewUtils {
	/**
	 * A view click lsitener that displays a popup menu when clicked.
	 * 
	 * @param <T>
	 *            The type of the items handled by the listener.
	 */
	@SuppressWarnings("unchecked")
	public static abstract class OnShowPopupClickListener<T> implements View.OnClickListener {
		private Context context;
		T[] items;
		private String[] titleRes;

		/**
		 * Create a new listener.
		 * 
		 * @param context
		 *            The contect.
		 * @param items
		 *            The items that will be linked to the menu items.
		 * @param titleRes
		 *            The titles of the appearing menu items.
		 */
		OnShowPopupClickListener(final Context context, final T[] items, final String[] titleRes) {
			this.context = context;
			this.items = items;
			this.titleRes = titleRes;
		}

		/**
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(final View v) {
			// A new menu is built on every click, so later changes to titleRes or items show up on
			// the next click.
			final PopupMenu popupMenu = new PopupMenu(context, v);
			// Each menu item's id is its array index. The click handler uses that id to index
			// items, so items needs at least as many entries as titleRes, or the lookup throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < titleRes.length; i++) {
				popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, titleRes[i]);
			}
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(final MenuItem item) {
					return onItemClicked(items[item.getItemId()]);
				}
			});
			popupMenu.show();
		}

		/**
		 * Is called when a menu item is clicked.
		 * 
		 * @param item
		 *            The selected item.
		 * @return true if the event is consumed, false otherwise.
		 */
		abstract boolean onItemClicked(T item);

	}
}
