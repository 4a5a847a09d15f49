/*
 * Syncs travel expenses with the server on a background thread and falls back to locally saved
 * data whenever the sync cannot be used. onPreExecute decides whether a network round trip is
 * needed at all. doInBackground posts the local request, then merges, saves, retries with new
 * uuids or fails, depending on the returned status. onPostExecute tidies record images and, for
 * background runs, saves and announces changes. The fields useCache, tries and contentsChanged
 * carry state from one of these steps to the next.
 */
package com.selretec.travelloadv3.activity.expenses;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.expenses.Message;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;

public class SyncExpensesTask extends SimpleAsyncTask<Void, Void, Message>{

	
	private boolean background;
	private boolean force;
	private boolean useCache;
	private Fragment fragment;
	private Message request;
	int tries = 0;
	private boolean contentsChanged = false;
	
	public SyncExpensesTask(Fragment fragment, boolean force, boolean background) {
		super(fragment, !background);
		this.fragment = fragment;
		this.force = force;
		this.background = background;
	}
	
	@Override
	protected void onPreExecute() {
		request = Message.getJsonRequest(fragment);
		// With nothing forced and no trips to send, the network is skipped, and the parent's
		// pre-execute step is not run.
		if (force || (request.trips != null && !request.trips.isEmpty()))
			super.onPreExecute();
		else
			useCache=true;
	}

	@Override
	public Message doInBackground() throws Exception {
		Message req = Message.getJsonRequest(this.fragment);
		Message response = null;
		if (useCache){
			Log.d(this.getClass().getSimpleName(), "EXPENSES: loading cached data.");
			response = Message.load(this.fragment);
		} else {
			try{
				String url = URLUtils.getExpensesUrl();
				String res = HttpUtils.doHttpPost(url, req.toJsonString());
				response = Message.parse(res);
				// UP_TO_DATE means the server has nothing new, so the cached copy is kept but
				// stamped with the server's lastsync and cleared of pending removals and actions
				// before it is saved and returned.
				if (response.status.code == Message.Status.UP_TO_DATE.code){
					Message cached = Message.load(this.fragment);
					cached.lastsync = response.lastsync;
					cached.removeItemsMarkedRemove();
					cached.setActionsNull();
					cached.save(fragment);
					response = cached;
				} else{
					// The counter goes up once per pass, so uuids are re-created at most twice,
					// three attempts in all; the throw is caught below and leads to the cached data.
					if (tries++ >= 3)
						throw new RuntimeException("Tried to re-create expenses uuids 3 time with no success.");
					if (response.status.code == Message.Status.DUPLICATE_UUID.code){
						// On the third duplicate reply tries is already 3, so this block is
						// skipped and the status falls through to the error throw below.
						if(tries < 3){
							Message localOne = Message.load(this.fragment);
							localOne.changeUuids();
							localOne.save(fragment);
							// The nested sync's result is returned as the result of this call.
							return this.doInBackground();
						}
					}
					
					if (response.status.code == Message.Status.OK.code || response.status.code == Message.Status.CONFLICTS_SOLVED.code){
						// Background runs leave the save to onPostExecute, which also shows the
						// change notice there.
						if (!background)
							response.save(fragment);
						contentsChanged = true;
					} else {
						throw new TLErrorException(""+response.status.code, response.status.message, url);
					}
				}
			} catch (Exception e) {
				// Any failure, including the error statuses thrown above, ends with the locally
				// saved data; only a warning is logged.
				Log.w(this.getClass().getSimpleName(), "Could not sync Traveling Expenses. Using cached data.");
				response = Message.load(fragment);
			}
		}
		return response;
	}
	
	@Override
	public void onPostExecute(Message result, Fragment frag, Activity act) {
		if (result != null)
			result.removeOrphanedRecordImages();
		// Only a background run that received new contents saves here and tells the user.
		if (background && contentsChanged && result != null){
			Toast.makeText(act, R.string.expenses_contents_changed, Toast.LENGTH_LONG).show();
			result.save(frag);
		}
	}	
	
	
	
}
