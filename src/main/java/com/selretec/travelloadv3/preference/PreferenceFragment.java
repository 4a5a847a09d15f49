/*
 * Builds the account preferences screen from the User singleton and routes taps on its rows to
 * toggles, dialogs and background tasks. Registration, login and password reset each start from a
 * dialog that validates the typed email before launching a network task, whose completion reports
 * success or errors through ErrorUtils. Login rewrites the shared User before contacting the
 * server and puts back the previous credentials if the itinerary download fails. The host activity
 * is cast to PreferenceCallback, FragmentCallback and MainActivity at different points, so it has
 * to be all three.
 */
package com.selretec.travelloadv3.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.GCMIntentService;
import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.FragmentCallback;
import com.selretec.travelloadv3.activity.InviteAssistantFragment;
import com.selretec.travelloadv3.activity.ItineraryListFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.Config;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.FileCacheListener;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Show and handle user preferences
 */
public class PreferenceFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "travelloadV3.PreferenceFragment";

	/**
	 * No-op callback used whenever no activity is attached, so the login task can call back after
	 * the fragment has been detached without a null check.
	 */
	private static PreferenceCallback dummyCallback = new PreferenceCallback() {
		@Override
		public void onLoginFinish(boolean loginSucceed) {
		}
	};

	/**
	 * Replaced by the activity in onAttach and reset to the no-op instance in onDetach.
	 */
	private PreferenceCallback callback = dummyCallback;

	public interface PreferenceCallback {
		void onLoginFinish(boolean loginSucceed);
	}

	public static PreferenceFragment newInstance() {
		PreferenceFragment fragment = new PreferenceFragment();
		return fragment;
	}

	public PreferenceFragment() {
	}

	/**
	 * Fails fast with IllegalStateException when the host activity does not implement
	 * PreferenceCallback, rather than failing later when a login finishes.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PreferenceCallback) {
			callback = (PreferenceCallback) activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = dummyCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_preferences, container, false);

		final User user = User.getInstance();

		// A virtual user has no email or password of its own, so both rows and their dividers are
		// removed from the layout instead of showing empty values.
		if (user.isVirtualUser()) {
			view.findViewById(R.id.mailLinearLayout).setVisibility(View.GONE);
			view.findViewById(R.id.mailDivider).setVisibility(View.GONE);
			view.findViewById(R.id.pwdLinearLayout).setVisibility(View.GONE);
			view.findViewById(R.id.pwdDivider).setVisibility(View.GONE);
		} else {
			TextView mail = (TextView) view.findViewById(R.id.profil_mail);
			mail.setText(user.getEmailOrVuid());

			TextView pwd = (TextView) view.findViewById(R.id.profil_pwd);
			// Shows a placeholder from the User rather than the stored password.
			pwd.setText(user.getPasswordFake());
		}

		TextView change = (TextView) view.findViewById(R.id.profil_account_switch);
		change.setOnClickListener(this);
		// For a virtual user the switch-account row becomes the bold login entry, and the register
		// row below is bolded to match.
		if (user.isVirtualUser()) {
			change.setTypeface(null, Typeface.BOLD); 
			change.setText(R.string.profil_login);
		}

		TextView register = (TextView) view.findViewById(R.id.profil_account_register);
		register.setOnClickListener(this);
		if (user.isVirtualUser()) {
			register.setTypeface(null, Typeface.BOLD); 
		}

		View exportButton = view.findViewById(R.id.profil_export);
		exportButton.setOnClickListener(this);
		// The checkbox only mirrors the stored sync flag; taps go to the whole row, which is
		// handled under profil_export in onClick.
		CheckBox cb_export = (CheckBox) view.findViewById(R.id.checkBox_export);
		cb_export.setChecked(user.isSyncCal());

		View pushButton = view.findViewById(R.id.profil_push);
		pushButton.setOnClickListener(this);
		TextView pushOn = (TextView) view.findViewById(R.id.profil_push_on);
		// Shows on if either push or reminders are enabled, out otherwise.
		pushOn.setText(PushManager.isPushOrReminderEnabled(getActivity()) ? R.string.on : R.string.out);

		View inviteButton = view.findViewById(R.id.profil_invite);
		inviteButton.setOnClickListener(this);
		
		// Sending debug logs to ACRA, hidden by default
		View logButtonContainer = view.findViewById(R.id.log_container);
		logButtonContainer.setVisibility(View.GONE);
		logButtonContainer.setOnClickListener(this);
		
		// The live server checkbox is only shown when the test server switch is enabled
		View liveButtonContainer = view.findViewById(R.id.live_container);
		// The row is hidden unless the test-server switch is on, but its click listener is
		// attached either way.
		if(Config.TESTSERVER_SWITCH == false) {
		liveButtonContainer.setVisibility(View.GONE);
		}
		liveButtonContainer.setOnClickListener(this);

		CheckBox liveCheckbox = (CheckBox) view.findViewById(R.id.live_checkbox);
		// Checked means the live server is in use, which is the inverse of Config.TESTSERVER.
		liveCheckbox.setChecked(!Config.TESTSERVER);
		
		return view;
	}

	/**
	 * Casts the activity to FragmentCallback and reports the account menu id, so a host without
	 * that interface fails here with ClassCastException.
	 */
	@Override
	public void onStart() {
		((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_account);
		super.onStart();
	}

	/**
	 * Rows toggle their own checkboxes here, so the checkbox state and the stored setting are
	 * changed together.
	 */
	@Override
	public void onClick(View v) {
		final User user = User.getInstance();

		switch (v.getId()) {
		case R.id.profil_account_switch:
			showAccountSwitchDialog();
			break;
		case R.id.profil_account_register:
			showAccountRegisterDialog();
			break;
		case R.id.profil_push:
			// forward push handling to activity:
			((MainActivity) getActivity()).showPushPreferences();
			break;
		case R.id.profil_export:
			final CheckBox cb = (CheckBox) getView().findViewById(R.id.checkBox_export);
			// The new value is the inverse of the current check mark, e.g. unchecked becomes true,
			// which enables syncing and starts a calendar synchronization.
			boolean enabled= !cb.isChecked();
			cb.setChecked(enabled);
			user.setSyncCal(enabled);
			if (enabled) {
				TLEventManager.synchronize();
			} else {
				TLEventManager.remove();
			}
			break;
		// Demo mode only shows a toast, and a virtual user is shown the login hint; only a real
		// account opens the assistant invite screen, under the tag "assistant".
		case R.id.profil_invite:
			if (User.getInstance().isDemoMode()) {
				Toast.makeText(getActivity(), R.string.demo_message, Toast.LENGTH_SHORT).show();
			} else if (User.getInstance().isVirtualUser()) {
				ErrorUtils.showLoginInfo(getActivity(), getFragmentManager());
			} else {
				InviteAssistantFragment fragment = InviteAssistantFragment.newInstance();
				((MainActivity) getActivity()).commitFragmentToMaster(R.id.menu_account, 
						fragment, R.string.assistance_title, 
						MainActivity.OptionsMenuState.SHOW_NOTHING, 
						"assistant");
			}
			break;
		case R.id.log_container:
			ACRAConfiguration acraConfig = ACRA.getConfig();
			// Logcat options limiting the attached log to its last 1000 lines in time format,
			// written into the global ACRA config before the report is triggered.
			acraConfig.setLogcatArguments( new String[] { "-t", "1000", "-v", "time"} );
			ACRA.setConfig(acraConfig);
			ACRA.getErrorReporter().handleException(new Exception("Report manually sent by user"));
			Toast.makeText(getActivity(), "Thank you for sending debug logs!", Toast.LENGTH_SHORT).show();	
			break;

		case R.id.live_container:

			CheckBox liveCheckbox = (CheckBox) getView().findViewById(R.id.live_checkbox);
			// The flag is read before toggling: if the box was checked (live), it becomes
			// unchecked and TESTSERVER becomes true, which keeps the checkbox equal to
			// !TESTSERVER.
			boolean livechecked = liveCheckbox.isChecked();
			liveCheckbox.setChecked(!livechecked);
			Config.TESTSERVER = livechecked;

		}



	}

	/**
	 * Asks only for an email address; an empty field makes the OK button a no-op, and an invalid
	 * address shows an alert.
	 */
	private void showAccountRegisterDialog() {
		View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_register, null );
		final EditText email = (EditText) loginView.findViewById(R.id.login_email);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.profil_register)
		.setView(loginView)
		.setPositiveButton(R.string.register_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				final String mailString = email.getText().toString();
				if (mailString.length() > 0) {
					if(User.validateEmail(mailString)) {
						dialog.dismiss();

						Utils.hideKeyboard(getActivity(), getView());
						// The keyboard is hidden using the fragment's view because the dialog is
						// already dismissed at this point.
						new RegisterTask(mailString).execute();
					}
					else {				
						ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_mail);
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();

	}

	/**
	 * Sends the user-create request built from the email, then reads the XML reply on the main
	 * thread.
	 */
	private class RegisterTask extends HttpUtils.HttpAccessTask {

		private final String newUserEmail;

		public RegisterTask(final String newUserEmail) {
			super(URLUtils.getUserCreateUrl(newUserEmail));
			this.newUserEmail = newUserEmail;
		}

		@Override
		protected void onPostExecute(Exception e, String xmlResponse) {
			// Results that arrive after the fragment has left its activity are dropped, since the
			// dialogs below need its fragment manager.
			if (PreferenceFragment.this.isAdded()) {
				// A true return means a transport error was already reported, so the response body
				// is not parsed.
				if (ErrorUtils.handleExceptions(PreferenceFragment.this, e)) {
					return;
				}

				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(new InputSource(new StringReader(xmlResponse)));

					// Success is detected only by an ok element anywhere in the document,
					// regardless of its contents.
					NodeList ok = doc.getElementsByTagName("ok");
					if (ok.getLength() > 0) { // request succeed
						ErrorUtils.showInfo(getFragmentManager(), R.string.register_valid_text);
                        // Stored so the login dialog can prefill this address next time.
                        User.setLastRegisterEmail(newUserEmail);
						return;
					}

					NodeList error = doc.getElementsByTagName("error");
					if (error.getLength() > 0 ) {
						// Passes an error reply and the request URL to ErrorUtils; if that returns
						// normally, the RuntimeException below is still thrown.
						ErrorUtils.checkXMLError(xmlResponse, URLUtils.getUserCreateUrl(newUserEmail));
					}
					// Reached for replies with neither element and after the error branch; it
					// lands in the catch so both cases are reported with the raw XML attached.
					throw new RuntimeException("Register xml resonse did neither return <ok/> nor <error.../>.\n");
				} catch (Exception parseException) {
					ErrorUtils.handleExceptions(PreferenceFragment.this, "Register Response xml:\n" + xmlResponse, parseException);
				}
			}
		}
	}

	/**
	 * Login dialog prefilled with the last registered email; its forgot-password button passes
	 * whatever address is currently typed.
	 */
	private void showAccountSwitchDialog() {
		View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login, null );

		final EditText email = (EditText) loginView.findViewById(R.id.login_email);
		final EditText pwd = (EditText) loginView.findViewById(R.id.login_pwd);
		email.setText(User.getLastRegisterEmail());

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		final AlertDialog dialog = alert.setTitle(R.string.login_login).setView(loginView)
		.setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener() {
			// Left empty on purpose: the real handler is installed in onShow, because a builder
			// listener always closes the dialog.
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {}
			})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNeutralButton(R.string.login_forgot, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showForgotPasswordDialog(email.getText().toString());
			}
		})
		.create();
		
		// make sure the dialog does not close when clicking on login:
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override 
			public void onShow(final DialogInterface di) {
				// Only available after show, since the button does not exist before then; with
				// this handler the dialog stays open for empty fields or an invalid email.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View view) {
						String mailString = email.getText().toString();
						String pwdString = pwd.getText().toString();
						if (mailString.length() > 0 && pwdString.length() > 0) {
							if(User.validateEmail(mailString)) {
								dialog.dismiss();

								InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);

								// A virtual user with at least one future itinerary day is asked
								// whether to merge those trips into the account; otherwise login
								// starts directly without merging.
								if (User.getInstance().isVirtualUser() && !TLItinerary.getFutureItinerary().cal.getDaysFuture(false).isEmpty()) {
									showVirtualUserLoginMergeDialog(mailString, pwdString);
								} else {
									new LoginTask(mailString, pwdString, false).execute();
								}
							}
							else {
								ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_mail);
							}
						}
					}
				});
			}
		});
		dialog.show();
	}

	private void showVirtualUserLoginMergeDialog(final String mailString, final String pwdString) {
		// Yes logs in with merging, No logs in without it, and Cancel leaves the current user
		// unchanged.
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.login_login)
		.setMessage(R.string.login_merge)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				new LoginTask(mailString, pwdString, true).execute();
			}
		})
		.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				new LoginTask(mailString, pwdString, false).execute();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	/**
	 * Opens a one-field dialog prefilled with the given address, which may be empty.
	 */
	protected void showForgotPasswordDialog(final String userMail) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.login_mail);

		final EditText email = new EditText(getActivity());
		email.setText(userMail);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		alert.setView(email)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The address is trimmed here, unlike in the register and login dialogs, before
				// the length and format checks.
				String mailString = email.getText().toString().trim();
				if (mailString.length() > 0) {
					if(User.validateEmail(mailString)) {
						dialog.dismiss();

						Utils.hideKeyboard(getActivity(), getView());
						new ForgotPasswordTask(mailString).execute();
					}
					else {				
						ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_mail);
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	private class ForgotPasswordTask extends SimpleAsyncTask<Void, Void, String> {

		private String url;

		public ForgotPasswordTask(String mail) {
			// Registers the task with this fragment; the meaning of the boolean flag is defined by
			// SimpleAsyncTask.
			super(PreferenceFragment.this, true);
			this.url = URLUtils.getPasswordLostUrl(mail);
		}

		@Override
		protected String doInBackground() throws Exception {
			return HttpUtils.doHttpGet(url);
		}

		@Override
		protected void onPostExecute(String responseBody, Fragment fragment, Activity activity) {
			// Only an exact "ok" body counts as success; error:100 and error:101 are matched as
			// substrings and each gets its own alert.
			if ("ok".equals(responseBody)) {
				ErrorUtils.showInfo(PreferenceFragment.this.getFragmentManager(), R.string.profil_pwd_sent);
			} else if (responseBody.contains("error:100")) {
				ErrorUtils.showAlert(PreferenceFragment.this.getFragmentManager(), R.string.profile_pwd_msgnotsend);
			} else if (responseBody.contains("error:101")) {
				ErrorUtils.showAlert(PreferenceFragment.this.getFragmentManager(), R.string.profile_pwd_nouser);
			} else {
				ErrorUtils.showInfo(PreferenceFragment.this.getFragmentManager(), R.string.server_err);
				// The new Throwable only adds a stack trace to the log line; nothing is thrown.
				Log.e(TAG, "Forgot password server response: " + responseBody, new Throwable());
			}

		}
	}

	/**
	 * Logs in by rewriting the shared User and downloading the account's future itinerary. On
	 * failure it restores the saved identity, and on success it notifies the host and starts
	 * precaching.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {

		private User user;
		private final String email;
		private final String password;
		private boolean mergeVirtualUser;
		/**
		 * Snapshot of the previous identity taken at the start of doInBackground, used to roll
		 * back a failed login.
		 */
		private String originalMail;
		private String originalPassword;
		private boolean originalVirtualUser;
		private AlertDialog progressDialog;

		/**
		 * Set only once the itinerary download returns without throwing; it is read again in
		 * onPostExecute.
		 */
		boolean loginSucceed = false;

		public LoginTask(String email, String password, boolean mergeVirtualUser) {
			this.email = email;
			this.password = password;
			this.mergeVirtualUser = mergeVirtualUser;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The User instance and the progress dialog are taken on the main thread before the
			// background work starts.
			progressDialog = TLProgressDialog.show(getActivity());
			user = User.getInstance();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				originalMail = user.getEmailOrVuid();
				originalPassword = user.getEncryptedPasswordUnchecked();
				originalVirtualUser = user.isVirtualUser();

				// The stored credentials are switched before the request, presumably because the
				// details URL is built from the current User.
				user.setVirtualUser(false);
				user.setEmailOrVuid(email);
				user.setPassword(password);

				// Parse new user (or merge the virtual user's itineraries)
				String url;
				// Merging applies only when the previous user was virtual and the merge dialog was
				// answered yes; the old virtual id is passed so its trips can be merged into the
				// account.
				if (originalVirtualUser && mergeVirtualUser) {
					url = URLUtils.getDetailsMergeVirtualUser(originalMail);
				} else {
					url = URLUtils.getDetails(null, null);
				}

				FileCacheListener<String, TLErrorException> listener = new FileCacheListener<String, TLErrorException>() {
					@Override
					public boolean onWriteCache(String result) throws TLErrorException {
						// Remove the previous user's data before the new result is cached:
						user.removeAccountData();
						// Deleting the previous account's data here means it is removed only when
						// a new result is about to be cached, not before the request.
						return true; // write cache file with url
					}
				};
				// The two boolean flags are passed as-is; any exception, including
				// TLErrorException, skips the success flag below.
				TLCalendar cal = TLItinerary.getFutureItinerary(url, true, true, listener).cal;
				loginSucceed = true;
				
				// unregister old user from GCM server
				if (cal != null && PushManager.isPushEnabled()) {
					// Unregisters the device from GCM only when a calendar came back and push is
					// enabled.
					GCMIntentService.unregister(getActivity(), new PushFragment.SimpleGcmCallback(null));
				}
			} catch (Exception e) {
				// Server code "1001" gets the dedicated access-error alert; every other failure
				// goes through the general exception handler.
				if ((e instanceof TLErrorException) &&
						"1001".equals(((TLErrorException)e).getCode())) {
					ErrorUtils.showAlert(getFragmentManager(), R.string.login_err_access);
				} else {
					ErrorUtils.handleExceptions(PreferenceFragment.this, e);
				}
			}

			// Rollback restores the encrypted password as it was read, so it is not re-encrypted.
			if (!loginSucceed) {
				//  reset old user data:
				user.setVirtualUser(originalVirtualUser);
				user.setEmailOrVuid(originalMail);
				user.setEncryptedPassword(originalPassword);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// Any exception while dismissing the progress dialog is ignored so that the callback
			// and precache steps still run.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// Swallowing the exception
			}

			// The host is told only about successful logins; a failure has already been reported
			// to the user from doInBackground.
			if (callback != null && loginSucceed) {
				callback.onLoginFinish(loginSucceed);
			}
			if (loginSucceed) {
				// Runs on the thread pool executor so that precaching does not wait behind other
				// AsyncTasks on the default serial executor.
				new ItineraryListFragment.BackgroundPrecacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}


}
