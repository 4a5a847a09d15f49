/*
 * Shows a train's stations in a list, with each station's time, delay and a segment of a drawn
 * route line, plus a "last update" label. The RailStats and TLEvent come in through the fragment
 * arguments. The reload menu item runs a RailStatsTask for the stored event. Its result arrives in
 * onRailStatsReceived, which swaps in a new adapter and refreshes the label.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.views.tasks.RailStatsTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment showing the stations and delays of a train.
 */
public class RailStatsFragment extends ListFragment implements RailStatsTask.RailStatsCallback
{

	private static final String TAG = "travelloadV3.RailStatsFragment";
	private RailStats stats;
	private static final String ARG_STATS = "stats";
	private static final String ARG_EVENT = "event";
	private TLEvent event;

	/**
	 * Both objects are stored as Serializable arguments, so onCreate can read them back after the
	 * fragment is recreated.
	 */
	public static RailStatsFragment newInstance(RailStats stats, TLEvent event)
	{
		RailStatsFragment fragment = new RailStatsFragment();
		Bundle arg = new Bundle();
		arg.putSerializable(ARG_STATS, stats);
		arg.putSerializable(ARG_EVENT, event);
		fragment.setArguments(arg);
		return fragment;
	}

	public RailStatsFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Tracking.track(Tracking.TRACK_KEYS.RAILSTATS);
		
		// Without arguments, stats and event stay null, and onCreateView returns the bare layout
		// with no adapter.
		if (getArguments() != null)
		{
			stats = (RailStats) getArguments().getSerializable(ARG_STATS);
			event = (TLEvent) getArguments().getSerializable(ARG_EVENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_railstats, container, false);

		if (stats != null)
		{
			// add stations to the list
			RailStatsListAdapter adapter = new RailStatsListAdapter(getActivity(), stats.stations);

			setListAdapter(adapter);
			
			setLastupdate(root, stats.timeStamp);
		}
		return root;
	}

