package com.selretec.travelloadv3.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter for a mixed list of Item rows (section headers, entries); every row draws itself, and
 * views are recycled per Item.ItemType.
 */
public class ItemListAdapter extends ArrayAdapter<Item> {

	private final LayoutInflater inflater;

	public ItemListAdapter(Context context, List<Item> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(inflater, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return Item.ItemType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	/**
	 * Section headers report false, so they cannot be clicked or checked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}
}
