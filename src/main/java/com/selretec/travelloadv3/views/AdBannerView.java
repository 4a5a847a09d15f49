/*
 * Shows an advertisement page in an embedded WebView and sets the banner's visibility from the
 * load result: an empty URL or a load error hides it, and a finished page shows it. The ad URL is
 * kept in private SharedPreferences through the static setter and getter, and update() reads it
 * back and loads it. startUpdating() then reloads the current page on a Handler timer until
 * stopUpdating() sets the shared stop flag.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.User;

public class AdBannerView extends LinearLayout {
	private final static String TAG = "travelloadV3.AdBannerView";

	public final static long DEFAULT_UPDATE_INTERVAL = 20000;

	private static final String ADBANNER = "ad";
	private static final String ADBANNER_URL = "url";

	/**
	 * Every pending reload runnable reads this flag; setting it true makes the next run skip both
	 * the reload and its reposting.
	 */
	private boolean stopHandler = false;

	public final static String DEFAULT_URL = "http://ads.example/mti/client/update/ad?p=default";

	private WebView webView;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the view, normally the UI thread.
	 */
	private Handler updateHandler;

	public AdBannerView(Context context) {
		super(context);
		init();
	}

	public AdBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		updateHandler = new Handler();
		webView = new WebView(getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		webView.setLayoutParams(layoutParams);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addView(webView);
		webView.setWebViewClient(new AdWebViewClient());
	}

	public void loadUrl(String adUrl) {
		// A null or empty URL hides the whole banner instead of loading it. getAdBannerUrl returns
		// an empty URL when nothing was stored.
		if (adUrl != null && adUrl.length() > 0) {
			this.setVisibility(View.VISIBLE);
			webView.loadUrl(adUrl);
		} else {
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * Start updating ads regularly.
	 * 
	 * @param delay
	 *            Delay in ms.
	 */
	public void startUpdating(final long delay) {
		// Each call starts its own reload chain, and every chain checks this single shared flag.
		stopHandler = false;
		Runnable update = new Runnable() {
			@Override
			public void run() {
				if (!stopHandler) {
					webView.reload();
					// Reposts itself with the same delay, so 20000 ms gives a reload every 20
					// seconds while the flag stays false.
					updateHandler.postDelayed(this, delay);
				}
			}
		};
		updateHandler.postDelayed(update, delay);
	}

	/**
	 * Stop the ad updating. The existent ad is still displayed but will not be
	 * reloaded.
	 */
	public void stopUpdating() {
		stopHandler = true;
	}

	public static void setAdBannerUrl(String url) {
		SharedPreferences preferences = TLApplication.getAppContext()
				.getSharedPreferences(ADBANNER, Context.MODE_PRIVATE);
		// commit() writes the value to disk before returning.
		preferences.edit().putString(ADBANNER_URL, url).commit();
	}

	public static String getAdBannerUrl() {
		SharedPreferences preferences = TLApplication.getAppContext()
				.getSharedPreferences(ADBANNER, Context.MODE_PRIVATE);
		return preferences.getString(ADBANNER_URL, "");
	}

	public void update(Context context, View v) {
		Log.d(TAG, "updateBanner");
		if (!User.getInstance().isPremium()) {
			String adUrl = getAdBannerUrl();
			Log.i(TAG, "adUrl: " + adUrl);
			loadUrl(adUrl);
		}
		loadUrl(getAdBannerUrl());
	}

	private class AdWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			if (url != null && url.startsWith("http://")) {
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				result = true;
			}
			return result;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			AdBannerView.this.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			AdBannerView.this.setVisibility(View.GONE);
		}
	}
}
