/*
 * Repeats a tick on the main looper: the loop Runnable runs the tick and then reposts itself 500
 * ms later, until stop() removes the pending post.
 */
package com.mivorio.dev127586.app1066667;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms from start() until stop(). */
public class BlinkScheduler {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The repost comes after the tick, so a stop() made from inside the tick runs before
            // this line and the loop goes on.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkScheduler(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start() while running restarts the interval. */
    public void start() {
        // Removing first keeps only one loop pending, and the first tick comes a full interval
        // after start().
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
