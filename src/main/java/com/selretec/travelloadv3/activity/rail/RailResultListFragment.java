/*
 * Shows the outward or the return connections of the RailSearch singleton, picked by the
 * "outgoing" argument, under a header built from the first connection's from and to. onCreateView
 * fills the connections field and onActivityCreated then wraps that same list in the adapter, so
 * the fragment lifecycle order matters. A tap writes the chosen connection into the shared search
 * and opens the details list, passing the edit event on unchanged. A chosen outward connection
 * changes the fares that a later return list shows.
 */
package com.selretec.travelloadv3.activity.rail;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.MainActivity.OptionsMenuState;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.rail.RailConnection;
import com.selretec.travelloadv3.model.rail.RailSearch;

import java.util.ArrayList;

/**
 * Lists the outward or the return connections of the shared RailSearch; a tap chooses one and
 * opens its details.
 */
public class RailResultListFragment extends ListFragment {

	private static final String ARG_OUTGOING = "outgoing";
	private static final String ARG_EDIT_EVENT = "arg_edit_event";

	/**
	 * The shared search; outwardConnection set here is read by the return list's price lookup.
	 */
	private RailSearch search;
	private boolean outgoing;
	private ArrayList<RailConnection> connections;

	public static RailResultListFragment newInstance(boolean outgoing, TLEvent editEvent) {
		RailResultListFragment fragment = new RailResultListFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_OUTGOING, outgoing);
		args.putSerializable(ARG_EDIT_EVENT, editEvent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rail_result, container, false);
		search = RailSearch.getInstance();
		outgoing = getArguments().getBoolean(ARG_OUTGOING);
		// A missing entry becomes an empty list, so the adapter and onListItemClick never see
		// null.
		connections = search.connections.get(outgoing ? RailConnection.OUTWARD : RailConnection.RETURN);
		if (connections == null) {
			connections = new ArrayList<RailConnection>();
		}
		// The header stays as inflated when there are no connections.
		if (!connections.isEmpty()) {
			RailConnection first = connections.get(0);
			((TextView) view.findViewById(R.id.textView1)).setText(getString(outgoing ? R.string.rail_outward
					: R.string.rail_return) + ": " + first.fromLocation + " - " + first.toLocation);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<RailConnection>(getActivity(), R.layout.rail_results_list_item, connections) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list passes one in.
				View v = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.rail_results_list_item, parent, false);
				RailConnection c = getItem(position);
				((TextView) v.findViewById(R.id.textView1)).setText(c.departurTime + " - " + c.arrivalTime);
				((TextView) v.findViewById(R.id.textView2)).setText(getString(R.string.rail_duration) + " " + c.duration);
				((TextView) v.findViewById(R.id.textView3)).setText(getString(R.string.rail_changes) + " " + c.changes);
				((TextView) v.findViewById(R.id.textView5)).setText(c.using);
				// A return fare may depend on the chosen outward connection, keyed by its index.
				String price = c.price;
				// Example: with outward connection index 2 chosen and a return fare map holding
				// "2", that fare replaces c.price; with no entry, or before any outward choice,
				// the default price stays.
				if (c.isReturn && search.outwardConnection != null
						&& c.prices.containsKey(String.valueOf(search.outwardConnection.index))) {
					price = c.prices.get(String.valueOf(search.outwardConnection.index));
				}
				TextView priceView = (TextView) v.findViewById(R.id.textView4);
				// An empty price hides the price row instead of showing the label alone.
				priceView.setVisibility(price.length() > 0 ? View.VISIBLE : View.GONE);
				priceView.setText(getString(R.string.rail_con_ab) + " " + price);
				return v;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter shows connections in list order, so the row position is the list index.
		RailConnection connection = connections.get(position);
		if (outgoing) {
			search.outwardConnection = connection;
		} else {
			search.returnConnection = connection;
		}
		// The outgoing flag tells the details which of the two chosen connections to show.
		RailDetailsListFragment details = RailDetailsListFragment.newInstance(outgoing,
				(TLEvent) getArguments().getSerializable(ARG_EDIT_EVENT));
		((MainActivity) getActivity()).commitFragmentToMaster(0, details, R.string.itin_add_rail,
				OptionsMenuState.SHOW_NOTHING, "rail_details");
	}
}
