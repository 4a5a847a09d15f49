package com.selretec.travelloadv3.views.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps a BaseAdapter and animates rows in and out of an AbsListView. The wrapped adapter's data is
 * changed by the owner: removed rows are taken out in OnAddRemoveCallback.onDismiss once their fade
 * out has ended; added rows are already in the data when animateAddition is called and fade in the
 * first time the list draws them.
 */
public class AnimateAdditionDismissAdapter<T> extends BaseAdapter {

	private static final long DURATION = 300;

	public interface OnAddRemoveCallback {
		/**
		 * Both methods get the positions sorted from high to low.
		 */
		void onDismiss(AbsListView listView, int[] reverseSortedPositions);

		void onAddition(AbsListView listView, int[] reverseSortedPositions);
	}

	private final BaseAdapter adapter;
	private final OnAddRemoveCallback callback;
	private AbsListView listView;
	/** Added positions whose rows have not been drawn yet. */
	private final Set<Integer> pendingAdditions = new HashSet<Integer>();

	public AnimateAdditionDismissAdapter(BaseAdapter adapter, OnAddRemoveCallback callback) {
		this.adapter = adapter;
		this.callback = callback;
	}

	public void setAbsListView(AbsListView listView) {
		this.listView = listView;
	}

	/**
	 * Fades out the rows at these positions that are on screen, then reports all positions to
	 * onDismiss.
	 */
	public void animateDismiss(Collection<Integer> positions) {
		final int[] sorted = reverseSorted(positions);
		// Rows still waiting to fade in would be at other positions once these are gone.
		pendingAdditions.clear();
		final List<View> views = new ArrayList<View>();
		for (int position : sorted) {
			View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
			if (view != null)
				views.add(view);
		}
		if (views.isEmpty()) {
			callback.onDismiss(listView, sorted);
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				for (View view : views)
					view.setAlpha((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The list reuses these views for other rows.
				for (View view : views)
					view.setAlpha(1f);
				callback.onDismiss(listView, sorted);
			}
		});
		animator.start();
	}

	/**
	 * Reports the positions to onAddition, which refreshes the list; the new rows fade in when they
	 * are drawn.
	 */
	public void animateAddition(Collection<Integer> positions) {
		int[] sorted = reverseSorted(positions);
		pendingAdditions.clear();
		for (int position : sorted)
			pendingAdditions.add(position);
		callback.onAddition(listView, sorted);
	}

	private static int[] reverseSorted(Collection<Integer> positions) {
		List<Integer> list = new ArrayList<Integer>(positions);
		Collections.sort(list, Collections.reverseOrder());
		int[] sorted = new int[list.size()];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = list.get(i);
		return sorted;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = adapter.getView(position, convertView, parent);
		if (pendingAdditions.remove(position)) {
			ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(DURATION).start();
		}
		return view;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}
}
