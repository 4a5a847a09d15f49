/*
 * Lets subclasses run background work that may throw. The final doInBackground stores the params
 * and catches any exception into a field. The final onPostExecute then passes that exception, or
 * null, to the two-argument callback; after a failure the result is null.
 */
package com.selretec.travelloadv3.utils;

import android.os.AsyncTask;

public abstract class ExceptionAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	protected abstract Result doInBackground() throws Exception;
	protected abstract void onPostExecute(Exception error, Result  result);
	
	/**
	 * Set on the background thread before the work starts.
	 */
	private Params[] params;
	protected Exception exception = null;
	
	@Override
	protected final Result doInBackground(Params... params) {
		Result res = null;
		try{
			this.params = params;
			res = doInBackground();
		}catch (Exception e){
			this.exception = e;
		}
		return res;
	}

	@Override
	protected final void onPostExecute(Result result) {
		super.onPostExecute(result);
		onPostExecute(exception, result);
	}
	
	public Params[] getParams(){
		return params;
	}

}
