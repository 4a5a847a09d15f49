/*
 * Inflates the disclaimer layout for the fragment manager, passing false so the manager attaches
 * the view itself; the fragment keeps no state and handles no input.
 */
package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrotia.cmt.R;

/**
 * Shows the disclaimer text (disc_text) of the More screen.
 */
public class DisclaimerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_disclaimer, container, false);
	}
}