	private void setLastupdate(View view, Date date)
	{
		TextView lastUpdate = (TextView) (view.findViewById(R.id.lastUpdate));
		
		// The label turns red when the data's timestamp is not from today's date.
		if (!DateUtils.equalDays(date, new Date()))
		{
			// older date -> show in red
			lastUpdate.setTextColor(getResources().getColor(R.color.red));
		}
		else
		{
			// today -> normal white color
			lastUpdate.setTextColor(getResources().getColor(R.color.white));
		}

		// Day.month.year followed by 24-hour hours:minutes, inserted into the stats_date string.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		lastUpdate.setText(String.format(getString(R.string.stats_date), sdf.format(date)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_reload:
				// This fragment is passed as the callback, so the reload result comes back through
				// onRailStatsReceived. The result of super is returned for every item, including
				// this one.
				new RailStatsTask(getActivity(), getFragmentManager(), this).execute(event);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRailStatsReceived(RailStats rail)
	{
		// A null result leaves the current list in place. The isAdded check prevents using
		// getActivity or getView once the fragment has been detached.
		if (rail != null)
		{
			if (isAdded())
			{
				stats = rail;

				RailStatsListAdapter adapter = new RailStatsListAdapter(getActivity(), stats.stations);

				setListAdapter(adapter);
				
				setLastupdate(getView(), stats.timeStamp);

			}
		}
	}

	public class RailStatsListAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		ArrayList<RailStation> items;

		public RailStatsListAdapter(Context context, ArrayList<RailStation> items)
		{
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled. Every branch below sets each text, label and colour, and
			// setRailLine resets the images, so a reused row keeps nothing from its previous
			// station.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.railstats_list_item, parent, false);
			}

			TextView time = (TextView) convertView.findViewById(R.id.textView1);
			ViewGroup timeBox = (ViewGroup) convertView.findViewById(R.id.relativeLayout1);
			TextView type = (TextView) convertView.findViewById(R.id.textView2);
			TextView name = (TextView) convertView.findViewById(R.id.textView3);
			TextView delay = (TextView) convertView.findViewById(R.id.textView4);
			TextView delayedTime = (TextView) convertView.findViewById(R.id.textView5);
			ImageView line1 = (ImageView) convertView.findViewById(R.id.imageView1);
			ImageView line2 = (ImageView) convertView.findViewById(R.id.imageView3);
			ImageView dot = (ImageView) convertView.findViewById(R.id.imageView2);

			final RailStation station = (RailStation) getItem(position);

			name.setText(station.name);

			if (station.userIsOnTrain)
			{
				timeBox.setBackgroundColor(getResources().getColor(R.color.main));
			}
			else
			{
				timeBox.setBackgroundColor(getResources().getColor(R.color.light_grey));
			}

			setRailLine(position, line1, line2, dot, station);

			// set departure and arrival time
			if (station.departureTime.length() > 0)
			{
				if (station.isStartStation)
				{
					// set departure
					type.setText(R.string.stats_rail_departure_target);
					time.setText(station.departureTime);
				}
				else
				if (station.isEndStation)
				{
					type.setText(R.string.stats_rail_arrival_target);
					time.setText(station.arrivalTime);
				}
				else
				{
					type.setText(R.string.stats_rail_departure);
					time.setText(station.departureTime);
				}
			}
			else
			{
				if (station.isEndStation)
				{
					type.setText(R.string.stats_rail_arrival_target);
				}
				else if (station.userIsOnTrain)
				{
					if (station.hasSuccessor)
					{
						type.setText(R.string.stats_rail_arrival);
					}
					else
					{
						type.setText(R.string.stats_rail_arrival);
					}
				}
				else
				{
					// before user
					type.setText(R.string.stats_rail_arrival);
				}
				time.setText(station.arrivalTime);
			}

			// set delay
			if (station.departureDelay.length() > 0 && !station.isEndStation)
			{
				delay.setText(station.departureDelay);
				if (station.departureDelay.equalsIgnoreCase("+0"))
				{
					delay.setTextColor(getResources().getColor(R.color.green));
				}
				else
				{
					delay.setTextColor(getResources().getColor(R.color.red));
				}
			}
			else if (station.arrivalDelay.length() > 0)
			{
				delay.setText(station.arrivalDelay);

				if (station.arrivalDelay.equalsIgnoreCase("+0"))
				{
					delay.setTextColor(getResources().getColor(R.color.green));
				}
				else
				{
					delay.setTextColor(getResources().getColor(R.color.red));
				}
			}
			else
			{
				delay.setText("");
				delay.setTextColor(getResources().getColor(R.color.green));
			}

			// set delayed time
			if (station.departureDelayedTime.length() > 0 && !station.isEndStation)
			{
				delayedTime.setText(station.departureDelayedTime);
			}
			else if (station.arrivalDelayedTime.length() > 0)
			{
				delayedTime.setText(station.arrivalDelayedTime);
			}
			else
			{
				delayedTime.setText("");
			}

			return convertView;
		}

		/**
		 * Starts from all-grey images, then hides the upper segment on the first row and the lower
		 * segment on the last. Stations where the user is on the train get partner images: a start
		 * station gets its lower segment and dot, an end station gets its upper segment and dot,
		 * and a station in between gets both segments. Example: in a 3-row list where the user
		 * rides from row 0 to row 2, the coloured line runs unbroken from row 0 to row 2.
		 */
		private void setRailLine(int position, ImageView line1, ImageView line2, ImageView dot, final RailStation station)
		{
			int line1Drawable = R.drawable.line_all_grey;
			int line2Drawable = R.drawable.line_all_grey;
			int dotDrawable = R.drawable.stop_all_grey;

			line1.setImageResource(line1Drawable);
			line2.setImageResource(line2Drawable);
			dot.setImageResource(dotDrawable);

			line1.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			line2.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);

			if (station.userIsOnTrain)
			{
				if (station.isStartStation)
				{
					line2Drawable = R.drawable.line_partner;
					dotDrawable = R.drawable.start_end_partner;

					dot.setImageResource(dotDrawable);
					line2.setImageResource(line2Drawable);
				}
				else if (station.isEndStation)
				{
					line1Drawable = R.drawable.line_partner;
					dotDrawable = R.drawable.start_end_partner;

					dot.setImageResource(dotDrawable);
					line1.setImageResource(line1Drawable);
				}
				else
				{
					line1Drawable = R.drawable.line_partner;
					line2Drawable = R.drawable.line_partner;
					dotDrawable = R.drawable.stop_partner;

					dot.setImageResource(dotDrawable);
					line1.setImageResource(line1Drawable);
					line2.setImageResource(line2Drawable);
				}
			}			
		}
	}
}
