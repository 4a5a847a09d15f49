/*
 * Keeps the single logged-in account, either a registered user with an encrypted password or a
 * virtual user identified only by an id, plus its settings, all in the private SharedPreferences
 * file "user". Getters read the file on each call and refresh the matching field, and setters
 * stage through one shared Editor and commit at once, so the file, not the fields, is the source
 * of truth. getInstance needs a stored email or id, and it wipes the account if that check fails.
 * CreateVirtualUserTask is the path that first fills an empty store, and removeAccountData clears
 * everything except the login identity.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Patterns;

import com.selretec.travelloadv3.activity.AllItinerariesListFragment;
import com.selretec.travelloadv3.activity.EventDetailsFragment;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.model.expenses.Message;
import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.HttpUtils.HttpAccessTask;
import com.selretec.travelloadv3.utils.URLUtils;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/*
 * This class represents the currently logged in user. Multiple users are not
 * supported. Instead use Preferences to save necessary informations.
 * To get the current user's email or virtual user id
 * at startup, use User.getInstance().getEmailOrVuid()
 */

public class User {

	private static final String TAG = "TL.User";

	/**
	 * Public so other classes can pass these keys to the generic setPreference and getPreference
	 * methods, which write into this same file.
	 */
	public static final String PREF_APP_START_SUCCEED = "pref_did_start_succeed";
	
	public static final String PREF_VIRTUAL_USER_LIMIT_FLIGHT_SEARCH= "pref_virtual_user_limit_flight_search";
	
	/**
	 * Keys into the "user" file; any key not re-written in removeAccountData is lost when that
	 * method clears the file.
	 */
	private static final String VIRTUAL_USER_KEY = "TL.vuser";
	private static final String USER_TOKENL_KEY = "TL.token";
	private static final String PWD_KEY = "TL.pwd";
	private static final String USER_ID_KEY = "TL.userID";
	private static final String EMAIL_KEY = "TL.email";
	private static final String PREMIUM_KEY = "TL.premium";
	private static final String SYNC_CALENDAR = "TL.sync";
	private static final String PREMIUM_UNTIL_DATE_KEY = "TL.premiumUntilDate";
	private static final String HOME_COUNTRY = "TL.homeCountry"; // save as ISO-Country-Code (e.g. "DE", "US", "IT")
	private static final String OTHER_COUNRY = "TL.otherCountry"; // save as ISO-Country-Code (e.g. "DE", "US", "IT")
	private static final String FIRST_LOGIN = "TL.first_login";
	private static final String LAST_REGISTER_EMAIL_KEY = "TL.lastregisteremail";
	private static final String MANAGED_USER_KEY = "TL.managedUser";
	private static final String DID_DISMISS_HELP_SCREEN = "TL.did_dismiss_help_screen";
	private static final String BANNER_BLACKLIST = "TL.banner_blacklist";
	
	//Push Email Keys
	private static final String PUSH_EMAIL_ADDRESSES = "TL.pushEmailAddresses";
	private static final String PUSH_EMAIL_SELECTED_FLIGHTS_ONLY = "TL.pushEmailSelectedFlightsOnly";
	
	//my travels
	private static final String PREFERRED_RAIL_CARD = "preferred_rail_card";
	private static final String PREFERRED_RAIL_CLASS = "preferred_rail_class";
	
	// demo mode
	private static final String DEMO_MODE = "demo_mode";
	
	/**
	 * Cached copies of stored values; each is overwritten by its getter's read, so reading them
	 * directly may give stale data.
	 */
	private String password;
	private boolean premium;
	private boolean virtualUser;
	private String email;
	private String userID;
	private String usertoken;
	private String premiumUntilDate;
	private boolean syncCal;
	private String homeCountry;
	private String otherCountry;
	
	private static User singleton;

	/**
	 * Shared by every setter that goes through getEditor, so puts staged by one caller are
	 * committed together with the next commit on this editor.
	 */
	private Editor editor;
	
