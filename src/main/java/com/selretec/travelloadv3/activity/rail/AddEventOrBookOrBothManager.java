/*
 * Lets the user mail a rail booking request to a travel agency, save it, or do both, from one
 * pick-list dialog. showAddBookBothDialog routes the choice to save or book. book picks the
 * recipient from the future itinerary's travel agencies, asking with a second dialog when there
 * are several, and sendEmail opens a mail chooser for a result. The host must forward its
 * onActivityResult here, where the request code tells whether to open the itinerary list or to run
 * the save task after the mail. In share mode the mail has no fixed recipient.
 */
package com.selretec.travelloadv3.activity.rail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTravelAgency;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.util.List;

public class AddEventOrBookOrBothManager {
	/**
	 * Request codes given to startActivityForResult; onActivityResult uses them to tell a plain
	 * mail from a mail that still needs a save.
	 */
	private static final int REQUEST_MAIL = 100;
	private static final int REQUEST_MAIL_AND_SAVE = 101;
	/**
	 * Positions of the three dialog items; they must match the order of the label array built in
	 * showAddBookBothDialog.
	 */
	private static final int ITEM_BOOK=0;
	private static final int ITEM_SAVE=1;
	private static final int ITEM_BOTH=2;
	private FragmentActivity activity;
	private String emailMessage; 
	private boolean share;
	/**
	 * Run by save(); an AsyncTask instance can be executed only once, so each manager can save
	 * through it a single time.
	 */
	AsyncTask<?, ?, ?> saveTask;
	Fragment fragment;
		
	public AddEventOrBookOrBothManager(Fragment fragment, AsyncTask<?, ?, ?> saveTask, String emailMessage, boolean share) {
		this.fragment = fragment;
		this.saveTask = saveTask;
		this.emailMessage = emailMessage;
		this.share = share ;
		this.activity = fragment.getActivity();
	}

	public void showAddBookBothDialog(){
		new AlertDialog.Builder(this.activity)		
				.setTitle(R.string.rail_action)
				.setItems(
						new String[] { 
							share ? activity.getString(R.string.share_by_mail) : activity.getString(R.string.rail_book), 
							activity.getString(R.string.rail_add) ,
							share ? activity.getString(R.string.both) : activity.getString(R.string.rail_both) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case ITEM_BOOK:
										book(false);
										break;
									case ITEM_SAVE:
										save();
										break;
									case ITEM_BOTH:
										book(true);
										break;							
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handled whatever the result code is; the cast needs the host activity to be a
		// MainActivity.
		if (requestCode == REQUEST_MAIL){
			((MainActivity) this.activity).openItinerayList();
		}
		if (requestCode == REQUEST_MAIL_AND_SAVE){
			this.save();
		}
	}
	
	
	private void save(){
		saveTask.execute();
	}
	
	private void book(final boolean andSave){
		if (share)
			sendEmail(null, andSave);
		else {
			final List<TLTravelAgency> agencies = TLItinerary.getFutureItinerary().tra;
			// A single agency is used without asking, several open a chooser, and none falls back
			// to a mail with no recipient.
			if (agencies.size() == 1){
				TLTravelAgency agent = agencies.get(0);
				sendEmail(agent.eml, andSave);
			} else if (agencies.size() > 1){
				new AlertDialog.Builder(this.activity)		
						.setTitle(R.string.rail_agencies)
						.setAdapter(
								new AgencyListAdapter(this.activity, agencies), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final TLTravelAgency agent = agencies.get(which);
								dialog.dismiss();
								sendEmail(agent.eml, andSave);
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}else
				sendEmail(null, andSave);
		}
	}

	private void sendEmail(String officeEmail, boolean andSave){
		try{
			final Intent email = new Intent(Intent.ACTION_SEND);
			// Share mode never sets a recipient, so the user picks one in the mail app.
			if (officeEmail != null && !share)
				email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{officeEmail});
			email.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.cmtp_booking_request_email_subject));
			// The rfc822 type marks the content as a mail message for the chooser.
			email.setType("message/rfc822");
		    // The request code chosen here decides in onActivityResult whether the save task runs
		    // after the mail app returns.
		    if (andSave)
		    	activity.startActivityForResult(Intent.createChooser(email, activity.getString(R.string.cmd_action)), REQUEST_MAIL_AND_SAVE);
		    else
		    	activity.startActivityForResult(Intent.createChooser(email, activity.getString(R.string.cmd_action)), REQUEST_MAIL);
		}  catch (Exception e) {
			// Any failure while building or launching the chooser is shown as a no-service alert
			// instead of being thrown.
			ErrorUtils.showAlert(fragment.getFragmentManager(), R.string.rail_err_noservice);
		}
	}
	
	/**
	 * Backs the agency chooser, showing one two-line row per agency in the list handed over by
	 * book.
	 */
	private class AgencyListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<TLTravelAgency> list;
		
		public AgencyListAdapter(Context ctx, List<TLTravelAgency> list) {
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
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// A recycled row view is reused as it is; only a null one is inflated from the
			// platform two-line layout.
			if (view == null) {
				v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			TextView text1 =  (TextView) v.findViewById(android.R.id.text1);
			TextView text2 =  (TextView) v.findViewById(android.R.id.text2);
			TLTravelAgency agency = (TLTravelAgency) this.getItem(position);
			// Only the name part before the first comma is shown, so "North Travel, Madrid" is
			// shown as "North Travel".
			text1.setText(Utils.unescape(agency.nam).split(",")[0]);
			text2.setText(agency.eml);
			return v;
		}
		
	}
	
}
