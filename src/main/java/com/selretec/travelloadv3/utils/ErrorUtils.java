/*
 * Turns failures into user feedback. checkXMLError finds an error element in a server XML response
 * and throws a TLErrorException with its code, and getMessageResource maps numeric codes to string
 * resources. handleExceptions is the common entry point: it logs the exception, reports generic
 * failures silently to ACRA, and shows a dialog when a FragmentManager is given, otherwise a toast
 * when an Activity is given. Code 1006 leads to the login prompt instead.
 */
package com.selretec.travelloadv3.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.views.AlertDialogFragment;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.acra.ACRA;
import org.simpleframework.xml.core.PersistenceException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ErrorUtils {
	private static final String TAG = "travelloadV3.ErrorUtils";

	/**
	 * Unlisted codes, and 1006 and 1, keep the generic server error. The code must be numeric
	 * text, since parseInt throws NumberFormatException otherwise. Code 1001 picks its message by
	 * whether the current user is virtual.
	 */
	public static int getMessageResource(String errorCode) {
		int messageResource = R.string.server_err;
		int code = Integer.parseInt(errorCode);
		switch (code) {
			case -100: {
				messageResource = R.string.app_err;
				break;
			}
			case -101: {
				messageResource = R.string.app_err_server_format;
				break;
			}
			case -99: {
				messageResource = R.string.newRoute_err;
				break;
			}
			case 1006: {
				break;
			}
			case 1007:
			case 9:{
				messageResource = R.string.register_err_exists;
				break;
			}
			case 1008:
			case 8:{
				messageResource = R.string.register_err_mail;
				break;
			}
			case 1012: {
				messageResource = R.string.http_err_access_role;
				break;
			}
			case 1010: {
				messageResource = R.string.http_err_too_many_results;
				break;
			}
			case 1: {
				break;
			}
			case 2: {
				messageResource = R.string.http_err_status;
				break;
			}
			case 4: {
				messageResource = R.string.app_err;
				break;
			}
			case 1000: {
				messageResource = R.string.http_err_notavail;
				break;
			}
			case 7:{
				messageResource = R.string.register_err_failed;
				break;
			}
			case 1014:{
				messageResource = R.string.places_favourite_exists;
				break;
			}
			case 1002:
				messageResource = R.string.http_err_no_operation;
				break;
			case 1004:
				messageResource = R.string.app_err;
				break;
			case 1001: {
				User user = User.getInstance();
				if (user.isVirtualUser()) {
					messageResource = R.string.http_err_access_user_virtual;
				} else {
					messageResource = R.string.http_err_access_user_logged_in;
				}
				break;
			}
		}
		return messageResource;
	}

	/**
	 * A failure to show the dialog is only logged and never reaches the caller.
	 */
	public static void showAlert(FragmentManager fragMgr, int messageResId) {
		try{
			AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
			dlg.setMessage(messageResId);
			dlg.show(fragMgr, "alert");
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	public static void showAlert(FragmentManager fragMgr, String message) {
		try{
			AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
			dlg.setMessage(message);
			dlg.show(fragMgr, "alert");
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * A resource id of 0 shows nothing.
	 */
	public static void showInfo(FragmentManager fragMgr, int messageResId) {
		if(messageResId!=0)
			showInfo(fragMgr, TLApplication.getAppContext().getString(messageResId));
	}
	public static void showInfo(FragmentManager fragMgr, String message) {
		try{
			AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
			dlg.setMessage(message);
			dlg.setTitle(R.string.info);
			dlg.setIcon(R.drawable.no_content_small);
			dlg.show(fragMgr, "alert");
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	public static void showLoginInfo(Activity activity, FragmentManager fragMgr){
		showLoginInfo(activity, fragMgr, R.string.http_err_loginonly);
	}

	/**
	 * Does nothing unless the current user is virtual. Only a MainActivity gets a handler, which
	 * opens the preferences when the dialog sends message 0, and the second argument is true
	 * exactly when that handler exists.
	 */
	public static void showLoginInfo(final Activity activity, FragmentManager fragMgr, int messageResId) {
		User user = User.getInstance();
		if (user.isVirtualUser()) {
			Handler handler = null;
			if (activity instanceof MainActivity) {
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 0) {
							((MainActivity) activity).openPreferences();
						}
					}
				};
			}
			AlertDialogFragment dlg = AlertDialogFragment.newInstance(handler, handler != null);
			dlg.setTitle(R.string.info);
			dlg.setMessage(messageResId);
			dlg.show(fragMgr, "alert");
		}
	}

	/**
	 * No FragmentManager is passed, so the feedback can only be a toast on the given activity.
	 */
	@SuppressLint("ShowToast")
	public static boolean handleExceptionsToast(Activity context, Exception e){
		return handleExceptions(context, null, "", e);
	}

	public static boolean handleExceptions(Fragment fragment, Exception e){
		return handleExceptions(fragment, "", e);
	}

	/**
	 * A null fragment means neither dialog nor toast, only logging and the silent report.
	 */
	public static boolean handleExceptions(Fragment fragment, String log, Exception e){
		if (fragment == null){
			return handleExceptions(null, null, log, e);
		} else {
			return handleExceptions(fragment.getActivity(), fragment.getFragmentManager(), log, e);
		}
	}

	/**
	 * Returns false only for a null exception. Every other path counts as handled, including code
	 * 1006 for a non-virtual user, where showLoginInfo shows nothing.
	 */
	public static boolean handleExceptions(Activity activity, FragmentManager showDialog, String logMessage, Exception e) {
		boolean handled = false;
		if (e != null) {
			boolean handleAsUser = false;
			// Code 1006 gets the login prompt only when both an activity and a FragmentManager are
			// present. Otherwise it takes the generic path.
			if (activity != null && showDialog != null && e instanceof TLErrorException) {
				if ("1006".equals(((TLErrorException) e).getCode())) {
					handleAsUser = true;
				}
			}
			if (handleAsUser) {
				showLoginInfo(activity, showDialog);
				handled = true;
			} else {
				Log.e(TAG, logMessage);
				Log.e(TAG, "", e);
				int resId = getExceptionMessageResource(e);
				// Only the generic app and server messages trigger the silent ACRA report. Other
				// errors, such as network failures, are only logged.
				if ((resId == R.string.app_err) || (resId == R.string.server_err)){
					ACRA.getErrorReporter().handleSilentException(e);
				}
				// A dialog takes precedence over a toast. With neither target, nothing is shown.
				if (showDialog != null){
					showAlert(showDialog, resId);
				}else{
					if(activity != null)
						Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
				}
				handled = true;
			}
		}
		return handled;
	}
	private static String getStackTrace(Exception e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * An IOException yields the network message, and XML or JSON mapping failures yield the
	 * server-format message. Anything else yields the generic app message.
	 */
	public static int getExceptionMessageResource(Exception e) {
		if (e instanceof TLErrorException) {
			return ((TLErrorException) e).getMessageResource();
		} else if (e instanceof IOException) {
			return R.string.http_err;
		} else if ((e instanceof PersistenceException) || (e instanceof JsonMappingException)) {
			return R.string.app_err_server_format;
		} else {
			return R.string.app_err;
		}
	}

	public static void checkXMLError(String xml, String url) throws TLErrorException, SAXException {
		checkXMLError(xml, url, Collections.<String, Integer>emptyMap());
	}

	/**
	 * Null or empty text passes without a check. The whole response is parsed and only the first
	 * error element anywhere in it counts. If both message and msg attributes exist, msg wins.
	 * override maps a code to the string resource the exception should carry instead of its
	 * default.
	 */
	public static void checkXMLError(String xml, String url, Map<String, Integer> override) throws TLErrorException, SAXException {
		if ( xml != null && xml.length() != 0 ) {
			try{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities in server responses, where the parser supports it
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch ( ParserConfigurationException ignored ) {
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream( new StringReader( xml ) );
				Document doc = db.parse( inStream );

				NodeList nl = doc.getElementsByTagName( "error" );
				if ( nl.getLength() > 0 ) {
					NamedNodeMap nnm = nl.item( 0 ).getAttributes();
					String code = nnm.getNamedItem( "code" ).getNodeValue();
					String message = "";
					if (nnm.getNamedItem( "message" ) != null){
						message =  nnm.getNamedItem( "message" ).getNodeValue();
					}
					if (nnm.getNamedItem( "msg" ) != null){
						message =  nnm.getNamedItem( "msg" ).getNodeValue();
					}
					TLErrorException tlErrorException = new TLErrorException( code, message, url );
					if (override.containsKey(code)){
						tlErrorException.setMessageResource(override.get(code));
					}
					throw tlErrorException;
				}
			} catch ( ParserConfigurationException e ) {
				throw new SAXException( e );
			} catch ( IOException e ) {
				throw new SAXException( e );
			}
		}
	}

	/**
	 * Unlike checkXMLError, failures of its own parse are swallowed, so non-XML responses pass.
	 * When an error element exists, it hands off to checkXMLError, which parses the text a second
	 * time and throws the TLErrorException.
	 */
	public static void softCheckXMLError(String xml, String url) throws TLErrorException {
		 try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in server responses, where the parser supports it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch ( ParserConfigurationException ignored ) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream( new StringReader( xml ) );
			Document doc = db.parse( inStream );

			NodeList nl = doc.getElementsByTagName( "error" );
			if ( nl.getLength() > 0 ) {
				checkXMLError(xml, url);
			}
		} catch ( ParserConfigurationException e ) {
			;
		} catch ( SAXException e ) {
			;
		} catch ( IOException e ) {
			;
		}
	}

}
