package com.selretec.travelloadv3.views.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows have a title and a content part (plus an optional second content part)
 * that can be expanded and collapsed with a fade. Each row is the given layout; the views from
 * getTitleView, getContentView and getContentView2 are put into the containers with the given ids.
 * Tapping the action view of a title (or the whole title when no action view id is set) toggles the
 * row, if isExpandingEnabled and onAnimationStart allow it; startAnimation toggles it from code.
 * With a limit, expanding a row beyond it collapses the row expanded longest ago.
 */
public abstract class ExpandableListItemAdapter<T> extends ArrayAdapter<T> {

	private static final long DURATION = 300;

	private final int layoutResId;
	private final int titleParentResId;
	private final int contentParentResId;
	private int contentParent2ResId;
	private int actionViewResId;
	private int limit;
	private AbsListView absListView;
	/** Item ids of the expanded rows, the longest expanded first. */
	private final List<Long> expandedIds = new ArrayList<Long>();

	public ExpandableListItemAdapter(Context context, int layoutResId, int titleParentResId,
			int contentParentResId) {
		this(context, layoutResId, titleParentResId, contentParentResId, new ArrayList<T>());
	}

	public ExpandableListItemAdapter(Context context, int layoutResId, int titleParentResId,
			int contentParentResId, List<T> items) {
		super(context, 0, items);
		this.layoutResId = layoutResId;
		this.titleParentResId = titleParentResId;
		this.contentParentResId = contentParentResId;
	}

	public abstract View getTitleView(int position, View convertView, ViewGroup parent);

	public abstract View getContentView(int position, View convertView, ViewGroup parent);

	/**
	 * Content of the second container (see setSecondContentView); the same as the first by default.
	 */
	public View getContentView2(int position, View convertView, ViewGroup parent) {
		return getContentView(position, convertView, parent);
	}

	public void setSecondContentView(int contentParent2ResId) {
		this.contentParent2ResId = contentParent2ResId;
	}

	public void setActionViewResId(int actionViewResId) {
		this.actionViewResId = actionViewResId;
	}

	/**
	 * The most rows expanded at once; 0 means no limit.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setAbsListView(AbsListView absListView) {
		this.absListView = absListView;
	}

	public boolean isExpanded(int position) {
		return expandedIds.contains(getItemId(position));
	}

	/**
	 * Whether a tap on the row's title may expand it.
	 */
	public boolean isExpandingEnabled(int position) {
		return true;
	}

	/**
	 * Called on a tap that would toggle the row; returning false leaves the row as it is.
	 */
	public boolean onAnimationStart(int position, Long id, ViewGroup root, ViewGroup titleParent,
			ViewGroup contentParent, ViewGroup contentParent2) {
		return true;
	}

	/**
	 * Called when a row has finished expanding or collapsing; by default the list scrolls so that an
	 * expanded row is in view.
	 */
	public void onAnimationEnd(int position, Long id, ViewGroup root, ViewGroup titleParent,
			ViewGroup contentParent, ViewGroup contentParent2) {
		if (isExpanded(position) && absListView != null)
			absListView.smoothScrollToPosition(position);
	}

	/**
	 * Toggles the row whose title container (the parent given to getTitleView) is titleParent.
	 */
	public void startAnimation(ViewGroup titleParent) {
		toggle((Row) titleParent.getTag());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup root = (ViewGroup) convertView;
		if (root == null)
			root = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
		ViewGroup titleParent = (ViewGroup) root.findViewById(titleParentResId);
		Row row = (Row) titleParent.getTag();
		if (row == null) {
			row = new Row(root, titleParent);
			titleParent.setTag(row);
		}
		row.position = position;

		// The contents come first, so that getTitleView may already expand or collapse the row.
		int visibility = isExpanded(position) ? View.VISIBLE : View.GONE;
		put(row.contentParent, getContentView(position, row.contentParent.getChildAt(0), row.contentParent));
		row.contentParent.setVisibility(visibility);
		if (row.contentParent2 != null) {
			put(row.contentParent2, getContentView2(position, row.contentParent2.getChildAt(0), row.contentParent2));
			row.contentParent2.setVisibility(visibility);
		}
		View title = getTitleView(position, titleParent.getChildAt(0), titleParent);
		put(titleParent, title);
		// The row carries the title's tag, so list click handlers find the title's view holder.
		root.setTag(title.getTag());

		View actionView = actionViewResId == 0 ? title : title.findViewById(actionViewResId);
		if (actionView != null) {
			if (isExpandingEnabled(position)) {
				actionView.setOnClickListener(row);
			} else {
				actionView.setOnClickListener(null);
				actionView.setClickable(false);
			}
		}
		return root;
	}

	private static void put(ViewGroup parent, View child) {
		if (parent.getChildAt(0) != child) {
			parent.removeAllViews();
			parent.addView(child);
		}
	}

	private void toggle(Row row) {
		Long id = getItemId(row.position);
		if (expandedIds.remove(id)) {
			animate(row, false);
			return;
		}
		expandedIds.add(id);
		if (limit > 0 && expandedIds.size() > limit) {
			Row oldest = findVisibleRow(expandedIds.remove(0));
			if (oldest != null)
				animate(oldest, false);
		}
		animate(row, true);
	}

	private Row findVisibleRow(long id) {
		if (absListView != null) {
			for (int i = 0; i < absListView.getChildCount(); i++) {
				Row row = (Row) absListView.getChildAt(i).findViewById(titleParentResId).getTag();
				if (getItemId(row.position) == id)
					return row;
			}
		}
		return null;
	}

	private void animate(final Row row, boolean expand) {
		final List<View> contents = new ArrayList<View>();
		contents.add(row.contentParent);
		if (row.contentParent2 != null)
			contents.add(row.contentParent2);
		for (View content : contents)
			content.setVisibility(View.VISIBLE);

		ValueAnimator animator = ValueAnimator.ofFloat(expand ? 0f : 1f, expand ? 1f : 0f).setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				for (View content : contents)
					content.setAlpha((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The row may show another position by now, so its current state decides.
				int visibility = isExpanded(row.position) ? View.VISIBLE : View.GONE;
				for (View content : contents) {
					content.setAlpha(1f);
					content.setVisibility(visibility);
				}
				ExpandableListItemAdapter.this.onAnimationEnd(row.position, getItemId(row.position), row.root,
						row.titleParent, row.contentParent, row.contentParent2);
			}
		});
		animator.start();
	}

	/**
	 * The containers of one row view and the position it shows; kept as the title container's tag.
	 */
	private class Row implements View.OnClickListener {
		final ViewGroup root;
		final ViewGroup titleParent;
		final ViewGroup contentParent;
		final ViewGroup contentParent2;
		int position;

		Row(ViewGroup root, ViewGroup titleParent) {
			this.root = root;
			this.titleParent = titleParent;
			contentParent = (ViewGroup) root.findViewById(contentParentResId);
			contentParent2 = contentParent2ResId == 0 ? null : (ViewGroup) root.findViewById(contentParent2ResId);
		}

		@Override
		public void onClick(View v) {
			if (onAnimationStart(position, getItemId(position), root, titleParent, contentParent, contentParent2))
				toggle(this);
		}
	}
}
