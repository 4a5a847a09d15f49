/*
 * Takes import data from an Intent's text extra, which must be URL-safe Base64 of UTF-8 JSON. The
 * decoded object must contain the provider, id and resdate keys. Any failure, whether a missing
 * extra, bad Base64, bad JSON or a missing key, is logged and reported to the optional Callback as
 * one generic message.
 */
package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

public class TLImportHandler {

	/**
	 * Mime type identifying json
	 */
	public static final String MIME_TYPE_JSON = "application/json";
	/**
	 * Key used in JSON for the provider
	 */
	public static final String KEY_PROVIDER = "provider";
	/**
	 * Key used in JSON for the reservation id
	 */
	public static final String KEY_RESERVATION_ID = "id";
	/**
	 * Key used in JSON for reservation date
	 */
	public static final String KEY_RESERVATION_DATE = "resdate";
	private static final String TAG = "travelloadV3.TLImportHandler";
	private final Context context;
	private final Callback callback;

	public TLImportHandler(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void handleData(Intent data) {
		try {
			if (data.hasExtra(Intent.EXTRA_TEXT)) {
				// URL_SAFE decoding expects '-' and '_' in place of '+' and '/'.
				byte[] buf = Base64.decode(data.getExtras().getString(Intent.EXTRA_TEXT), Base64.URL_SAFE);
				String json = new String(buf, "UTF-8");
				JSONObject jsonObject = new JSONObject(json);
				validate(jsonObject);
			} else {
				// Thrown so that the catch below reports a missing extra like any other bad input.
				throw new IllegalArgumentException("No data found");
			}
		} catch (Exception e) {
			Log.e(TAG, "handleData", e);
			complain("Error while handling imported data");
		}
	}

	/**
	 * Checks only that the keys exist, not their values or types, and stops at the first missing
	 * key; it returns true or throws.
	 */
	private boolean validate(JSONObject jsonObject) throws IllegalArgumentException {
		if (!jsonObject.has(KEY_PROVIDER)) {
			throw new IllegalArgumentException("JSON must contain key: " + KEY_PROVIDER);
		}
		if (!jsonObject.has(KEY_RESERVATION_ID)) {
			throw new IllegalArgumentException("JSON must contain key: " + KEY_RESERVATION_ID);
		}
		if (!jsonObject.has(KEY_RESERVATION_DATE)) {
			throw new IllegalArgumentException("JSON must contain key: " + KEY_RESERVATION_DATE);
		}
		return true;
	}

	private void complain(String msg) {
		// With no callback, errors are only logged.
		if (callback != null) {
			callback.onError(msg);
		}
	}

	public interface Callback {
		void onError(String message);
	}
}
