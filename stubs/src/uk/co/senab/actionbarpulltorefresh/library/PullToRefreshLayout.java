/*
 * Stand-in for the ActionBar-PullToRefresh library, which no registry here serves: a FrameLayout
 * around pullable views. Dragging down by a third of its height on a pullable view that is
 * scrolled to its top starts a refresh (the listener is called and a progress bar shows at the
 * top) until setRefreshComplete. setRefreshing only shows or hides that state.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
	private PullToRefreshAttacher attacher;
	private View pulledView;
	private float pullStartY;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	/** Null detaches: pulls do nothing any more and the progress bar goes. */
	public void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
		if (this.attacher != null) {
			removeView(this.attacher.progressBar);
		}
		this.attacher = attacher;
		if (attacher != null) {
			addView(attacher.progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
			setRefreshing(attacher.refreshing);
		}
	}

	public void setRefreshing(boolean refreshing) {
		if (attacher != null) {
			attacher.refreshing = refreshing;
			attacher.progressBar.setVisibility(refreshing ? VISIBLE : GONE);
		}
	}

	public boolean isRefreshing() {
		return attacher != null && attacher.refreshing;
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pull(event);
	}

	/** Reached when no child took the touch, e.g. on an empty view: the pull is followed here. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pull(event) || pulledView != null;
	}

	/** Follows a drag; true once it has become a pull of a pullable view. */
	private boolean pull(MotionEvent event) {
		if (attacher == null || !isEnabled() || attacher.refreshing) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pulledView = findPullableView((int) event.getX(), (int) event.getY());
			pullStartY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pulledView != null) {
			float distance = event.getY() - pullStartY;
			if (distance > getHeight() / 3) {
				View view = pulledView;
				pulledView = null;
				setRefreshing(true);
				attacher.listener.onRefreshStarted(view);
				return true;
			}
			return distance > ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}
		return false;
	}

	/** The visible pullable view under the point, if it is scrolled to its top. */
	private View findPullableView(int x, int y) {
		Rect rect = new Rect();
		for (View view : attacher.pullableViews) {
			if (view.getVisibility() == VISIBLE && !view.canScrollVertically(-1)) {
				view.getDrawingRect(rect);
				offsetDescendantRectToMyCoords(view, rect);
				if (rect.contains(x, y)) {
					return view;
				}
			}
		}
		return null;
	}
}
