/*
 * Stand-in for the ActionBar-PullToRefresh library, which no registry here serves: sets a
 * PullToRefreshLayout up around the children of a view group.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {
	private ActionBarPullToRefresh() {
	}

	public static SetupWizard from(Activity activity) {
		return new SetupWizard(activity);
	}

	public static final class SetupWizard {
		private final Activity activity;
		private ViewGroup insertInto;
		private int[] pullableIds;
		private OnRefreshListener listener;

		private SetupWizard(Activity activity) {
			this.activity = activity;
		}

		/** The layout will take the place of this group's children and hold them. */
		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			insertInto = viewGroup;
			return this;
		}

		public SetupWizard theseChildrenArePullable(int... viewIds) {
			pullableIds = viewIds;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			if (insertInto != null) {
				while (insertInto.getChildCount() > 0) {
					View child = insertInto.getChildAt(0);
					insertInto.removeViewAt(0);
					layout.addView(child);
				}
				insertInto.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			List<View> pullableViews = new ArrayList<View>();
			if (pullableIds != null) {
				for (int id : pullableIds) {
					View view = layout.findViewById(id);
					if (view != null) {
						pullableViews.add(view);
					}
				}
			}
			// This stub shows only a plain indeterminate horizontal ProgressBar, which the layout
			// places at its own top, unlike the library, which shows its header view over the
			// action bar.
			ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(true);
			layout.setPullToRefreshAttacher(new PullToRefreshAttacher(listener, pullableViews, progressBar));
		}
	}
}