	/**
	 * Each construction writes FIRST_LOGIN as false, including the temporary instances made in
	 * isAvailable and CreateVirtualUserTask.
	 */
	private User() {
		setFirstLogin(false);
	}

	/**
	 * init runs on every call, not only on creation, so each access checks again that an account
	 * is stored.
	 */
	public static User getInstance() {
		if(singleton == null) {
			singleton = new User();
		}
		singleton.init();
		return singleton;
	}

	/**
	 * Any failure, an empty email or id, or a registered user without a stored password, clears
	 * account data and the email, then rethrows so the caller fails instead of using a broken
	 * account.
	 */
	private void init() {
		try {
			getEmailOrVuid();
			if (email == null || "".equals(email)) {
				throw new RuntimeException("No user defined");
			}
			if (!isVirtualUser()) {
				getEncryptedPassword();
			}
		} catch (Throwable t) {
			removeAccountData();
			setEmailOrVuid("");
			throw new RuntimeException(
					"CRITICAL: Error initializing User. Removed account completely to allow re-creation of virtual user on next startup.",
					t);
		}
	}

	public String getEmailOrVuid() {
		email = getPrefs().getString(EMAIL_KEY, "");
		return email;
	}

	public void setEmailOrVuid(String email) {
		this.email = email;
		getEditor().putString(EMAIL_KEY, email);
		getEditor().commit();
	}

	public String getUserID() {
		userID = getPrefs().getString(USER_ID_KEY, "");
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
		getEditor().putString(USER_ID_KEY, userID);
		getEditor().commit();
	}

	public String getUsertoken() {
		usertoken = getPrefs().getString(USER_TOKENL_KEY, "");
		return usertoken;
	}

	public void setUsertoken(String usertoken) {
		this.usertoken = usertoken;
		getEditor().putString(USER_TOKENL_KEY, usertoken);
		getEditor().commit();
	}

	/**
	 * Throws rather than returning null, so callers get either a usable encrypted password or an
	 * exception.
	 */
	public String getEncryptedPassword() {
		if(isVirtualUser()) {
			throw new RuntimeException("Tried to access password of a Virtual User. Virtual Users have no passwords.");
		}
		password = getEncryptedPasswordUnchecked();
		if(password == null) {
			throw new RuntimeException("Password of user is not set.");
		}
		return password;
	}
	
	/**
	 * Returns null when no password is stored; isVirtualUser relies on this as its fallback
	 * signal.
	 */
	public String getEncryptedPasswordUnchecked() {
		return getPrefs().getString(PWD_KEY, null);
	}

	/** Warning: this setter takes an ENCRYPTED password! Use with extreme caution! */
	public void setEncryptedPassword(String password) {
		// Clearing with null is always allowed, which lets removeAccountData restore a virtual
		// user's null password without throwing.
		if (isVirtualUser() && password != null) {
			throw new RuntimeException("Tried to set password to a virtual user.");
		}
		if(password==null) {
			this.password = null;
			getEditor().remove(PWD_KEY);
		} else {
			this.password = password;
			getEditor().putString(PWD_KEY, this.password);
		}
		getEditor().commit();
	}

	/**
	 * Warning: This method takes the clear password and internally converts it to md5 and encrypts the md5 hash. If you want
	 * to directly save an encrypted(!) password use setEncryptedPassword
	 */
	public void setPassword(String password) {
		// convert the password here to MD5 and store the encrypted MD5 hash in the Prefs
		String newEncryptedPw = null;
		if(password != null) {
			// The clear text is hashed first and only the encrypted hash is stored; a null
			// password clears the stored entry instead.
			newEncryptedPw =Encrypt.encryptString(Encrypt.md5(password));
		}
		setEncryptedPassword(newEncryptedPw);
	}

	/**
	 * Gives a fixed mask and never touches the stored value.
	 */
	public String getPasswordFake() {
		return "*****";
	}

	public boolean isManagedUser() {
		return getPrefs().getBoolean(MANAGED_USER_KEY, false);
	}

