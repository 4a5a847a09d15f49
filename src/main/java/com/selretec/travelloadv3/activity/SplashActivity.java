/*
 * Shows the splash layout while a background task migrates old push settings, creates a virtual
 * user if none exists, and fills the future-itinerary cache. MainActivity is started by whichever
 * comes later: the DURATION timer or the task's completion. A touch after completion also starts
 * it. needToStartMainYet makes sure it starts at most once. It is cleared by back presses and by
 * task errors, in which case the activity only finishes.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.dalrotia.cmt.C2DMessaging;
import com.dalrotia.cmt.GCMIntentService;
import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.preference.PushFragment;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Splash screen that prepares the user and then starts the main activity.
 */
public class SplashActivity extends FragmentActivity
{
	private static final String TAG = "travelloadV3.SplashActivity";
	/**
	 * In milliseconds. It is both the minimum splash time and the delay before finishing after an
	 * error.
	 */
	private static final int DURATION = 3000;
	private AsyncTask<Void, Integer, String> asyncTask;
	/**
	 * Cleared once MainActivity has been started, or when it must no longer start (back press or
	 * task error).
	 */
	private boolean needToStartMainYet = true;
	/**
	 * Set when the task reports an error. The activity then finishes only after the error delay.
	 */
	private boolean taskFailed = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Tracking.track(Tracking.TRACK_KEYS.APP_START);

		if (Utils.isDualPane())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_splash);

		// start MainActivity after X seconds
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startMainActivity();
			}
		}, DURATION);

		asyncTask = new User.CreateVirtualUserTask()
		{
			@Override
			protected String doInBackground() throws Exception
			{
				// Runs on the background thread, before any network work.
				importCmtp1Settings();

				String xmlResponse = null;
				// A virtual user is created only when none exists yet. Otherwise xmlResponse stays
				// null.
				if (!User.isAvailable())
				{
					xmlResponse = super.doInBackground();
				}

				if (!TLItinerary.getFutureCache().isCached())
				{
					TLItinerary.getFutureItineraryInitial();
				}

				return xmlResponse;
			}

			@Override
			protected void onPostExecute(Exception exception, String xmlResponse)
			{
				super.onPostExecute(exception, xmlResponse);
				// Posting defers the call until after this callback returns. By then AsyncTask has
				// set the status to FINISHED, which startMainActivity requires. A direct call here
				// would still see RUNNING and do nothing.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						startMainActivity();
					}
				});
			}

			@Override
			protected void onError(Exception e)
			{
				Log.e(TAG, "", e);
				int resId = ErrorUtils.getExceptionMessageResource(e);
				// Any IOException replaces the generic message with the one for failing to get a
				// virtual user id.
				if (e instanceof IOException)
				{
					resId = R.string.http_err_no_vuid;
				}
				Toast.makeText(SplashActivity.this, resId, Toast.LENGTH_LONG).show();
				needToStartMainYet = false;
				taskFailed = true;
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				}, DURATION);
			}

		}.execute();
	}

	/**
	 * Pressing the screen fast forwards the splash screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches before the task finishes are ignored, so the splash cannot be skipped while the
		// user is being prepared.
		if (event.getAction() == MotionEvent.ACTION_DOWN && asyncTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			startMainActivity();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * After pressing the back button the main activity should not start anymore.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Later timer or completion callbacks then only call finish instead of opening
		// MainActivity.
		needToStartMainYet = false;
	}

	/**
	 * Starts the Main Activity only if it is not already started and if the creation of the virtual user is finished.
	 */
	private void startMainActivity()
	{
		if (needToStartMainYet && asyncTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			needToStartMainYet = false;
			// The splash finishes even when User.getInstance() is null, in which case no
			// MainActivity is started.
			finish();
			if (User.getInstance() != null)
			{
				Intent main = new Intent(this, MainActivity.class);
				startActivity(main);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		}
		else if (!needToStartMainYet && !taskFailed && asyncTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			finish();
		}

	}
	
	/**
	 * Migrate cmtp1 push settings to cmtp2 settings.
	 */
	protected void importCmtp1Settings()
	{
    	// Move an existing C2DM registration over to GCM
		if (!C2DMessaging.getRegistrationId(getApplicationContext()).isEmpty())
		{
	        GCMIntentService.register(getApplicationContext(), new PushFragment.SimpleGcmCallback(EnumSet.allOf(PushManager.PushFlag.class))
	        {
	            @Override
	            public void onRegistered()
	            {
	                super.onRegistered();
	                C2DMessaging.unregister(SplashActivity.this.getApplicationContext());
	            }
	        });
		}
        
    	// Converts old boolean keys of the form "type$push.N" into reminder lists in minutes. Each
    	// key found true is set back to false. Its number is read as minutes when it is 30 and as
    	// hours otherwise. Example: "push.rail$push.2" becomes 120 for RAIL.
    	SharedPreferences prefs = getApplicationContext().getSharedPreferences("push.preferences", Context.MODE_PRIVATE);
    	Map<String, PushManager.ReminderType> types = new HashMap<String, PushManager.ReminderType>();
    	types.put("push.flight",PushManager.ReminderType.FLIGHT);
    	types.put("push.flight.checkin",PushManager.ReminderType.FLIGHT);
    	types.put("push.rail",PushManager.ReminderType.RAIL);
    	types.put("push.drive",PushManager.ReminderType.DRIVE);
    	String[] oldTimes = new String[]{"push.30", "push.1", "push.2", "push.3", "push.4", "push.24", "push.48"};
    	
    	ArrayList<Integer> newTimes = new ArrayList<Integer>();
    	String key;
    	// Order matters here. Flight times are not cleared after "push.flight", so they carry into
    	// "push.flight.checkin", which also maps to FLIGHT. Example: "push.flight$push.30" and
    	// "push.flight.checkin$push.24" set FLIGHT to [30, 1440].
    	for (String type : new String[]{"push.flight","push.flight.checkin","push.rail","push.drive"})
			{
			for (String oldTime : oldTimes)
			{
				key = type + "$" + oldTime;
    			if(prefs.getBoolean(key, false))
    			{
					prefs.edit().putBoolean(key, false).commit();
    				// The dot is escaped because split takes a regex, so "push.30" gives "30".
    				Integer time = Integer.valueOf(oldTime.split("\\.")[1]);
    				// all values except 30 (minutes) are hours
    				if (time != 30)
    				{
    					time = time * 60;
    				}
					newTimes.add(time);
    			}
    		}
			// flight times are kept and stored together with the check-in times
			if (!newTimes.isEmpty())
    			{
				if (!"push.flight".equals(type))
    	    	{
					PushManager.setReminderEnabled(types.get(type), newTimes);
					newTimes.clear();
    	    	}
			}
    	}
    }
}
