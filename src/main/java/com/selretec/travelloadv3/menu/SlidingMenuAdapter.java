/*
 * Adapts a list of menu Items to ListView rows, choosing one of four layouts by item type: header,
 * plain entry, check entry or calendar entry. getView inflates a new row on every call, collects
 * its child views in a ViewHolder, then fills them from the item. Rows report as enabled only when
 * their item's enabled flag is set.
 */
package com.selretec.travelloadv3.menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.menu.items.SlidingMenuItem;

import java.util.ArrayList;

public class SlidingMenuAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "SlidingMenu.SlidingMenuAdapter"; 
	private final Context ctx;
	private final ArrayList<Item> menuItems;
	private final LayoutInflater inflater;
	
	public SlidingMenuAdapter(Context context, ArrayList<Item> items) {
		super();
		this.ctx = context;
		this.menuItems = items;
		inflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change if the list is reordered.
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return menuItems.get(position).enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = menuItems.get(position);
		// The holder lives only for this call and is not stored on the row.
		ViewHolder holder = new ViewHolder();
		// The first switch picks the layout and finds its views. The second casts the item to its
		// concrete type and fills those views, so each type must use the same views in both
		// switches.
		switch(item.getType()) {
		case HEADER:
			convertView = inflater.inflate(R.layout.sliding_menu_header, null);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			break;
		case ENTRY:
			convertView = inflater.inflate(R.layout.sliding_menu_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.slid_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			holder.secondLine = (TextView) convertView.findViewById(R.id.slid_second_line);
			break;
		case CHECK:
			convertView = inflater.inflate(R.layout.sliding_menu_check, null);
			holder.image = (ImageView) convertView.findViewById(R.id.slid_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			holder.secondLine = (TextView) convertView.findViewById(R.id.slid_second_line);
			holder.check = (ImageView) convertView.findViewById(R.id.slid_item_check);
			break;
		case CALENDAR:
			convertView = inflater.inflate(R.layout.sliding_menu_cal, null);
			holder.image = (ImageView) convertView.findViewById(R.id.slid_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.slid_item_text);
			holder.check = (ImageView) convertView.findViewById(R.id.slid_item_check);
			break;
		}
		
		switch(item.getType()) {
		case HEADER:
			HeaderItem header = (HeaderItem) item;
			holder.text.setText(header.text);
			break;
		case ENTRY:
			SlidingMenuItem entry = (SlidingMenuItem) item;
			holder.image.setImageResource(entry.icon);
			holder.text.setText(entry.text);
			setMenuSecondLine(holder, entry.secondLine);
			break;
		case CHECK:
			CheckItem check = (CheckItem) item;
			// An icon of 0 means none, so the image is removed from the layout instead of leaving
			// an empty slot.
			if (check.icon == 0) {
				holder.image.setVisibility(View.GONE);
			} else {
				holder.image.setImageResource(check.icon);
			}
			holder.text.setText(check.text);
			// Invisible rather than gone keeps the check mark's space, so unchecked rows stay
			// aligned.
			holder.check.setVisibility(check.checked ? View.VISIBLE : View.INVISIBLE);
			setMenuSecondLine(holder, check.secondLine);
			break;
		case CALENDAR:
			CalendarItem cal = (CalendarItem) item;
			Drawable circle  = ctx.getResources().getDrawable(R.drawable.calendar_circle);
			// Mutating gives this drawable its own state, so the color filter tints only this row
			// and not other uses of the same resource.
			circle = circle.mutate();
			circle.setColorFilter(cal.color, PorterDuff.Mode.MULTIPLY);
			holder.image.setImageDrawable(circle);
			holder.text.setText(cal.text);
			holder.check.setVisibility(cal.checked ? View.VISIBLE : View.INVISIBLE);
		}
		return convertView;
	}

	private void setMenuSecondLine(ViewHolder holder, String secondLine) {
		if (secondLine !=null && secondLine.length() > 0) {
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.secondLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.secondLine.setVisibility(View.VISIBLE);
			holder.secondLine.setText(secondLine);
		} else {
			holder.secondLine.setVisibility(View.GONE);
		}
	}

	class ViewHolder {
		ImageView background;
		ImageView image;
		TextView text;
		TextView secondLine;
		ImageView check;
	}
}
