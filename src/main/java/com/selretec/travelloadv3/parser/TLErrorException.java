package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.utils.ErrorUtils;

/**
 * Legt die eigenen Exceptions fest
 *
 */
public class TLErrorException extends Exception {

	private static final long serialVersionUID = -3381007123737908118L;
	private static final String TAG = "TL.TLErrorException";
	private int messageResource = 0;
	private String code;
	
	public TLErrorException(String code, String message, String url) {
		super("code: " + code + ", message: " + message + "\nurl: " + cleanUrl(url));
		this.code = code;
	}
	
	public TLErrorException(String code, String message, String url, Exception cause) {
		this(code, message, url);
		this.initCause(cause);
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * Entfernt das Passwort aus der URL
	 * @param url
	 * @return Bereinigte URL
	 */
	private static String cleanUrl(String url) {
		// Masks the password query value so it never lands in the exception message. Example:
		// "a?passwd=x&b=1" becomes "a?passwd=***&b=1".
		int startIndex = url.indexOf("passwd=");
		if (startIndex != -1) {
			int endIndex = url.indexOf("&", startIndex);
			// Password is the last parameter, so everything after "passwd=" is dropped.
			if (endIndex == -1) {
				url = url.substring(0, startIndex) + "passwd=***";
			}
			else {
				url = url.substring(0, startIndex) + "passwd=***" + url.substring(endIndex);
			}
		}
		return url;
	}
	
	/**
	 * Gibt den Resourcen Wert einer localen Fehlernachricht zurück. Wenn keine
	 * locale Fehlernachricht gesetzt ist, kommt die Ressource zum Fehlercode zurück
	 * @return Die locale Fehlernachricht
	 */
	public int getMessageResource() {
		// Zero means no local resource was set, so the code decides the message.
		return (messageResource == 0) ? ErrorUtils.getMessageResource(code) : messageResource;
	}
	
	/**
	 * Setzt einen localen Fehlernachrichten Text
	 * @param stringResId Ressourcen Id mit dem localen Fehlertext
	 */
	public void setMessageResource(int stringResId) {
		messageResource = stringResId;
	}
}
