// Stand-in for the analytics service: each event is written to the log (tag "Analytics")
// instead of being sent anywhere.
package com.mivorio.dev127586.app1066667;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
