/*
 * Lets the platform's own TabHost run on the device, as on a phone: Robolectric's default
 * TabHost shadow only lists the tabs and shows no tab bar. Without @Implementation methods every
 * call goes to the real code. Registered in src/test/resources/robolectric.properties.
 */
package com.selretec.travelloadv3.start;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
