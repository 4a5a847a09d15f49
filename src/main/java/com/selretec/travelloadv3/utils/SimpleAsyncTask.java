/*
 * Base for background tasks that may show a progress dialog and that pass their result to a
 * subclass only while the owning fragment or activity can still use it. onPreExecute opens the
 * dialog, and the final onPostExecute closes it, routes any exception to onException, and then
 * calls the three-argument onPostExecute when the owner is still valid.
 */
package com.selretec.travelloadv3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selretec.travelloadv3.views.TLProgressDialog;

public abstract class SimpleAsyncTask<Params, Progress, Result> extends ExceptionAsyncTask<Params, Progress, Result> {

	private AlertDialog progressDialog;

	protected Activity activity;
	protected boolean showProgressDialog;
	protected Fragment fragment;

	public SimpleAsyncTask(Fragment fragment, boolean showProgressDialog) {
		this.fragment = fragment;
		// The activity is read from the fragment once, at construction; if the fragment is not
		// attached yet, it is null, and then no dialog is shown and no result is delivered.
		this.activity = fragment.getActivity();
		this.showProgressDialog = showProgressDialog;
	}

	public SimpleAsyncTask(Activity activity, boolean showProgressDialog) {
		this.activity = activity;
		this.showProgressDialog = showProgressDialog;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		if (!isCancelled() && showProgressDialog && activity != null) {
			progressDialog = TLProgressDialog.show(activity);
		}
	}

	@Override
	protected final void onPostExecute(Exception x, Result result) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception xx) {
			xx.printStackTrace();
		}

		if (x == null || !onException(x)) {
			if (fragment != null && !fragment.isAdded()) {
				Log.w(getClass().getSimpleName(), "Finished Task, but Fragment not valid (anymore): " + fragment);
			} else if (activity == null || activity.isFinishing()) {
				Log.w(getClass().getSimpleName(), "Finished Task, but activity not valid (anymore): " + activity);
			} else {
				onPostExecute(result, fragment, activity);
			}
		}
	}

	/**
	 * Returns whether the exception was handled; a fragment manager is passed only when the task
	 * was created with a fragment.
	 */
	protected boolean onException(Exception ex) {
		return ErrorUtils.handleExceptions(activity, fragment == null ? null : fragment.getFragmentManager(), "", ex);
	}

	protected abstract void onPostExecute(Result result, Fragment fragment, Activity activity);
}
