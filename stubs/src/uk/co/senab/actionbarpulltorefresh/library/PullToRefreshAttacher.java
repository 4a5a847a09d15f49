/*
 * Stand-in for the ActionBar-PullToRefresh library, which no registry here serves: what
 * ActionBarPullToRefresh.SetupWizard.setup attaches to a PullToRefreshLayout: the listener, the
 * views that can be pulled and the progress bar shown while refreshing.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class PullToRefreshAttacher {
	final OnRefreshListener listener;
	final List<View> pullableViews;
	final ProgressBar progressBar;
	boolean refreshing;

	PullToRefreshAttacher(OnRefreshListener listener, List<View> pullableViews, ProgressBar progressBar) {
		this.listener = listener;
		this.pullableViews = pullableViews;
		this.progressBar = progressBar;
	}
}
