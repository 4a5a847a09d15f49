package com.selretec.travelloadv3.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.utils.Utils;

import java.io.Serializable;

/**
 * Shows a web page (check-in, FAQ, hotel booking, flight status) in a WebView (layout
 * fragment_webview, id webView1); links open in the same view. The optional copy strings are
 * {titles, values} as for Utils.showCopyDialog: a long press on the page offers them again, e.g.
 * the flight number and file key while filling in a check-in form.
 */
public class WebFragment extends Fragment {

	private static final String ARG_URL = "url";
	private static final String ARG_COPY = "copy";

	public static WebFragment newInstance(String url, Serializable copy) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putSerializable(ARG_COPY, copy);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		WebView webView = (WebView) view.findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());

		final String[][] copy = (String[][]) getArguments().getSerializable(ARG_COPY);
		if (copy != null) {
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Utils.showCopyDialog(getActivity(), copy[0], copy[1]);
					return true;
				}
			});
		}

		webView.loadUrl(getArguments().getString(ARG_URL));
		return view;
	}
}
