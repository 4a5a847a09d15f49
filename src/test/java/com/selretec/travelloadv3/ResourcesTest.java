/*
 * Robolectric test that inflates an app layout by its R.layout id and checks that the view found
 * by R.id.title is a TextView, which holds only if the ids in R match the resources Robolectric
 * loads.
 */
package com.selretec.travelloadv3;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrotia.cmt.R;

/** The resource pipeline: aapt's table, pinned to the hand-kept R.java, reaches Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void appLayoutInflatesByItsRJavaIds() {
		View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.actionbar_title, null);
		// A mismatched id gives null, and null fails the instanceof check.
		assertTrue(v.findViewById(R.id.title) instanceof TextView);
	}
}
