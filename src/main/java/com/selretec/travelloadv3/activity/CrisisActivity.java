/*
 * Handles the user's answer to a crisis prompt. "No" clears the stored crisis flag and closes, and
 * "later" closes without clearing it. "Yes" is enabled only for an available managed user on a
 * device where an SMS intent resolves; it waits for a location fix and then opens an SMS app with
 * a message holding the latitude, longitude and the user's e-mail or id. The flag lives in a
 * private preferences file, read by the static isCrisisSmsReceived and cleared by
 * resetCrisisSmsReceived. The activity is its own LocationListener; the updates it requests are
 * removed on the first fix or in onDestroy.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Utils;

/**
 * Crisis Management Activity. The user has the option to send a SMS with his
 * location only when he is a managed user and SMS can be sent.
 * 
 */
public class CrisisActivity extends Activity implements LocationListener {

	private LocationManager locationManager;
	/**
	 * Set only when "yes" is pressed, so finish checks it for null.
	 */
	private AlertDialog progressDialog;
	private static final String TAG = "TL.CrisisActivity";

	public static final String PREF_FILE = "TL.CrisisActivity";
	public static final String PREF_CRISIS_RECEIVED = "crises_received";
	/**
	 * Intent extra; when it is missing or false, the extra info text is hidden.
	 */
	public static final String SHOW_INFO = "show_info";		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crisis);

		// no crisis SMS received: hide activation message and later button
		if (!isCrisisSmsReceived()) {
			findViewById(R.id.locate1TextView).setVisibility(View.GONE);
			findViewById(R.id.crisis_later).setVisibility(View.GONE);
		}
		if (!getIntent().getBooleanExtra(SHOW_INFO, false)) {
			findViewById(R.id.locate3TextView).setVisibility(View.GONE);
		}

		Button btn = (Button) findViewById(R.id.crisis_no);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetCrisisSmsReceived();
				finish();
			}
		});
		
		Button btn2 = (Button) findViewById(R.id.crisis_later);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});		

		btn = (Button) findViewById(R.id.crisis_yes);
		// Evaluated once in onCreate; the button stays disabled if any condition fails.
		btn.setEnabled(User.isAvailable() && User.getInstance().isManagedUser()
				&& canSendSms());
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(CrisisActivity.this);
				progressDialog.setMessage(getString(R.string.crisis_wait));
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								progressDialog.dismiss();
								finish();
							}
						});
				progressDialog.show();
				// Network updates every 6 s and GPS updates every 5 s are requested with a 0 m
				// minimum distance, so the first fix from either provider ends the wait; a
				// provider that throws or is disabled is skipped, and with neither the wait ends
				// with the location error.
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				boolean requested = false;

				// Enabled providers
				try {
					if (locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 6000L, 0.0f,
								CrisisActivity.this);
						requested = true;
					}
				} catch (Exception ex) {
					// do nothing
				}

				try {
					if (locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 5000L, 0.0f,
								CrisisActivity.this);
						requested = true;
					}
				} catch (Exception ex1) {
					// do nothing
				}

				// Reached when both providers are disabled or their requests threw.
				if (!requested) {
					progressDialog.dismiss();
					showAlert(R.string.crisis_err_location);
				}
			}
		});

	}

	protected void resetCrisisSmsReceived() {
		SharedPreferences settings = getSharedPreferences(PREF_FILE,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean(PREF_CRISIS_RECEIVED, false);
		// commit writes synchronously, so the cleared flag is stored before finish runs.
		ed.commit();
	}

	public static boolean isCrisisSmsReceived() {
		SharedPreferences settings = TLApplication.getAppContext().getSharedPreferences(PREF_FILE, Activity.MODE_PRIVATE);
		// Returns false when the flag was never written.
		return settings.getBoolean(PREF_CRISIS_RECEIVED, false);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Removing the updates first means only the first fix is handled; further callbacks stop.
		locationManager.removeUpdates(this);
		progressDialog.dismiss();
		// A fix without accuracy or worse than 10000 m is rejected. Example: an accuracy of 12000
		// m shows the error alert, and the activity stays open.
		if (location == null || !location.hasAccuracy()
				|| location.getAccuracy() > 10000) {
			showAlert(R.string.crisis_err_location);
		} else {
			Log.v(TAG, location.toString());
			sendCrisisSms(location);
			finish();
		}
	}

	boolean canSendSms() {
		// A dummy location is enough here because only whether the SMS intent resolves matters,
		// not its text.
		Location loc = new Location("temp");
		return Utils.isIntentAvailable(getSmsIntent(loc));
	}

	public void sendCrisisSms(Location location) {
		Intent smsIntent = getSmsIntent(location);
		try {
			startActivity(smsIntent);
			// The flag is cleared only when an SMS app was started; if none is found, a toast is
			// shown and the flag stays set.
			resetCrisisSmsReceived();
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "", e);
			Toast.makeText(this, R.string.crisis_failed, Toast.LENGTH_LONG)
					.show();
		}
	}

	public Intent getSmsIntent(Location location) {
		// The message format takes latitude, longitude and the user identifier, in that order.
		String msg = String.format(getString(R.string.crisis_message),
				location.getLatitude(), location.getLongitude(), User
						.getInstance().getEmailOrVuid());
		Uri uri = Uri.parse("smsto:" + getString(R.string.crisis_nmbr));
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
		smsIntent.putExtra("sms_body", msg);
		return smsIntent;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		/* nothing */
	}

	@Override
	public void onProviderEnabled(String provider) {
		/* nothing */
	}

	@Override
	public void onProviderDisabled(String provider) {
		/* nothing */
	}

	protected void showAlert(int msgId) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.crisis_title));
		dialog.setMessage(getString(msgId));
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}

	@Override
	public void finish() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (locationManager != null) {
			// locationManager is assigned only when "yes" is pressed, so it is null otherwise.
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

}
