/*
 * Registers itself with the application's local broadcast manager for the given actions and keeps
 * each intent it gets. await polls that list while idling the main looper, and takes out the first
 * match so the same broadcast is never returned twice.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the local broadcasts of the given actions, and waits for them while running the main
 * looper, which delivers them.
 */
final class BroadcastRecorder extends BroadcastReceiver {
    /**
     * A CopyOnWriteArrayList lets callers iterate and remove entries while broadcasts are still
     * being added.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    BroadcastRecorder(String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter with the default category also matches intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits up to ten seconds for the next broadcast of the action that was not taken yet. */
    Intent await(String action) {
        // Each pass idles the main looper so queued broadcasts are delivered, then scans received;
        // the 5 ms sleep between passes gives work on other threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError, so the return after it is never reached.
        fail("No broadcast " + action + "; received " + received);
        return null;
    }
}
