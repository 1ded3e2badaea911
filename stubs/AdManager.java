// Stand-in for the ad service (the screens' content ads): it loads and shows nothing, and only
// logs the calls. The real service's SDK is not part of this project.
package com.mivorio.dev127586.app1066667;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    /** Would fill layout (null: no slot) with a content ad for activity; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        Log.d(TAG, "loadContentAd " + activity.getClass().getSimpleName()
                + (layout != null ? "" : " (no slot)"));
    }

    /** Would refresh the ads when a screen comes back from the background. */
    public static void onActivityRestart() {
        Log.d(TAG, "onActivityRestart");
    }
}
