/*
 * Lists all expense trips with their gross totals and lets the user add, open, delete and share
 * trips. The list is filled from the stored Message when the view is created, then replaced after
 * each sync: the first start of an instance syncs with both flags true, and later starts with both
 * flags false. Delete and add write through Message.save before the list is refreshed or the
 * record list opens. The static contextExport writes a CSV file and hands it to an email, together
 * with any receipt images; the record list fragment uses it too.
 */
package com.selretec.travelloadv3.activity.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.FragmentCallback;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.MapFragment;
import com.selretec.travelloadv3.model.expenses.Message;
import com.selretec.travelloadv3.model.expenses.Record;
import com.selretec.travelloadv3.model.expenses.Trip;
import com.selretec.travelloadv3.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ExpensesTripListFragment extends ListFragment {

	private final String TAG = getClass().getSimpleName();
	
	public ActionMode actionMode;
	/**
	 * Stays true for the lifetime of this instance, so returning from the record list does not
	 * repeat the first sync.
	 */
	boolean initialized = false;

	/**
	 * Replaced after every sync that returns trips.
	 */
	private Message message;

	public static MapFragment newInstance() {
		MapFragment fragment = new MapFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.expenses_trip_list, container, false);
		View addButton = view.findViewById(R.id.addLinearLayout);
		addButton.setOnClickListener(addTripOnclickListener);

		// The adapter is set only when loading gives a message with trips; otherwise the list
		// stays empty until a sync supplies data.
		message = Message.load(this);
		if (message != null && message.trips != null) {
			setListAdapter(new TripListAdapter(getActivity(), message.trips));
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The hosting activity must implement FragmentCallback, otherwise this cast throws
		// ClassCastException.
		FragmentCallback callback = (FragmentCallback) getActivity();
        callback.onMasterFragmentStart(R.id.menu_expenses);

    	if (!initialized) {
			syncExpenses(true, true);
			initialized = true;
    	} else {
    		syncExpenses(false, false);
    	}

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new MultiChoiceModeListenerImplementation());

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
				// Each row carries its Trip as the view tag, set in getView.
				showRecordList(((Trip) view.getTag()).id);
			}
		});
	}

	protected class MultiChoiceModeListenerImplementation implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu was not changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;
			mode.getMenuInflater().inflate(R.menu.menu_expenses_contextual, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			TripListAdapter adapt = (TripListAdapter) getListAdapter();
			SparseBooleanArray selectedItems = getListView().getCheckedItemPositions();
			List<Trip> selectionList = new LinkedList<Trip>();
			// Collects the Trip at each checked position.
			for (int i=0;i<selectedItems.size();i++) {
				// unchecked positions stay in the array with a false value
				if (selectedItems.valueAt(i)) {
					Trip trip = (Trip) adapt.getItem(selectedItems.keyAt(i));
					selectionList.add(trip);
				}
			}
			switch(item.getItemId()){
				case R.id.action_delete:
					contextDeleteTrips(selectionList);
					// The confirmation dialog is still open when the mode ends; the selected trips
					// are already captured.
					mode.finish();
					break;
				case R.id.action_share:
					contextExportTrips(selectionList);
					mode.finish();
					break;					
				case R.id.action_select_all:
			         // Checks every row and leaves the action mode open.
			         for (int pos=0; pos<getListView().getCount(); pos++) {
			    	     getListView().setItemChecked(pos, true);
			         }
			         break;
				default:
					handled = false;
					break;
			}
			return handled;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
				boolean checked) {
		}
	};

	/**
	 * Only the positive button acts: it removes each selected trip by id, saves, then syncs
	 * without forcing, which rebuilds the list.
	 */
	private void contextDeleteTrips(final Collection<Trip> trips) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
					Message message = Message.load(ExpensesTripListFragment.this);
					for (Trip trip : trips) {
						message.removeTrip(trip.id);
					}
					message.save(ExpensesTripListFragment.this);
					syncExpenses(false, false);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.are_you_sure)
		    .setPositiveButton(R.string.yes, dialogClickListener)
		    .setNegativeButton(R.string.no, null)
		    .show();
	}

	/**
	 * Gathers the images of all records in the selected trips, skipping trips with no records list
	 * and files that do not exist. The CSV is one header row followed by each trip's lines, and
	 * the name joins trip names with ", ".
	 */
	private void contextExportTrips(final Collection<Trip> trips) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (Trip trip : trips) {
			if (trip.records != null) {
				for (Record r : trip.records) {
					if (r.getImageFile().exists()) {
						uris.add(Uri.parse(com.dalrotia.cmt.FileProvider.CONTENT_URI + r.getImageFile().getName()));
					}
				}
			}
		}
		List<String[]> csv = new LinkedList<String[]>();
		csv.add(Trip.getCsvHeader());
		for (Trip trip : trips) {
			csv.addAll(trip.getCsvLines());
		}
		
		String name = "";
		for (Trip trip : trips) {
			name += trip.name + ", ";
		}
		contextExport(getActivity(), name.substring(0, name.length() - 2), csv, uris);
	}

	/**
	 * Writes the CSV rows to the private file export.csv, closes it, adds its content URI after
	 * the image URIs, and opens an email whose subject is the name, " - " and the expenses label.
	 * If the file cannot be opened, the error is printed and no email is sent. The finally block
	 * closes the writer and stream in case the try body ends early.
	 */
	public static void contextExport(Activity activity, String name, List<String[]> csv, ArrayList<Uri> uris) {
		FileOutputStream fos = null;
		CSVWriter writer = null;
		try {
			// Removes any earlier export before writing the new one.
			new File(activity.getFilesDir(), "export.csv").delete();
			fos = activity.openFileOutput("export.csv", Context.MODE_PRIVATE);
			writer = new CSVWriter(new OutputStreamWriter(fos));
			writer.writeAll(csv);
			try {
			    writer.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			try {
			    fos.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			// The CSV URI is added last, so the attachments are the images followed by the
			// spreadsheet.
			uris.add(Uri.parse(com.dalrotia.cmt.FileProvider.CONTENT_URI + "export.csv"));			
			Utils.email(activity, "", "", name + " - " + activity.getString(R.string.tools_expenses), "", uris);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
				    writer.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
				    fos.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
		}
	}

    /**
     * Wraps the list it is given, so its rows follow that list as it stands.
     */
    private class TripListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Trip> list;

        public TripListAdapter(Context ctx, List<Trip> list) {

            inflater = LayoutInflater.from(ctx);
            this.list = list;
        }

        @Override
        public int getCount() {
    		return list.size();
        }

        @Override
        public Object getItem(int position) {
    		return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
        		convertView = inflater.inflate(R.layout.expenses_list_item, parent, false);
            }

            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

            Trip trip = (Trip) getItem(position);
          
            convertView.setTag(trip);

            text1.setText(trip.name);
            // Gross total of the trip, in the same format as the record list total.
            text2.setText(String.format("%.2f %s",trip.getBruttoAmount(),Record.getCurrencySymbol()));            
            return convertView;
        }
    }

	/**
	 * Ends any open action mode, creates and saves an empty trip, then opens its record list.
	 */
	View.OnClickListener addTripOnclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (actionMode != null) {
				actionMode.finish();
			}
			Message message = Message.load(ExpensesTripListFragment.this);
			String tripId = message.createTrip().id;
			message.save(ExpensesTripListFragment.this);
			showRecordList(tripId);
		}
	};

    /**
     * After the sync, items marked for removal are dropped from the returned message, and then
     * both the cached message and the adapter are replaced. A null message or null trips leaves
     * the current list as it is.
     */
    private void syncExpenses(boolean force, boolean background) {
    	// Synchronize expenses
    	new SyncExpensesTask(this, force, background) {
    		@Override
    		public void onPostExecute(Message message, Fragment fragment, Activity activity) {
    			super.onPostExecute(message, fragment, activity);
    			if (message != null && message.trips != null) {
    				message.removeItemsMarkedRemove();
    				ExpensesTripListFragment.this.message = message;
    				ExpensesTripListFragment.this.setListAdapter(new TripListAdapter(ExpensesTripListFragment.this.getActivity(), message.trips));
    			}
    		}
    	}.execute();
    }

    /**
     * Opens the record list for the given trip in the master pane.
     */
    public void showRecordList(String tripId) {
    	MainActivity main = (MainActivity)getActivity();
    	ExpensesRecordListFragment fragment = ExpensesRecordListFragment.newInstance(tripId);
        main.commitFragmentToMaster(R.id.menu_expenses, fragment, R.string.expenses_receipts, MainActivity.OptionsMenuState.SHOW_EXPENSES, "expenses_records");
    }

}
