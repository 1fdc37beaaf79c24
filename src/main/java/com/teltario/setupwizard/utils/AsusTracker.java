/*
 * Sends analytics events and timings through one lazily created Google Analytics tracker, but only
 * on debuggable builds whose type is not "user" and that are not running under monkey. sendEvents
 * and sendTiming check that gate, log their arguments, then fetch the shared tracker through
 * getInstanceTracker, which builds it on first use and caches it in a static field.
 */
package com.teltario.setupwizard.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AsusTracker {
    private static final String TAG = "AsusTracker";

    /**
     * Null until the first getInstanceTracker call, then reused by every caller.
     */
    private static Tracker sGaTracker = null;

    public static final boolean isMonkey = SystemProperties.getBoolean("debug.monkey", false);
    /**
     * A missing ro.debuggable property reads as 0, so it counts as not debuggable.
     */
    public static final boolean isDebug  = SystemProperties.getInt("ro.debuggable", 0) == 1;
    private static final boolean isUser  = Build.TYPE.equals("user");

    private static final String TRACKER_ID       = "UA-00000000-0";

    public static class CustomDimension {
        public static final int INDEX_BUILD_MODEL = 1;
    }

    // Tracking is only active on debuggable, non-user builds outside monkey runs.
    public static void activityStart(Activity app) {
        if (isMonkey || isUser || !isDebug) {return;}
    }

    public static void activityStop(Activity app) {
        if (isMonkey || isUser || !isDebug) {return;}
    }

    public static void sendEvents(Context cont, String category, String action, String label, Long value) {
        // For example, a "userdebug" build with ro.debuggable set to 1 and monkey off fails all
        // three tests, so the event is sent.
        if (isMonkey || isUser || !isDebug) {return;}
        if (isDebug) Log.d(TAG, "sendEvents : ( "+category+", "+action+
                " , "+label+", "+value+")");

        Tracker tracker = getInstanceTracker(cont);
        MapBuilder mb = MapBuilder.createEvent(category, action, label, value);
        tracker.send(mb.build());
    }

    public static void sendTiming(Context cont, String category, long intervalInMilliseconds, String name,
            String label) {
        if (isMonkey || isUser || !isDebug) {return;}
        if (isDebug) Log.d(TAG, "sendTiming : ( "+category+", "+intervalInMilliseconds+
                " , "+name+", "+label);

        Tracker tracker = getInstanceTracker(cont);
        MapBuilder mb = MapBuilder.createTiming(category, intervalInMilliseconds, name, label);
        tracker.send(mb.build());
    }

    public static Tracker getInstanceTracker(Context context) {
        // Only the first call runs init and asks the GoogleAnalytics singleton for the tracker
        // with the fixed id; later calls return the cached one.
        if (sGaTracker == null) {
            init(context);
            sGaTracker = GoogleAnalytics.getInstance(context)
                    .getTracker(TRACKER_ID);
        }
        return sGaTracker;
    }

    public static void init(Context cont) {
        if (isMonkey || isUser || !isDebug) {return;}
        if (isMonkey || !isDebug) {return;}
    }

    public static void sendCustomDimension(Context context, int index, String value) {
        if (isMonkey || isUser || !isDebug) {return;}
        if (isMonkey) {return;}
        if (isDebug) Log.d(TAG, "sendTiming : ( "+index+", "+value+")");

        // The index and value only reach the log; this call just makes sure the tracker exists.
        getInstanceTracker(context);
    }
}
