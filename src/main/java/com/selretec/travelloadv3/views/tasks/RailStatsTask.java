/*
 * Fetches rail status for a travel event in the background, stores it in the local database and
 * passes it to the callback. The query is built either from a train number or from stations and
 * times. A "no train" error code is turned into an info message.
 */
package com.selretec.travelloadv3.views.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.parser.RailStatsParser;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;

public class RailStatsTask extends SimpleAsyncTask<TLEvent, Void, RailStats> {

    private static final String TAG = "travelloadV3.RailStatsTask";

    public interface RailStatsCallback {
        public void onRailStatsReceived(final RailStats stats);
    }

    private final FragmentManager fragmentManager;
    private final RailStatsCallback callback;

    public RailStatsTask(Activity activity, FragmentManager fragmentManager, RailStatsCallback callback) {
        super(activity, true);
        this.fragmentManager = fragmentManager;
        this.callback = callback;
    }

    @Override
    protected RailStats doInBackground() throws Exception {
        TLEvent event = getParams()[0];

        RailStatsParser railStatsParser;

        // A summary with any digit is taken as a train ID and looked up by date. Otherwise the
        // departure and arrival places and times are used.
        if (Utils.containsDigit(event.sum)) {
            // train ID
            railStatsParser = new RailStatsParser(URLUtils.getRailStatus(event.sum, event.day.ymd));
        } else {
            // train stations + times
            if (event.hasEnoughDataForRailStats()) {
                railStatsParser = new RailStatsParser(URLUtils.getRailStatus(event.day.ymd, event.dlo, event.alo,
                        event.dti, event.ati));
            } else {
                // Returning null skips the network call, and onPostExecute then sends nothing to
                // the callback.
                return null;
            }
        }

        RailStats stats = railStatsParser.parseRailStats(event.dlo, event.alo, event.cid);
        // Removes the old stats for this cid before saving, so each cid keeps only the latest
        // result.
        TLApplication.getDB().deleteRailStats(event.cid);
        TLApplication.getDB().persistRailStats(stats);
        return stats;
    }

    @Override
    protected void onPostExecute(RailStats result, Fragment fragment, Activity activity) {
        if (callback != null && result != null) {
            callback.onRailStatsReceived(result);
        }
    }

    @Override
    protected boolean onException(Exception e) {

        boolean isErrorConsumed = false;
        if (e instanceof TLErrorException) {
            // Only code "1002" is handled here. It shows the no-train message and marks the error
            // consumed, and any other exception is reported as not consumed.
            if ("1002".equals(((TLErrorException) e).getCode())) {
                ErrorUtils.showInfo(fragmentManager, R.string.http_err_no_train);
                isErrorConsumed = true;
            }
        }
        return isErrorConsumed;
    }
}
