/*
 * Sends Google Analytics event and screen-view hits, but only while the device has a connected
 * network. Every hit goes through one Tracker that is created lazily on first use and then shared
 * by the static methods. isOnline is the gate each sender checks first, and CommercialsHelper also
 * uses it as a connectivity test.
 */
package com.melsavel.colorify.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melsavel.colorify.R;

public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics ourInstance;
    private static Tracker mTracker;

    public static Analytics getInstance() {
        return ourInstance;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two trackers; the tracker is
     * configured from the global_tracker XML resource.
     */
    synchronized private static Tracker getDefaultTracker(Context context) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Returns true only when the hit was handed to the tracker; offline calls drop the event and
     * return false.
     */
    public static boolean sendStatistic(Context context, String category, String name, long value){
        if(isOnline(context)) {
            Log.i(TAG, "Sending " + category + ", " + name);
            getDefaultTracker(context).send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(name)
                            .setValue(value)
                            .build()
            );
            return true;
        }
        return false;
    }


    public static void setScreenName(Context context, String name) {
        if(isOnline(context)) {
            Log.i(TAG, "Setting screen name " + name);
            getDefaultTracker(context).setScreenName(name);
            getDefaultTracker(context).send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * A null active network counts as offline, the same as a network that exists but is not
     * connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
