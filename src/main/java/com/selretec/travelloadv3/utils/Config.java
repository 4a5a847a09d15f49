package com.selretec.travelloadv3.utils;

/**
 * The one server setting. Every URL the app requests is built from {@link #getServerUrl()}: the
 * app's backend as well as the outside services it proxies.
 */
public class Config {

	/** Port of the stand-in server on this machine, used when no server is set. */
	public static final int DEFAULT_PORT = 8371;

	/** System property holding the server base URL, e.g. -Dcmt.server=http://127.0.0.1:9000 */
	public static final String SERVER_PROPERTY = "cmt.server";

	/** Whether the preferences offer the (hidden) switch between the live and the test service. */
	public static boolean TESTSERVER_SWITCH = false;

	/** true: the test service of the same server is used instead of the live one. */
	public static boolean TESTSERVER = false;

	/**
	 * The server base URL without a trailing slash, e.g. "http://127.0.0.1:8371".
	 */
	public static String getServer() {
		String server = System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:" + DEFAULT_PORT);
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}

	/**
	 * The base of every request, ending with a slash: the live or the test path on the server.
	 */
	public static String getServerUrl() {
		return getServer() + (TESTSERVER ? "/test/" : "/live/");
	}
}
