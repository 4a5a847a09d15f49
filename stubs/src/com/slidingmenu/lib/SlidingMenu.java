/*
 * Stand-in for the SlidingMenu library, which no registry here serves: a layout that holds the
 * content, the menu behind it (left) and, in mode LEFT_RIGHT, a secondary menu (right). Showing a
 * menu makes it visible at its side, behindWidth wide, and shifts the content aside by as much;
 * the left menu's shadow is drawn along the content's edge.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY_MENU = 2;

	private View content;
	private View menu;
	private View secondaryMenu;
	private int mode = LEFT;
	private int showing = SHOWING_CONTENT;
	private int behindWidth = LayoutParams.WRAP_CONTENT;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private Drawable selectorDrawable;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		removeView(content);
		content = view;
		addView(view);
		update();
	}

	public void setMenu(View view) {
		removeView(menu);
		menu = view;
		addView(view, 0);
		update();
	}

	public void setSecondaryMenu(int layoutResId) {
		removeView(secondaryMenu);
		secondaryMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		addView(secondaryMenu, 0);
		update();
	}

	public int getMode() {
		return mode;
	}

	/** Leaving LEFT_RIGHT closes an open secondary menu. */
	public void setMode(int mode) {
		this.mode = mode;
		if (mode != LEFT_RIGHT && showing == SHOWING_SECONDARY_MENU) {
			showing = SHOWING_CONTENT;
		}
		update();
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		update();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** The arrow that marks a selected view; no view is ever marked selected here. */
	public void setSelectorDrawable(int resId) {
		selectorDrawable = getResources().getDrawable(resId);
	}

	public void showContent() {
		showing = SHOWING_CONTENT;
		update();
	}

	public void showMenu() {
		showing = SHOWING_MENU;
		update();
	}

	/** Only in mode LEFT_RIGHT, which has a secondary menu. */
	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT && secondaryMenu != null) {
			showing = SHOWING_SECONDARY_MENU;
			update();
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** True while either menu is open. */
	public boolean isMenuShowing() {
		return showing != SHOWING_CONTENT;
	}

	private void update() {
		if (menu != null) {
			menu.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
			menu.setVisibility(showing == SHOWING_MENU ? VISIBLE : GONE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			secondaryMenu.setVisibility(showing == SHOWING_SECONDARY_MENU ? VISIBLE : GONE);
		}
		if (content != null) {
			int shift = behindWidth < 0 ? 0 : behindWidth;
			content.setTranslationX(showing == SHOWING_MENU ? shift : showing == SHOWING_SECONDARY_MENU ? -shift : 0);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showing == SHOWING_MENU && shadowDrawable != null && content != null) {
			int edge = content.getLeft() + (int) content.getTranslationX();
			shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadowDrawable.draw(canvas);
		}
	}
}
