/*
 * Owns at most one MediaPlayer at a time, along with the current Playlist, and turns started
 * intents into play, pause, stop and track changes. A PLAY for a playlist it does not hold waits
 * in the pending fields while that playlist's manager loads it. The manager's thread then calls
 * onPlaylistLoaded or onPlaylistExpanded, which posts to the main thread and plays the waiting
 * index if the id still matches. Every state change is copied to the playlist and broadcast, and
 * stop can record the position so the same URI resumes there.
 */
package com.mivorio.dev127586.app1066667;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the current playlist with {@link MediaPlayer}. Screens bind to it with the START action and
 * steer it with started PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped turns into Preparing in play, and Preparing into Playing in onPrepared. Playing and
     * Paused switch with PAUSE and PLAY, and an error, the end of the list or STOP leads back to
     * Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.mivorio.dev127586.app1066667.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running instance, which the playlist managers hand loaded playlists to. */
    private static volatile AudioService instance;

    /**
     * Set from each PLAY's EXTRA_PLAYER_TYPE, keeping the previous value when the extra is absent,
     * and sent with every state broadcast.
     */
    public int playerType;
    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcasts;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean resumeEnabled;
    /**
     * Set by stop; onPrepared seeks to resumePosition only when the prepared track's uri equals
     * resumeUri.
     */
    private String resumeUri;
    private int resumePosition;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The index the waiting PLAY asked for. clearPending does not reset it, so handOver can still
     * read it after clearing.
     */
    private int pendingTrackIndex;
    /**
     * Listens for the manager's failure broadcasts while a PLAY waits; clearPending unregisters
     * it.
     */
    private BroadcastReceiver pendingLoadReceiver;

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a playlist manager's worker thread; plays a waiting PLAY on the main thread. */
    private static void handOver(final Playlist playlist) {
        // The check runs on the main thread, where every other change to these fields happens; a
        // Handler on the main looper can be created from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A mismatch means the waiting PLAY was replaced or given up, so a late playlist
                // is ignored and is not stored.
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // This leaves pendingTrackIndex untouched, and play reads it two lines below.
                    service.clearPending();
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent arrives so that handOver can find this service; onDestroy clears
        // it only if it still points here.
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, and the call only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 means no index was given; play then falls back to the current index, or to 0 if
            // that is not valid.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A named playlist other than the one held must be loaded first; a PLAY without a
            // playlist id uses the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Ignored unless Playing, so a PAUSE sent while a track prepares does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS always plays whatever index previous leaves current, while NEXT plays only
            // when next reports that it moved.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service to deliver these intents again after its process
        // is killed.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist's manager to load it, and gives up when the manager reports that it
     * could not.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // A new waiting PLAY replaces any earlier one, along with its receiver.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // The requested title shows as the now-playing text while the playlist loads.
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no failure is watched, so the PLAY waits until a matching playlist
        // arrives or another PLAY replaces it.
        if (managerPrefix != null) {
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // Either failure broadcast ends the wait and reports the failure through
                    // BROADCAST_ERROR.
                    clearPending();
                    sendError(getString(R.string.error_playlist_not_loaded));
                }
            };
            // For example, the prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR", and both must carry CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcasts.registerReceiver(pendingLoadReceiver, filter);
        }
        // Sending the caller's PendingIntent starts the load; its result comes back through
        // handOver or through the receiver above.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot start the load, so the wait ends at once.
            clearPending();
            sendError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null) {
            // The field is nulled after unregistering, so clearPending can run any number of times
            // without unregistering twice.
            broadcasts.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    private void play(int index) {
        // With nothing to play, the state, the player and the now-playing text are left as they
        // were.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An out-of-range index falls back to the current index if that is valid, and
            // otherwise to 0; for example, -1 or 7 in a five-track list.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The old player is released before a new one is built, so only one MediaPlayer is held at
        // any time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are read from the playlist's asset folder; for example, folder "p1"
                // with uri "a.mp3" opens "p1/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed as soon as setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            // Stopping also releases the new player, and clients get an error broadcast; the state
            // never reaches Preparing.
            Log.w(TAG, "Cannot play " + currentItem.uri, e);
            stop();
            sendError(getString(R.string.error_cannot_play, currentItem.uri));
            return;
        }
        // A track with no title shows its URI instead.
        setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title);
        broadcasts.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        // Preparation runs asynchronously, and onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks only when resume is enabled and this track is the one last stopped; for example, a
        // track stopped at 42000 ms on the same uri restarts at 42 s.
        if (resumeEnabled && currentItem != null && currentItem.uri.equals(resumeUri)) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that plays to its end drops any resume point, so it starts from the beginning
        // next time.
        resumeUri = null;
        // next decides whether another track follows; false ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String uri = currentItem == null ? "" : currentItem.uri;
        stop();
        sendError(getString(R.string.error_cannot_play, uri));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        // The position is recorded only while a prepared track is playing or paused, and it must
        // be read before releasePlayer sets player to null.
        if (resumeEnabled && currentItem != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            resumeUri = currentItem.uri;
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Each change also goes to the playlist's playerState and to a broadcast with the state name
     * and playerType; setting the same state again broadcasts it again.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcasts.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null text becomes "", so getNowPlayingText never returns null.
        nowPlayingText = text == null ? "" : text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcasts.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcasts.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Drops any waiting PLAY and its receiver and frees the player before the static reference
        // is cleared.
        clearPending();
        releasePlayer();
        // Clears the static only if a newer service has not already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** When enabled, a track that is played again starts where it was stopped. */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The position in ms, or -1 when nothing is playing or paused. */
    public int getPosition() {
        // player is read only in Playing or Paused, the states in which this class always holds a
        // prepared player.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    /**
     * Seeks only a prepared track; the broadcast carries the requested ms, not the position the
     * player reaches.
     */
    public void seekTo(int ms) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcasts.sendBroadcast(intent);
        }
    }

    /** True while the service has a current track. */
    public boolean isActive() {
        // Stays true after stop, because currentItem is never cleared once a track has been
        // chosen.
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when the current track plays from its URL. */
    public boolean isStreaming() {
        // Also true while Preparing; assets and playlist entries never count.
        return currentItem != null && currentItem.isDownloadable() && state != PlaybackState.Stopped;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Playback is not stopped or restarted; the new list is used at the next play, previous,
        // next or state change.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Ignored while no playlist is held; the mode is kept on the playlist, so a new playlist
     * brings its own mode.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // The defaults apply while no playlist is held.
        return playlist == null ? Playlist.PlaybackOrder.SEQUENTIAL : playlist.playbackOrder;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
