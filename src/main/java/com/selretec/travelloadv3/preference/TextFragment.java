/*
 * Shows a text string, given to newInstance, in the TextView of the fragment_terms layout.
 */
package com.selretec.travelloadv3.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotia.cmt.R;

/**
 * Shows a plain text page, such as the terms or the privacy statement cached from the server.
 */
public class TextFragment extends Fragment {

	private static final String ARG_TEXT = "text";

	public static TextFragment newInstance(String text) {
		TextFragment fragment = new TextFragment();
		Bundle args = new Bundle();
		// Kept in the arguments so the text is still there when the system recreates the fragment.
		args.putString(ARG_TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_terms, container, false);
		((TextView) view.findViewById(R.id.textView1)).setText(getArguments().getString(ARG_TEXT));
		return view;
	}
}
