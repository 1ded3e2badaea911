/*
 * Formats millisecond positions as minutes and seconds.
 */
package com.mivorio.dev127586.app1066667;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in ms as "m:ss" (minutes unbounded: 61:05 for 1 h 1 min 5 s). */
    public static String format(int ms) {
        // Negatives clamp to 0:00; ms are truncated, so 59999 shows 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
