/*
 * Shows a horizontal row of circle icons, one per page, with the current page filled.
 * setNumberOfPages rebuilds the row through init, and setCurrentPage repaints the circles. Each
 * circle is tagged with its page index so it can be found again.
 */
package com.selretec.travelloadv3.views.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrotia.cmt.R;

public class PageControl extends LinearLayout {

	private static final String TAG = "travelload.PageControl";

	private int currentPage;
	private int numberOfPages;
	
	private Context context;

	public PageControl(Context context, int numberOfPages) {
		super(context);
		this.context = context;
		setNumberOfPages(numberOfPages);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Starts with two pages by default. It then reads the current page from the styled
		// attribute at index 0, which defaults to 0.
		setNumberOfPages(2);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageControl, 0, 0);
		int currentPage = a.getInt(0, 0);
		a.recycle();
		setCurrentPage(currentPage);
	}

	private void init() {
		setOrientation(HORIZONTAL);
		// Clears the old circles so calling it again rebuilds the row instead of adding to it.
		removeAllViews();
		for (int i = 0; i < numberOfPages; i++) {
			ImageView imgView = new ImageView(context);
			imgView.setImageResource(R.drawable.circle_empty);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 2, 2, 2);
			imgView.setLayoutParams(params);
			imgView.setTag(i);
			addView(imgView);
		}
		// Each rebuild resets the selection to the first page.
		setCurrentPage(0);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
		init();
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	/**
	 * Sets every circle to empty and then fills only the one whose tag equals currentPage. With 3
	 * pages and currentPage 1, tags 0 and 2 stay empty and tag 1 is filled. An index out of range
	 * leaves all circles empty.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		for (int i = 0; i < numberOfPages; i++) {
			ImageView imgView = (ImageView) findViewWithTag(i);
			if (imgView != null) {
				imgView.setImageResource(R.drawable.circle_empty);
				if (i == currentPage) {
					imgView.setImageResource(R.drawable.circle_filled);
				}
			}
		}
	}

}
