/*
 * Creates a named itinerary date range, or renames and re-dates one passed in through newInstance.
 * The from and to calendars are shared by the date-picker listeners, the plus/minus day buttons
 * and the number picker in ViewHolder, and the listeners keep from on or before to. The add button
 * validates the name and starts AddUpdateNamedItineraryTask. That task formats the range as
 * yyyy-MM-dd and sends it with an HTTP GET. On a create it reads the new id from the reply and
 * creates an expenses trip; on an update it renames the trip. The host activity must implement
 * FragmentCallback and is also cast to MainActivity.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.expenses.SyncExpensesTask;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.expenses.Message;
import com.selretec.travelloadv3.model.expenses.Trip;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.NumberPickerView;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewNamedItineraryFragment extends Fragment
{
    private static final String TAG = NewNamedItineraryFragment.class.getSimpleName();
	/**
	 * Bundle key for the optional TLTripNamedRange being edited.
	 */
	private static final String 		  ARG_NAMED_ITINERARY 				= "arg_named_itinerary";

    /* data */ 
	private TLTripNamedRange 	namedItinerary;
	/**
	 * Start and end of the range, defaulted in onCreate and overwritten by initArguments when an
	 * itinerary is passed.
	 */
	private Calendar 			from;
	private Calendar 			to;

    /* views */
	private ViewHolder viewHolder = new ViewHolder();

    /**
     * True if this fragment is running
     */
    private boolean isRunning;
	
	/**
	 * Passing null means a new range is created, because namedItinerary then stays null and the
	 * task gets no id.
	 */
	public static NewNamedItineraryFragment newInstance(TLTripNamedRange namedItinerary) 
	{
		NewNamedItineraryFragment fragment = new NewNamedItineraryFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable(ARG_NAMED_ITINERARY, namedItinerary);
		fragment.setArguments(arguments);
		
		return fragment; 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Default range is today through tomorrow, which shows as two days inclusive.
		from = Calendar.getInstance();
		to = Calendar.getInstance();
		to.add(Calendar.DAY_OF_MONTH, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_named_itinerary_new, null);
		// Try to disable auto focus
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		viewHolder.findViews(view);
		viewHolder.initViews();
		
		// Must run after findViews/initViews because it writes into name and addButton, and before
		// updateViews so the passed dates are displayed.
		initArguments();
		
		viewHolder.updateViews();

		return view;
	}
	

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails fast here so the FragmentCallback cast in onStart cannot fail later.
        if (!(activity instanceof FragmentCallback))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_named_range_new);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
        isRunning = true;
		// Redraws dates and day count, since from/to may have changed while paused.
		viewHolder.updateViews();
	}

    @Override
    public void onPause() 
    {
        super.onPause();
        isRunning = false;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case R.id.menu_calendar:
			// The calendar menu item opens the same start-date picker as tapping the date area.
			new OnBeginDateClickListener().onClick(item.getActionView());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Initialisation based on a passed named itinerary. 
	 */
	private void initArguments()
	{
		// The namedItinerary == null check reads the arguments only once, so a rebuilt view does
		// not reset dates the user already changed.
		if (getArguments() != null && namedItinerary == null)
		{
			namedItinerary = (TLTripNamedRange)getArguments().getSerializable(ARG_NAMED_ITINERARY);
			
			if (namedItinerary != null)
			{
				from.setTime(namedItinerary.getStartDate());
				to.setTime(namedItinerary.getEndDate());
				
				viewHolder.name.setText(namedItinerary.nam);
				viewHolder.addButton.setText(R.string.itin_named_add_button_change);
			}
		}
	}
	
	private final class OnBeginDateClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity)getActivity()).showDatePicker(from, new DatePickerFragment.OnDateChangeListener()
			{
				@Override
				public void onSelectedDayChange(int year, int month, int day) 
				{
					from.set(year, month, day);
					// A start after the end pushes the end to the next day, e.g. end 5th, start
					// picked as 7th gives end 8th.
					if ( from.after(to)) {
						to.setTime(from.getTime());
						to.add(Calendar.DAY_OF_MONTH, 1);
					}
					viewHolder.updateViews();
				}
			});
		}
	}
	
	private final class OnEndDateClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
            // Removes the day-count listener while the picker opens; updateViews below installs a
            // fresh one.
            viewHolder.numberPicker.setOnValueChangeListener(null);
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity)getActivity()).showDatePicker(to, new DatePickerFragment.OnDateChangeListener()
			{
				@Override
				public void onSelectedDayChange(int year, int month, int day) 
				{
					to.set(year, month, day);
					// An end before the start pulls the start back one day before it, e.g. start
					// 7th, end picked as 4th gives start 3rd.
					if ( to.before(from)) {
						from.setTime(to.getTime());
						from.add(Calendar.DAY_OF_MONTH, -1);
					}
					viewHolder.updateViews();
				}
			});
			viewHolder.updateViews();
		}
	}

	class ViewHolder 
    {
        LinearLayout 			dateContainer;
        ClearableEditText  		name;
        private TextView		beginDateButtonText;
        ViewGroup				beginDateButtonContainer;
        private TextView		endDateButtonText;
        ViewGroup				endDateButtonContainer;
        TextView                infoText;
        Button                  addButton;
        NumberPickerView		numberPicker;
        private ImageButton		daysPlusButton;
        private ImageButton		daysMinusButton;
        private TextView		daysText;
        
        void findViews(View view) 
        {
            dateContainer = (LinearLayout)view.findViewById(R.id.date_container);
            name = (ClearableEditText)view.findViewById(R.id.name);
            beginDateButtonContainer = (ViewGroup)view.findViewById(R.id.start_date_button_container);
            beginDateButtonText = (TextView)view.findViewById(R.id.start_date_button_text);

            endDateButtonContainer = (ViewGroup)view.findViewById(R.id.end_date_button_container);
            endDateButtonText = (TextView)view.findViewById(R.id.end_date_button_text);
            
            infoText = (TextView)view.findViewById(R.id.infobox);

            addButton = (Button)view.findViewById(R.id.button_add);

			numberPicker = (NumberPickerView)view.findViewById(R.id.numberPicker1);
			daysPlusButton = (ImageButton)view.findViewById(R.id.days_plus);
			daysMinusButton = (ImageButton)view.findViewById(R.id.days_minus);
			daysText = (TextView)view.findViewById(R.id.days_duration);

        }
        
        void initViews()
        {
            dateContainer.setOnClickListener(new OnBeginDateClickListener());
            name.setHint(R.string.itin_named_add_hint);
            name.setEditId(R.id.clearable1);
            name.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            beginDateButtonContainer.setOnClickListener(new OnBeginDateClickListener());
            endDateButtonContainer.setOnClickListener(new OnEndDateClickListener());
            // One is the smallest day count, because the count includes both the start and end
            // days.
            numberPicker.setMinValue(1);
           
			daysPlusButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					to.add(Calendar.DAY_OF_MONTH, 1);
					viewHolder.updateDateTime();
				}
			});

			daysMinusButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Undoes the step if the end would fall before the start; from equal to to is
					// allowed, so from 3rd, to 3rd stays at 3rd.
					to.add(Calendar.DAY_OF_MONTH, -1);
					if ( from.after(to)) { // NOT allowed
						to.add(Calendar.DAY_OF_MONTH, 1);
					}
					viewHolder.updateDateTime();
				}
			});

            addButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View arg0) 
                {
                    Utils.hideKeyboard(getActivity(), viewHolder.name.getEditText());

                    // A null id makes the task create a new range; the passed itinerary's tid
                    // makes it update that one.
                    String updateId = null;
                    if (namedItinerary != null)
                    {
                        updateId = namedItinerary.tid;
                    }
                    if (isValid())
                    {
                        // Passes the fragment's own calendars; the task constructor formats them
                        // at once into date strings.
                        new AddUpdateNamedItineraryTask(name.getText().toString(), NewNamedItineraryFragment.this.from, NewNamedItineraryFragment.this.to, updateId).execute();
                    }
                }
            });
        }
        
        protected boolean isValid() 
        {
            boolean isValid = true;

            String trimmedName = name.getText().toString().trim();

            // A blank or whitespace-only name sets an error on the field, and no request is sent.
            if ("".equals(trimmedName))
            {
                name.getEditText().setError(getString(R.string.mandatory_field));
                isValid = false;
            }

            return isValid;
        }
        
        void updateViews() 
        {
            updateDateTime();
        }
		
		private void updateDateTime()
		{
			TextView date_header_title_view = (TextView) dateContainer.findViewById(R.id.date_header_title);
			date_header_title_view.setText(DateUtils.getWeekdayString(from.getTime()));
			
			TextView date_header_title_view_right = (TextView) dateContainer.findViewById(R.id.date_header_title_right);
			date_header_title_view_right.setText(DateUtils.getDateString(from.getTime()));
			
			DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
			
			beginDateButtonText.setText(df.format(from.getTime()));
			
			endDateButtonText.setText(df.format(to.getTime()));
			
			// Inclusive day count: from 3rd to 5th gives 1 + 2 = 3.
			int daysBetween = 1 + DateUtils.julianDay(to) - DateUtils.julianDay(from);
			daysText.setText(getResources().getString(R.string.itin_named_add_duration, daysBetween));
            // The listener is cleared while the value is set and then reattached, so the value set
            // here is not fed back through the handler below.
            numberPicker.setOnValueChangeListener(null);
			numberPicker.setValue(daysBetween);
            numberPicker.setOnValueChangeListener(new NumberPickerView.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberPickerView picker, int newVal)
                {
                    // Ignores changes while paused, so from/to move only while the fragment is
                    // resumed.
                    if (isRunning)
                    {
                        // Recomputes the end from the start: value 3 with start 3rd gives end 5th.
                        // The year is then capped at 3000.
                        to.setTime(from.getTime());
                        to.add(Calendar.DAY_OF_MONTH, newVal-1);
                        if (to.get(Calendar.YEAR) > 3000 )
                        {
                            to.set(Calendar.YEAR,  3000);
                        }
                        viewHolder.updateViews();
                    }
                }
            });
			
			
		}
    }

    public class AddUpdateNamedItineraryTask extends SimpleAsyncTask<Void, Void, Boolean>
    {
        private TLTripNamedRange range;

        public AddUpdateNamedItineraryTask(final String name, final Calendar from, final Calendar to, final String updateId)
        {
            super(NewNamedItineraryFragment.this, true);
            // Locale.US keeps the yyyy-MM-dd strings in ASCII digits whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            range = new TLTripNamedRange();
            range.nam = name;
            range.sta = sdf.format(from.getTime());
            range.end = sdf.format(to.getTime());
            range.tid = updateId;
        }

        @Override
        public Boolean doInBackground() throws Exception
        {
            String url = URLUtils.getAddUpdateNamedItineraryUrl(range);
            String httpResult = HttpUtils.doHttpGet(url);
            // Checks the reply for an error before it is parsed or anything is changed locally.
            ErrorUtils.checkXMLError(httpResult, url);
            // tid is null only on a create; the id attribute of the first "ok" element becomes the
            // tid, so onPostExecute passes a range that carries its id.
            if (range.tid == null)
            {
                // This is the case where we've just created an itinerary name.
                // We'll need the id.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(httpResult));
                Document doc = db.parse(is);

                NodeList nodes = doc.getElementsByTagName("ok");

                range.tid = nodes.item(0).getAttributes().getNamedItem("id").getNodeValue();

                createExpensesTrip(range.nam);
            }
            else
            {
                // This is the case where we've just updated an itinerary name
                renameExpensesTrip(namedItinerary.nam, range.nam);
           }

           // Update the whole itinerary cache.
            TLItinerary.getFutureItinerary(true, false, null);

            return true;
        }

        /**
         * Creates, saves and syncs a trip only when no expenses trip already has this name, so
         * creating a range twice does not duplicate the trip.
         */
        private void createExpensesTrip(final String name)
        {
            Message message = Message.load(NewNamedItineraryFragment.this);
            Trip trip = message.getTripByName(name);
            if (trip == null)
            {
                trip = message.createTrip();
                trip.name = name;
                message.save(NewNamedItineraryFragment.this);
                new SyncExpensesTask(NewNamedItineraryFragment.this, false, true).execute();
            }
        }

        /**
         * If no trip has the old name, nothing is saved or synced.
         */
        private void renameExpensesTrip(final String oldName, final String newName)
        {
            Message message = Message.load(NewNamedItineraryFragment.this);
            Trip trip = message.getTripByName(oldName);
            if (trip != null)
            {
                trip.name = newName;
                message.setTripChanged(trip);
                message.save(NewNamedItineraryFragment.this);
                new SyncExpensesTask(NewNamedItineraryFragment.this, false, true).execute();
            }
        }

        @Override
        public void onPostExecute(Boolean result, Fragment fragment, Activity a)
        {
            // Clears the cached list of named itineraries before MainActivity is told about the
            // changed range.
            AllItinerariesListFragment.getNamedItineraryListCache().cleanup();
            ((MainActivity)a).onNamedItineraryRequestUpdate(range, true);
        }
    }
}
