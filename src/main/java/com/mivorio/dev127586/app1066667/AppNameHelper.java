/*
 * Resolves the app's display name: the manifest's label resource id, or R.string.app_name when
 * labelRes is 0, and then that id's text through getString.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;

public final class AppNameHelper {

    private AppNameHelper() {
    }

    /** The string resource of the app's label. */
    public static int getNameResId(Context context) {
        int res = context.getApplicationInfo().labelRes;
        return res != 0 ? res : R.string.app_name;
    }

    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