	public void setManagedUser(boolean isManagedUser) {
		editor.putBoolean(MANAGED_USER_KEY, isManagedUser);
		editor.commit();
	}

	public boolean isPremium() {
		premium = getPrefs().getBoolean(PREMIUM_KEY, false);
		return premium;
	}

	public void setPremium(boolean premium,String premiumUntil) {
		this.premium = premium;
		this.premiumUntilDate = premiumUntil;

		getEditor().putBoolean(PREMIUM_KEY, premium);
		getEditor().putString(PREMIUM_UNTIL_DATE_KEY, premiumUntil);
		getEditor().commit();
	}

	public String getPremiumUntilDate(){
		premiumUntilDate = getPrefs().getString(PREMIUM_UNTIL_DATE_KEY, "");
		return premiumUntilDate;
	}
	public void setPremiumUntilDate(String premiumUntilDate) {
		this.premiumUntilDate = premiumUntilDate;

		getEditor().putString(PREMIUM_UNTIL_DATE_KEY, premiumUntilDate);
		getEditor().commit();
	}

	public synchronized void removeAccountData() {
		TLItinerary.clearItineraryCaches(true);
		AllItinerariesListFragment.getNamedItineraryListCache().cleanup();
		TLMessageList.getCache().cleanup();
		EventDetailsFragment.OnlineTicketTask.cleanup();
		TLApplication.getDB().deleteAllStats();
		Reminder.deleteAll();
		Message.remove();

		// The identity is read before the file is cleared because clear wipes every key, including
		// email, virtual flag and password.
		String email = getEmailOrVuid();
		boolean virtual = isVirtualUser();
		String pw = getEncryptedPasswordUnchecked();
		
		getEditor().clear().commit();
		
		// The virtual flag must be restored before the password, since setEncryptedPassword
		// consults isVirtualUser and would refuse a non-null password while the cleared file still
		// reports virtual.
		setEmailOrVuid(email);
		setVirtualUser(virtual);
		setEncryptedPassword(pw);
		
		premiumUntilDate = "";
		// Premium status, countries, push addresses and banner blacklist are not restored; only
		// the help-screen flag is set to true again.
		setHelpScreenDismissed();
	}

	public String getHomeCountry() {
		// Falls back to "DE" when nothing is stored; getOtherCountry falls back to "US" in the
		// same way.
		homeCountry = getPrefs().getString(HOME_COUNTRY, "DE");
		return homeCountry;
	}

	public void setHomeCountry(String value) {
		homeCountry = value;
		getEditor().putString(HOME_COUNTRY, value);
		getEditor().commit();
	}
	
	public String getOtherCountry() {
		otherCountry = getPrefs().getString(OTHER_COUNRY, "US");
		return otherCountry;
	}

	public void setOtherCountry(String value) {
		otherCountry = value;
		getEditor().putString(OTHER_COUNRY, value);
		getEditor().commit();
	}

	/**
	 * @param mail
	 * the address to check, null is treated as invalid
	 */
	public static boolean validateEmail(String mail) {
		if(mail == null) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
	}

	public boolean isSyncCal() {
		syncCal = getPrefs().getBoolean(SYNC_CALENDAR, false);
		return syncCal;
	}
	
	public void setSyncCal(boolean sync) {
		syncCal = sync;
		getEditor().putBoolean(SYNC_CALENDAR, syncCal);
		getEditor().commit();
	}

	public boolean isVirtualUser() {
		// When the flag was never written, a missing password counts as virtual, so a fresh store
		// with only an id reads as a virtual user.
		virtualUser = getPrefs().getBoolean(VIRTUAL_USER_KEY, getEncryptedPasswordUnchecked() == null);
		return virtualUser;
	}
	
	public void setVirtualUser(boolean virtualUser) {
		this.virtualUser = virtualUser;
		getEditor().putBoolean(VIRTUAL_USER_KEY, virtualUser).commit();
		// Becoming virtual also drops any stored password, so a virtual user never keeps one.
		if(virtualUser) {
			getEditor().remove(PWD_KEY).commit();
		}
	}
	
