/*
 * Callback for scroll position changes on a FrameLayout.
 */
package com.selretec.travelloadv3.views.timetable;

import android.widget.FrameLayout;

public interface ScrollViewListener {
    void onScrollChanged(FrameLayout v, int l, int t, int oldl, int oldt);
}
