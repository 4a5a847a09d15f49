/*
 * Turns the ViewPager's own child views into its pages. instantiateItem takes the child at a
 * position out of the pager and adds it to the container, and destroyItem puts it back at that
 * position.
 */
package com.selretec.travelloadv3.views.pager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class ChildPagerAdapter extends PagerAdapter {

	final ViewPager viewPager;

	public ChildPagerAdapter(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Takes the child view itself rather than building a new page, so the view must be
		// detached from viewPager before it can be added to the container.
		View view = viewPager.getChildAt(position);
		viewPager.removeViewAt(position);
		container.addView(view, position);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		// Puts the view back at its old index, which keeps the child order that instantiateItem
		// and getCount rely on.
		viewPager.addView((View)object, position);
	}

	@Override
	public int getCount() {
		// Page count is the pager's current child count.
		return viewPager.getChildCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}
}