	/**
	 * Defaults to true, but the constructor writes false, so this reads true only after
	 * setFirstLogin(true) runs after construction.
	 */
	public boolean isFirstLogin() {
		return getPrefs().getBoolean(FIRST_LOGIN, true);
	}
	
	public void setFirstLogin(boolean firstLogin) {
		getEditor().putBoolean(FIRST_LOGIN, firstLogin).commit();
	}
	
	public static String getLastRegisterEmail() {
		return getPrefs().getString(LAST_REGISTER_EMAIL_KEY, "");
	}

	public static void setLastRegisterEmail(String email) {
		Editor editor = getPrefs().edit();
		editor.putString(LAST_REGISTER_EMAIL_KEY, email);
		editor.commit();
	}
	
	public static abstract class CreateVirtualUserTask extends HttpAccessTask {

		public CreateVirtualUserTask() {
			super(URLUtils.getVUserCreateUrl());
		}

		@Override
		protected String doInBackground() throws Exception {
			String res = null;
			if(User.isAvailable()) {
				cancel(false);
			} else {
				res = super.doInBackground();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations where the parser supports it, to keep external entities out
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					factory.setExpandEntityReferences(false);
				}
				DocumentBuilder db = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(res));
				Document doc = db.parse(inStream);
				NamedNodeMap attributes = doc.getElementsByTagName("user").item(0).getAttributes();
				Node idNode = attributes.getNamedItem("id");
				
				// A plain instance is used because getInstance would run init, which throws and
				// wipes data while no id is stored yet.
				User user = new User();
				user.setEmailOrVuid(idNode.getNodeValue());
				user.setVirtualUser(true);
				// Must come after setEmailOrVuid: getInstance now finds the new id, and its
				// constructor, if run, writes false before this call writes true.
				User.getInstance().setFirstLogin(true);
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(Exception exception, String result) {
			if(exception != null) {
				onError(exception);
			}
		}
		
		protected abstract void onError(Exception exc);
	}


