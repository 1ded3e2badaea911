/*
 * Drives each of four playlist manager services through expand, save, load and cancel, checking
 * the broadcasts they send and the static playlist and status they expose. A loopback HTTP server
 * answers the station list request with a fixed two-entry M3U body. A latch shared between the
 * test thread and the server's handler thread can hold that answer back, so a cancel can land
 * while an expansion is still running. The managers are reached by reflection: their static
 * setter, getter and status reader are found by signature, and intent actions are built from each
 * class's simple name. Every test repeats its steps for all four managers in turn.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The four playlist managers, each started by intent as its screen starts it, expanding the
 * Radio266767 arrays against a station list served on 127.0.0.1:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each test loops over these in order; start() casts each one to IntentService, so every entry
     * must be one.
     */
    private static final Class<?>[] MANAGERS = {Radio266767_PlaylistManager.class,
            Radio266768_PlaylistManager.class, Radio266770_PlaylistManager.class,
            Audio619541_PlaylistManager.class};
    /**
     * Extra keys use this one prefix for every manager, unlike actions and broadcasts, which get a
     * per-manager prefix from prefix().
     */
    private static final String EXTRA = "com.mivorio.dev127586.app1066667.PlaylistManager.extra.";
    /**
     * The tests expect these two entries to end up as the last two of four expanded items: Listed
     * One at index 2 and Listed Two at index 3, both of stream type.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Listed One\nhttp://127.0.0.1:8000/stream3\n"
            + "#EXTINF:-1,Listed Two\nhttp://127.0.0.1:8000/stream4\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile. A count
     * of 0 lets the handler answer at once; the cancel test swaps in a count of 1 to hold the
     * response until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Bound anew before each test and stopped after it, so each test gets a fresh server on
        // the same port; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/stations.m3u", exchange -> {
            try {
                // The wait is bounded at 10 seconds and its result is ignored, so a latch that is
                // never released only delays the body instead of blocking the handler for good.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the body, so the client is not left
                // without a response.
                Thread.currentThread().interrupt();
            }
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            // Declaring the exact length lets the client read the whole body; closing the stream
            // in try-with-resources completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting on the latch before the server is stopped without
        // delay.
        gate.countDown();
        server.stop(0);
    }

    /**
     * For Radio266767_PlaylistManager this gives
     * "com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.", to which "action.EXPAND" or
     * "broadcast.PLAYLIST_EXPANDED" is appended.
     */
    private static String prefix(Class<?> manager) {
        return "com.mivorio.dev127586.app1066667." + manager.getSimpleName().replace("_", ".") + ".";
    }

    /**
     * For Audio619541_PlaylistManager this gives "Audio619541", the stem of that manager's
     * playlist id and file name.
     */
    private static String screen(Class<?> manager) {
        return manager.getSimpleName().replace("_PlaylistManager", "");
    }

    private Intent intent(Class<?> manager, String action) {
        // An explicit component targets the manager class, and the action string carries the
        // command.
        return new Intent(prefix(manager) + "action." + action, null, app, manager);
    }

    /**
     * Every manager expands the same Radio266767 arrays. The file name is per screen so managers
     * never share a file, and the save flag decides whether a PLAYLIST_SAVED broadcast should
     * follow.
     */
    private Intent expandIntent(Class<?> manager, boolean save) {
        return intent(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio266767_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio266767_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio266767_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio266767_track_types)
                .putExtra(EXTRA + "FILENAME", screen(manager) + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<IntentService> start(Class<?> manager, Intent intent) {
        // Creates the service, then delivers the intent with flags 0 and start id 1; later
        // commands on the same controller use start ids 2 and 3.
        ServiceController<IntentService> controller =
                Robolectric.buildService((Class<IntentService>) manager, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** The manager's own static call of the given shape: the setter, getter or status reader. */
    private static Object callStatic(Class<?> manager, Class<?> returns, Class<?> parameter, Object argument)
            throws Exception {
        // Picks the first static method whose return type and single parameter type are exactly
        // the given ones, or which takes no parameters when parameter is null. For example,
        // Playlist with null finds the getter, void with Playlist finds the setter, and
        // PlaylistStatus with ContextWrapper finds the status reader. Because matching is by exact
        // type equality, a method taking Context would not match ContextWrapper.
        for (Method method : manager.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns && types.length == (parameter == null ? 0 : 1)
                    && (parameter == null || types[0] == parameter)) {
                // Allows non-public static methods to be invoked; the receiver is null because the
                // methods are static.
                method.setAccessible(true);
                return parameter == null ? method.invoke(null) : method.invoke(null, argument);
            }
        }
        // Fails the test when the manager has no static method of that shape.
        throw new AssertionError("No static call in " + manager);
    }

    /**
     * Installs a playlist whose id, "<screen>/radio_playlist_1", is the same id that the audio
     * service is asked to play and that the expanded broadcast is expected to carry.
     */
    private void setPlaylist(Class<?> manager) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen(manager) + "/radio_playlist_1";
        callStatic(manager, void.class, Playlist.class, builder.build());
    }

    /** The audio service after a screen asked it to play the last track of the manager's list. */
    private AudioService audioWaitingForTheLastTrack(Class<?> manager) {
        // Audio actions and extras share one app-wide prefix, not a per-screen one.
        String audio = "com.mivorio.dev127586.app1066667.audio.action.";
        // Every media source reports a 1000 ms duration and a 0 ms preparation delay, so playback
        // can be prepared without a real stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Requests index 3 of the screen's playlist; after expansion and an idle main looper, the
        // first test expects the current item to be Listed Two, the fourth entry.
        return Robolectric.buildService(AudioService.class).create()
                .withIntent(new Intent(audio + "PLAY", null, app, AudioService.class)
                        .putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", 3)
                        .putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_ID", screen(manager) + "/radio_playlist_1"))
                .startCommand(0, 1).get();
    }

    @Test
    public void expandSavesAndLoadAnswersLoadedWithTheStatusReadBack() throws Exception {
        for (Class<?> manager : MANAGERS) {
            // Records the three per-manager broadcasts this test awaits.
            BroadcastRecorder broadcasts = new BroadcastRecorder(prefix(manager) + "broadcast.PLAYLIST_EXPANDED",
                    prefix(manager) + "broadcast.PLAYLIST_SAVED", prefix(manager) + "broadcast.PLAYLIST_LOADED");
            // The playlist and the waiting audio service are set up before the expand starts, so
            // the expansion acts on a list with this id while the service waits for track 3.
            setPlaylist(manager);
            AudioService audio = audioWaitingForTheLastTrack(manager);
            start(manager, expandIntent(manager, true));
            assertEquals(screen(manager) + "/radio_playlist_1",
                    broadcasts.await(prefix(manager) + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Runs work posted to the main looper, so the audio service's current item is updated
            // before the next assertion.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Listed Two", audio.getCurrentItem().title);
            Playlist expanded = (Playlist) callStatic(manager, Playlist.class, null, null);
            assertEquals(4, expanded.size());
            assertEquals("Listed Two", expanded.getItem(3).title);
            assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);
            // The save comes after the expansion, so its broadcast is awaited before the file is
            // checked.
            broadcasts.await(prefix(manager) + "broadcast.PLAYLIST_SAVED");
            assertTrue(new File(app.getFilesDir(), screen(manager) + "_playlist.json").exists());

            // Passing null to the setter clears the static playlist, so the size of 4 after LOAD
            // shows the list was rebuilt from the file.
            callStatic(manager, void.class, Playlist.class, null);
            // The assertions below show that a MAX_AGE_MILLISECS of 0 still counts the file as
            // fresh and answers PLAYLIST_LOADED.
            start(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", screen(manager) + "_playlist.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            broadcasts.await(prefix(manager) + "broadcast.PLAYLIST_LOADED");
            assertEquals(4, ((Playlist) callStatic(manager, Playlist.class, null, null)).size());
            assertEquals(PlaylistStatus.FRESH, callStatic(manager, PlaylistStatus.class, ContextWrapper.class, app));
        }
    }

    @Test
    public void loadAnswersNotLoadedForAMissingOrStaleFile() throws Exception {
        for (Class<?> manager : MANAGERS) {
            String notLoaded = prefix(manager) + "broadcast.PLAYLIST_NOT_LOADED";
            BroadcastRecorder broadcasts = new BroadcastRecorder(notLoaded);
            // This LOAD names a file that does not exist and sets no max age; the STATUS extra
            // must read NOT_FOUND.
            start(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            assertEquals("NOT_FOUND", broadcasts.await(notLoaded).getStringExtra(EXTRA + "STATUS"));

            // This file is written by the store directly rather than by a manager, so only its age
            // decides the result.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Old/list", "Old");
            new Playlist.PlaylistStore(builder.build()).save(app, "old.json");
            // Sleeping 5 ms makes the file older than the 1 ms limit that follows, so the load is
            // expected to answer STALE.
            Thread.sleep(5);
            start(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", broadcasts.await(notLoaded).getStringExtra(EXTRA + "STATUS"));
            // The status reader must also report STALE after the failed load.
            assertEquals(PlaylistStatus.STALE, callStatic(manager, PlaylistStatus.class, ContextWrapper.class, app));
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        for (Class<?> manager : MANAGERS) {
            String error = prefix(manager) + "broadcast.ERROR";
            BroadcastRecorder broadcasts = new BroadcastRecorder(error, prefix(manager) + "broadcast.PLAYLIST_EXPANDED");
            // A count of 1 holds the station list response, keeping the expansion in progress
            // until the cancel has been sent.
            gate = new CountDownLatch(1);
            setPlaylist(manager);
            // With saving off, only ERROR and PLAYLIST_EXPANDED can arrive here.
            ServiceController<IntentService> controller = start(manager, expandIntent(manager, false));
            // Polls every 5 ms until the status reads EXPANDING, giving up after 10 seconds;
            // either way the test goes on.
            long end = System.currentTimeMillis() + 10000;
            while (PlaylistStatus.EXPANDING != callStatic(manager, PlaylistStatus.class, ContextWrapper.class, app)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            Thread.sleep(100);
            // The cancel reaches the same service instance that runs the expansion, with start id
            // 2.
            controller.withIntent(intent(manager, "CANCEL")).startCommand(0, 2);
            // Releases the held response only after the cancel, so the fetch completes on an
            // expansion that has already been cancelled.
            gate.countDown();
            assertEquals("CANCELLED_EXPANDING", broadcasts.await(error).getStringExtra(EXTRA + "STATUS"));
            // No PLAYLIST_EXPANDED broadcast may have been received after the cancel.
            assertFalse(broadcasts.received.stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")));

            // An expand that reaches the cancelled instance ends at once, cancelled, with one error.
            controller.withIntent(expandIntent(manager, false)).startCommand(0, 3);
            assertEquals("CANCELLED_EXPANDING", broadcasts.await(error).getStringExtra(EXTRA + "STATUS"));
            FileDownloaderTest.finish(controller.get());
            assertEquals(0, broadcasts.received.size());
            // After the second expand, the status must still read CANCELLED_EXPANDING.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, callStatic(manager, PlaylistStatus.class, ContextWrapper.class, app));
        }
    }
}
