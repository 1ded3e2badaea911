/*
 * Each test starts from a service bound in setUp, with a three-track playlist whose URIs
 * Robolectric's media player knows as 1000 ms tracks with no preparation delay. send starts the
 * service with an action intent and idles the main looper. It then returns the STATE_CHANGED
 * states broadcast since the last call, removing them so each call sees only its own. Track ends
 * and media errors are reached by moving the main looper's clock past their time.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService bound and started by intent as the screens do, on Robolectric's media player.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev127586.app1066667.";
    private static final String[] URIS = {"http://127.0.0.1:8000/a", "http://127.0.0.1:8000/b",
            "http://127.0.0.1:8000/c"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private BroadcastRecorder broadcasts;
    /**
     * Each send uses a new start id, as each startService call gets its own.
     */
    private int startId;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        for (String uri : URIS) {
            // MediaInfo(1000, 0) is a duration of 1000 ms and a preparation delay of 0 ms for each
            // URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        broadcasts = new BroadcastRecorder(P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR");
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef gives the same instance the controller started, so direct calls
        // and intents act on one service.
        service = ((LocalBinder<AudioService>) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist("Radio266767/radio_playlist_1"));
    }

    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "Stations").addTracks(URIS, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"stream", "stream", "stream"}).build();
    }

    /**
     * Idling the main looper after the start command delivers the state broadcasts that the
     * command posted.
     */
    private List<String> send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return states();
    }

    private List<String> send(String action, int index) {
        return send(new Intent(P + "audio.action." + action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
    }

    /**
     * Removing while iterating works because the recorder's list is a CopyOnWriteArrayList, and
     * the loop walks the snapshot taken when it began.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
                broadcasts.received.remove(intent);
            }
        }
        return states;
    }

    @Test
    public void playPauseNextPreviousAndStopMoveThroughThePlaylist() {
        // PLAY with index 1 prepares and plays B; the actions that follow are sent with index -1.
        assertEquals(List.of("Preparing", "Playing"), send("PLAY", 1));
        assertEquals("B", service.getNowPlayingText());
        assertEquals(List.of("Paused"), send("PAUSE", -1));
        // PLAY on the paused track resumes it without preparing again, so only Playing is
        // broadcast.
        assertEquals(List.of("Playing"), send("PLAY", 1));
        assertEquals(List.of("Preparing", "Playing"), send("NEXT", -1));
        assertEquals(URIS[2], service.getCurrentItem().uri);
        send("PREVIOUS", -1);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(List.of("Stopped"), send("STOP", -1));
        // After STOP the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTrackEndMovesOnAsTheRepeatModeSays() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // 1100 ms passes the end of the 1000 ms track. With ALL_TRACKS, the end of the last track,
        // index 2, wraps to index 0 and prepares it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(URIS[0], service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With repeat OFF, the end of the last track stops playback.
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void aMediaErrorIsBroadcast() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error is scheduled 100 ms into playback, with what 1 and extra 0, and moving the
        // clock 200 ms passes it.
        info.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), info);
        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(broadcasts.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(URIS[0]));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndPlaysOnceHandedOver() {
        // PLAY names a playlist the service doesn't hold and carries a PendingIntent to load it.
        // The service sends that intent and broadcasts no state until the playlist arrives.
        Intent load = Radio266767_PlaylistManager.createLoadIntent(app, "Radio266767_playlist.json");
        List<String> states = send(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "Radio266768/radio_playlist_1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(states.isEmpty());
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        // Handing the loaded playlist over through the static onPlaylistLoaded makes the service
        // switch to it and play the requested index 2.
        AudioService.onPlaylistLoaded(playlist("Radio266768/radio_playlist_1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Radio266768/radio_playlist_1", service.getPlaylist().id);
        assertEquals(URIS[2], service.getCurrentItem().uri);
    }
}
