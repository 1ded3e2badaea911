/*
 * Resolves attributes against a context's theme, following references, into style ids or ARGB
 * colours; 0 means unresolved.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes looked up through theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (a style, for instance) a theme attribute points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute chains to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A style cannot resolve to a value, so its id is left in data; other values record their
        // source in resourceId.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // The wrapper layers themeRes over the context's own theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of the context's theme; when the theme has none, color at half
     * opacity.
     */
    public static int getSecondaryColor(Context context, int color) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        // Example: 0xFF202020 gives 0x80202020, the alpha set to 0x80. A theme colour of exactly 0
        // also takes this fallback.
        return secondary != 0 ? secondary : (color & 0x00ffffff) | 0x80000000;
    }

    /** The colour a theme attribute gives (a state list's default colour), or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Colour literals such as #ff0000 come back directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // For a colour resource or selector, the state list's default colour is used.
        if (value.resourceId != 0) {
            ColorStateList list = ContextCompat.getColorStateList(context, value.resourceId);
            if (list != null) {
                return list.getDefaultColor();
            }
        }
        // 0 is also fully transparent, so callers cannot tell it from a missing colour.
        return 0;
    }
}
