/*
 * Test harness whose constructor registers bindable instances for the audio and cache services.
 * run() pumps started intents and the main looper in real time. Controllers are cached by class
 * name, so binding and starting reach the same instance, and startId increases across all starts
 * on one host.
 */
package com.mivorio.dev127586.app1066667;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: the services that the screens bind get
 * created and bound (the cache service for its START intent, the audio service for any other),
 * and each intent that the app starts is handed to its service, one instance
 * per service class, as the system would.
 */
final class AppHost {
    /**
     * Package prefix for building action strings such as the cache START action.
     */
    static final String P = "com.mivorio.dev127586.app1066667.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services, so each start gets a unique id from 1 upward.
     */
    private int startId;

    AppHost() {
        // Robolectric's media player takes every source as a 3-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Any bind to the AudioService component gets the binder of the cached controller's
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller(AudioService.class.getName()).get().onBind(null));
        // The cache binder is registered for this intent, action included, not only its component.
        Intent cache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                controller(AudioCacheService.class.getName()).get().onBind(cache));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        // computeIfAbsent builds and creates each service once, on first use.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                // An unknown class name fails the test at once.
                throw new AssertionError(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    /**
     * For the given time, hands started intents to their services and runs the main looper in
     * small steps that keep its clock with the real one, so that work of other threads lands too.
     */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Each started intent goes to the service named by its component, with flags 0 and
                // a fresh id.
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            long now = System.currentTimeMillis();
            // Advances the looper by the real time since the last pass, at least 1 ms, so delayed
            // messages come due as they would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(now - last, 1)));
            last = now;
            try {
                // The pause gives background threads time to post their results to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