	public static SharedPreferences getPrefs() {
		return TLApplication.getAppContext().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/**
	 * Created once and reused, unlike the static helpers below that open a fresh editor for each
	 * write.
	 */
	public Editor getEditor() {
		if (editor == null) {
			editor = getPrefs().edit();
		}
		return editor;
	}
	
	public boolean didDismissHelpScreen() {
		return getPrefs().getBoolean(DID_DISMISS_HELP_SCREEN, false);
	}
	
	public void setHelpScreenDismissed() {
		getPrefs().edit().putBoolean(DID_DISMISS_HELP_SCREEN, true).commit();
	}

	public boolean isBannerBlacklisted(TLEvent banner) {
		// The key is the trimmed text after the first colon of the first location name, e.g. "x:
		// Summer" gives "Summer"; names without a colon never match.
		if(banner.isBanner() && !banner.loc.isEmpty()) {
			Set<String> blacklist = getPrefs().getStringSet(BANNER_BLACKLIST, new HashSet<String>(0));
			String nam = banner.loc.get(0).nam;
			String[] split = nam.split(":");
			if(split.length < 2) {
				return false;
			}
			return blacklist.contains(split[1].trim());
		}
		return false;
	}

	public void addToBannerBlacklist(TLEvent banner) {
		if(banner.isBanner() && !banner.loc.isEmpty()) {
			String nam = banner.loc.get(0).nam;
			String[] split = nam.split(":");
			// Names without a colon are ignored, so the check in isBannerBlacklisted and this
			// write always use the same key.
			if(split.length > 1) {
				// copy, since the set returned by SharedPreferences must not be modified
				Set<String> blacklist = new HashSet<String>(getPrefs().getStringSet(BANNER_BLACKLIST, new HashSet<String>(1)));
				blacklist.add(split[1].trim());
				getPrefs().edit().putStringSet(BANNER_BLACKLIST, blacklist).commit();
			}
		}
	}

	public boolean isPushEmailSelectedFlightsOnly() {
		return getPrefs().getBoolean(PUSH_EMAIL_SELECTED_FLIGHTS_ONLY, false);
	}
	
	public void setPushEmailSelectedFlightsOnly(boolean selectedFlightsOnly) {
		getPrefs().edit().putBoolean(PUSH_EMAIL_SELECTED_FLIGHTS_ONLY, selectedFlightsOnly).commit();
	}
	
	public String[] getPushEmailAdresses() {
		String ret = getPrefs().getString(PUSH_EMAIL_ADDRESSES, "");
		String[] emails = ret.split(";");
		if("".equals(emails[0])) {
			return new String[0];
		}
		return emails;
	}
	
	public void setPushEmailAdress(String[] emails) {
		String mailString = "";
		for (String mail : emails) {
			mailString += mail + ";";
		}
		// Drops the trailing separator, so {"a","b"} is stored as "a;b" and an empty array as "".
		if(!"".equals(mailString)) {
			mailString = mailString.substring(0, mailString.length()-1);
		}
		getPrefs().edit().putString(PUSH_EMAIL_ADDRESSES, mailString).commit();

	}
	
	public void removePushEmailAdress(String removeMail) {
		String[] oldMails = getPushEmailAdresses();
		// Assumes removeMail is stored exactly once: the new array is one shorter, so a missing
		// address leaves no room for the survivors, and an empty list gives a length of -1.
		String[] newMails = new String[oldMails.length - 1];
		int count = 0;
		for (String mail : oldMails) {
			if(!removeMail.equals(mail)) {
				newMails[count++] = mail;
			}
		}

		setPushEmailAdress(newMails);
	}
	
	public void addPushEmailAddress(String addMail) {
		String[] oldMails = getPushEmailAdresses();
		String[] newMails = new String[oldMails.length + 1];
		int count = 0;
		for (String mail : oldMails) {
			// Returns without writing when the address is already present, which keeps stored
			// addresses unique.
			if(mail.equals(addMail)) {
				return; // prevent double adress
			}
			newMails[count++] = mail;
		}

		// The new address always goes last, after all existing ones in their stored order.
		newMails[newMails.length-1] = addMail;
		setPushEmailAdress(newMails);
	}
	
	public void setPreferredRailCard(int selectedDeduction){
		getPrefs().edit().putInt(PREFERRED_RAIL_CARD, selectedDeduction).commit();
	}
	
	public int getPreferredRailCard(){
		return getPrefs().getInt(PREFERRED_RAIL_CARD, 0);
	}
	
	public void setPreferredRailFirstClass(boolean isFirstClass){
		getPrefs().edit().putBoolean(PREFERRED_RAIL_CLASS, isFirstClass).commit();
	}
	
	public boolean isPreferredRailFirstClass(){
		return getPrefs().getBoolean(PREFERRED_RAIL_CLASS, false);
	}
	
	public boolean showNativeWeather() {
		return true;
	}
	
	public void setPreference(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}
	
	public String getPreference(String key, String defaultValue) {
		return getPrefs().getString(key, defaultValue);
	}
	
	public static void setPreference(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	public static boolean getPreference(String key, boolean defaultValue) {
		return getPrefs().getBoolean(key, defaultValue);
	}

	public void toggleDemoMode() {
		// Flips the stored flag based on isDemoMode, so for a registered user, where isDemoMode is
		// always false, this always writes true.
		getPrefs().edit().putBoolean(DEMO_MODE, !isDemoMode()).commit();
	}
	
	/**
	 * Demo mode takes effect only for virtual users; the stored flag is ignored otherwise.
	 */
	public boolean isDemoMode() {
		return isVirtualUser() && getPrefs().getBoolean(DEMO_MODE, 
				false
				);
	}


	public static boolean isAvailable() {
		// A temporary instance reads the id without running init, so an empty store reports false
		// instead of throwing.
		return !"".equals(new User().getEmailOrVuid());
	}
}
