/*
 * Shows the expense records of one trip, lets the user rename the trip, and supports adding,
 * opening, deleting and sharing records. The trip id comes from the fragment arguments, and every
 * action loads the stored Message again rather than keeping a copy. Edits go back through
 * Message.save: the name when the fragment pauses, a new record on add, removals after a
 * confirmation dialog. After a delete, a sync task runs and then either redraws the list and total
 * or leaves the screen if the trip is gone. Back handling decides whether an unnamed trip may be
 * dropped.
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
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.expenses.Message;
import com.selretec.travelloadv3.model.expenses.Record;
import com.selretec.travelloadv3.model.expenses.Trip;
import com.selretec.travelloadv3.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ExpensesRecordListFragment extends ListFragment implements MainActivity.OnBackPressedListener {

	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Argument key for the trip id; onCreateView reads it into tripId.
	 */
	protected static final String ARG_TRIP_ID = "extra_trip_id";

	/**
	 * Set when the multi-choice action mode starts, so the add button can end selection mode
	 * before it opens a new record.
	 */
	public ActionMode actionMode;

	/**
	 * Filled in onCreateView; every later load, removal and sync lookup uses it.
	 */
	private String tripId;

	/**
	 * The id goes into the argument bundle rather than a field, so the platform can restore it
	 * when it recreates the fragment.
	 */
	public static ExpensesRecordListFragment newInstance(String tripId) {
		ExpensesRecordListFragment fragment = new ExpensesRecordListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TRIP_ID, tripId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		tripId = getArguments().getString(ARG_TRIP_ID);
		Trip trip = Message.load(this).getTrip(tripId);
		View view = inflater.inflate(R.layout.expenses_records_list, container, false);
		View addButton = view.findViewById(R.id.addLinearLayout);
		addButton.setOnClickListener(addRecordOnclickListener);

		AutoCompleteTextView textView = (AutoCompleteTextView) view.findViewById(R.id.name);
		textView.setText(trip.name);
		List<String> list = new ArrayList<String>();
		// Autocomplete suggestions are the names of itinerary ranges whose isFuture() returns
		// true; other ranges are skipped.
		for (TLTripNamedRange range : TLItinerary.getFutureItinerary().tns) {
			if (range.isFuture()) {
				list.add(range.nam);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_dropdown_item_1line, list);
		textView.setAdapter(adapter);
		// With a threshold of 1, suggestions appear after the first typed character.
		textView.setThreshold(1);
		// The soft keyboard is hidden only when the trip already has a name; an unnamed trip
		// leaves the keyboard state unchanged so the user can type a name.
		if (!"".equals(trip.name)) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		updateView(view, trip);
		return view;
	}

	private void updateView(View view, Trip trip) {
		// Records flagged for removal are dropped before the adapter is built, so they never
		// appear in the list or the total.
		trip.removeRecordsMarkedRemove();
		setListAdapter(new RecordListAdapter(getActivity(),	trip));
		
		// calculate totals
		TextView totalTextView = (TextView) view.findViewById(R.id.totalTextView);		
		// Gross total with two decimals and the currency symbol; a total of 12.5 is shown as
		// "12.50" followed by the symbol.
		totalTextView.setText(String.format("%.2f %s",trip.getBruttoAmount(),Record.getCurrencySymbol()));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Multiple-modal mode starts the contextual action mode on long press. It is set here
		// because the list view exists only after onCreateView.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new MultiChoiceModeListenerImplementation());

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
				// getView stores each row's Record as its view tag, which is how a click finds the
				// record id.
				showRecord(((Record) view.getTag()).id);
			}
		});
	}
	
	@Override
	public void onPause() {
		// Loads the stored data again and saves only when the text field differs from the stored
		// name. A null trip, for example one removed in onBackPressed, is skipped.
		Message message = Message.load(this);
		Trip trip = message.getTrip(tripId);
        EditText name = (EditText) getView().findViewById(R.id.name);
        String newName = name.getText().toString();
        if (trip != null && !newName.equals(trip.name)) {
        	trip.name = newName;
			message.setTripChanged(trip);
			message.save(this);        	
        }
		super.onPause();
	}

	protected class MultiChoiceModeListenerImplementation implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu was not changed.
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
			RecordListAdapter adapt = (RecordListAdapter) getListAdapter();
			SparseBooleanArray selectedItems = getListView().getCheckedItemPositions();
			List<Record> selectionList = new LinkedList<Record>();
			// Builds the list of Record objects at the checked positions.
			for (int i=0;i<selectedItems.size();i++) {
				// unchecked positions stay in the array with a false value
				if (selectedItems.valueAt(i)) {
					Record notice = (Record) adapt.getItem(selectedItems.keyAt(i));
					selectionList.add(notice);
				}
			}
			switch(item.getItemId()){
				case R.id.action_delete:
					contextDeleteRecords(selectionList);
					// Finishing the mode here does not wait for the dialog; the selected records
					// are already captured in the list passed in.
					mode.finish();
					break;
				case R.id.action_share:
					contextExportRecords(selectionList);
					mode.finish();															 
					break;					
				// Select all checks every row and keeps the action mode open.
				case R.id.action_select_all:
			         for (int pos=0; pos<getListView().getCount(); pos++) {
			    	     getListView().setItemChecked(pos, true);
			         }
					break;
				default:
					// Returning false lets other handlers deal with unknown menu items.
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
	 * Deletion runs only on the positive button. It removes each record by id from this trip,
	 * saves, and then syncs, and the sync decides how the screen is refreshed.
	 */
	private void contextDeleteRecords(final Collection<Record> records) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
					Message message = Message.load(ExpensesRecordListFragment.this);
					for (Record Record : records) {
						message.removeRecord(tripId, Record.id);
					}
					message.save(ExpensesRecordListFragment.this);
					syncExpenses();						    	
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
	 * Shares the selected records: image files that exist on disk become content URIs, and the CSV
	 * holds the trip header row plus one line per record. The mail name joins record names, so
	 * "Taxi" and "Hotel" become "Taxi, Hotel" once the trailing ", " is cut off.
	 */
	private void contextExportRecords(final Collection<Record> records) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (Record r : records) {
			if (r.getImageFile().exists()) {
				uris.add(Uri.parse(com.dalrotia.cmt.FileProvider.CONTENT_URI + r.getImageFile().getName()));
			}
		}
		List<String[]> csv = new LinkedList<String[]>();
		csv.add(Trip.getCsvHeader());
		for (Record r : records) {
			csv.add(r.getCsvLine());
		}

		String name = "";
		for (Record r : records) {
			name += r.name + ", ";
		}
		ExpensesTripListFragment.contextExport(getActivity(), name.substring(0, name.length() - 2), csv, uris);
	}

    /**
     * Reads trip.records directly; a null records list counts as zero rows.
     */
    private class RecordListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Trip trip;

        public RecordListAdapter(Context ctx, Trip trip) {

            inflater = LayoutInflater.from(ctx);
            this.trip = trip;
        }

        @Override
        public int getCount() {
            return trip.records == null ? 0 : trip.records.size();
        }

        @Override
        public Object getItem(int position) {
            return trip.records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a new row is inflated.
            if (convertView == null) {
        		convertView = inflater.inflate(R.layout.expenses_list_item, parent, false);
            }

            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

            Record record = (Record) getItem(position);
          
            convertView.setTag(record);

    		text1.setText(record.name);
    		text2.setText(String.format("%.2f %s",record.total,Record.getCurrencySymbol()));
            return convertView;
        }
    }

	/**
	 * Ends any open action mode, creates and saves a new record in this trip, then opens it for
	 * editing.
	 */
	View.OnClickListener addRecordOnclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (actionMode != null) {
				actionMode.finish();
			}
			Message message = Message.load(ExpensesRecordListFragment.this);
			String recordId = message.createRecord(tripId).id;
			message.save(ExpensesRecordListFragment.this);
			showRecord(recordId);
		}
	};

    /**
     * Replaces the master pane through MainActivity with the detail fragment for one record of
     * this trip.
     */
    private void showRecord(String recordId) {
    	ExpensesRecordFragment fragment = ExpensesRecordFragment.newInstance(tripId, recordId);
        MainActivity main = (MainActivity)getActivity();
        main.commitFragmentToMaster(R.id.menu_expenses, fragment, R.string.expenses_receipt, MainActivity.OptionsMenuState.SHOW_EXPENSES, "expenses_record");
    }

    /**
     * Runs a sync with both flags false. Afterwards the list and total are rebuilt from the synced
     * trip, or the back stack is popped when the trip no longer exists.
     */
    private void syncExpenses() {
    	new SyncExpensesTask(this, false, false) {
    		@Override
    		public void onPostExecute(Message message, Fragment fragment, Activity activity) {
    			super.onPostExecute(message, fragment, activity);
    			Trip trip = message.getTrip(tripId);
    			if (trip != null) {
    				updateView(ExpensesRecordListFragment.this.getView(), trip);
    			} else {
    				ExpensesRecordListFragment.this.getActivity().getSupportFragmentManager().popBackStack();
    			}
    		}
    	}.execute();
	}
    
	/**
	 * Returning true consumes the back press. With an empty name, a trip that has records keeps
	 * the user here and shows an error, and a trip with no records is removed and saved before
	 * leaving. With a non-empty name, back proceeds and onPause stores the name.
	 */
	@Override
	public boolean onBackPressed() {
		View view = getView();
        EditText name = (EditText) view.findViewById(R.id.name);
        if ("".equals(name.getText().toString())) {
        	Message message = Message.load(this);
    		Trip trip = message.getTrip(tripId);
        	if (trip.records != null && !trip.records.isEmpty()) {
        		ErrorUtils.showInfo(getFragmentManager(), R.string.expenses_trip_name_err);
        		return true;
        	}
        	message.removeTrip(tripId);
        	message.save(this);
        	return false;
        }
        return false;
	};
    
}
