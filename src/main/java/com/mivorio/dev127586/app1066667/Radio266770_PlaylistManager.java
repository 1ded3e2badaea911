/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome with local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static getStatus helpers let other
 * components poll progress without reaching this instance. A successful load or expansion is kept
 * in the static loadedPlaylist, which EXPAND and SAVE read, so one of those (or setLoadedPlaylist)
 * has to happen first. Cancel intents act in onStartCommand on the main thread: they set a flag
 * and cancel the current store or builder while the worker may still be busy.
 */
package com.mivorio.dev127586.app1066667;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService handles all the details of loading, expanding, or saving a playlist in a background thread
public class Radio266770_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names, and also the name of the SharedPreferences file that
     * holds the status; getPrefix returns it with a trailing dot.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager";
    // extras use a shorter prefix than actions and broadcasts
    private static final String PLAYLIST_MANAGER_EXTRA = "com.mivorio.dev127586.app1066667.PlaylistManager";

    private static final String ACTION_LOAD =
            PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_EXPAND =
            PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE =
            PLAYLIST_MANAGER + ".action.SAVE";

    private static final String EXTRA_FILENAME =
            PLAYLIST_MANAGER_EXTRA + ".extra.FILENAME";
    /**
     * Milliseconds; loadPlaylist applies its age test only when this value is above zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_MANAGER_EXTRA + ".extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are string-array resource IDs that ACTION_EXPAND reads with
     * Resources.getStringArray; a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean; it is honored only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            PLAYLIST_MANAGER_EXTRA + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            PLAYLIST_MANAGER_EXTRA + ".extra.PLAYLIST_ID";
    /**
     * Acted on in onStartCommand, before the intent is queued for onHandleIntent.
     */
    private static final String ACTION_CANCEL =
            PLAYLIST_MANAGER + ".action.CANCEL";
    /**
     * Sent with the filename and the loaded playlist's id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    /**
     * Carries only the playlist id, no filename.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Used for every failure and cancellation, with EXTRA_STATUS and whichever of filename or
     * playlist id is known at that point.
     */
    private static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER + ".broadcast.ERROR";
    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    // Builds an intent that loads the given playlist file
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // The intent names this service class directly, so starting it runs the LOAD branch of
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio266770_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 86400000L * 0 is 0, so the age test in loadPlaylist is off and a stored file of any age
        // is read; the 86400000 default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L * 0);
        return intent;
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError copies it into EXTRA_STATUS, so callers set the status
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and not cleared afterwards, so any LOAD or EXPAND this instance
     * handles later reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Serves both loads and saves; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Builder of the current or last expansion, held in a field so a cancel can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives this service instance; written by a successful LOAD, a successful
     * EXPAND or setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate; every broadcast goes through it, so none can be sent before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failed
     * store sets ERROR_LOADING; a cancelled one leaves the status at LOADING for the caller to
     * report.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAge) {

        Playlist playlist = null;
        // A new store per call is put in the field before load() starts, so a cancel arriving
        // during the load can mark it.
        playlistLoader = new Playlist.PlaylistStore();
        if (null != playlistLoader) {
            PlaylistStatus newStatus = null;
            try {
                // The time is taken before load() so the age is measured from when the request
                // began.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = nowMillis - playlistLoader.timestamp;
                    // Example: maxAge 1000, file timestamp 5000, now 7000 gives age 2000 > 1000,
                    // so STALE; a timestamp later than now gives a negative age and is also STALE;
                    // maxAge 0 skips the test.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        // FRESH is written here, before AudioService hears of the playlist and
                        // before the caller broadcasts it, so newStatus stays null on this path.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    playlist = null;
                    if (playlistLoader.isFailed()) {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, and Java requires this
                // narrower catch to come first.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (null != newStatus) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    public Radio266770_PlaylistManager() {
        super("Radio266770_PlaylistManager");
    }

    /**
     * Reads the persisted status, so callers need only a Context, not this instance; UNKNOWN when
     * nothing was stored yet, and valueOf throws IllegalArgumentException if the stored name is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS)) {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER + ".";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio266770_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for example SAVE before any load) or a null or empty filename fails at
        // once with ERROR_SAVING.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store wraps the playlist and replaces playlistLoader; while status is SAVING,
            // onDestroy leaves it running.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps field and preference in step: broadcasts read the field, while the static helpers read
     * the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call right after setStatus already
                // sees the new value; it blocks only the worker thread, where every setStatus call
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional; null values are left out of the intent rather than
     * stored as null extras.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistID) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * These helpers read the persisted status, so they see the latest setStatus even without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the first onHandleIntent, since all broadcast helpers depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Can be reached through stopSelf in onStartCommand while the worker is still inside
        // onHandleIntent.
        if (status != PlaylistStatus.SAVING) {
            // a save in progress is left to finish
            if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // turns true as soon as the intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the intent lacks the extra; createLoadIntent always puts 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist whatever it returned, so a playlist read while a
                // cancel arrived is dropped and CANCELLED_LOADING is reported instead.
                if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null == playlist) {
                    // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intentNotFound = new Intent();
                    intentNotFound.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotFound.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotFound.putExtra(EXTRA_STATUS, status.name());
                    intentNotFound.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotFound);
                    return;
                }
                if (null != playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getLoadedPlaylist gets
                    // this playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                Playlist expandedPlaylist = null;
                // Local copy of the static field, so the whole expansion works on one playlist
                // even if setLoadedPlaylist runs meanwhile.
                Playlist incompletePlaylist = loadedPlaylist;
                if (null != incompletePlaylist) {
                    playlistID = incompletePlaylist.id;
                    // All four resource IDs must be supplied; a missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for an ID it cannot find.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename still passes the empty-string test below; savePlaylist then
                    // reports ERROR_SAVING.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // never save with an empty filename

                    if (cancelled) {
                        // Do not expand.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else {
                        if (null != incompletePlaylist) {
                            final Resources resources = this.getResources();
                            if (null != resources) {
                                // Stored in the field before the arrays are read, so
                                // onStartCommand or onDestroy can cancel it mid-build.
                                playlistExpander = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
                                if (null != playlistExpander) {
                                    final String[] locationArray = resources.getStringArray(filesResID);
                                    final String[] titlesArray = resources.getStringArray(titlesResID);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                                    final String[] typesArray = resources.getStringArray(trackTypesResID);
                                    // Display fields are copied from the incomplete playlist; only
                                    // the tracks come from the resource arrays.
                                    playlistExpander.title = incompletePlaylist.title;
                                    playlistExpander.description = incompletePlaylist.description;
                                    playlistExpander.subtitle = incompletePlaylist.subtitle;
                                    playlistExpander.imageUrl = incompletePlaylist.imageUrl;
                                    expandedPlaylist = playlistExpander.addTracks(locationArray, titlesArray, descriptionsArray, typesArray).build();
                                }
                            }
                        }
                    }
                    // A cancel during the build wins even if build() returned a playlist, which is
                    // then discarded.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // On success the order is: EXPANDED status, AudioService notified,
                    // loadedPlaylist replaced, broadcast sent, then the optional save, which moves
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        if (saveAfterExpanding) {
                            // save, if that option is set:
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Error expanding the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                    }
                } else {
                    // No playlist was loaded, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the currently loaded playlist
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever the last successful LOAD, EXPAND or setLoadedPlaylist left; with
                // none, savePlaylist reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * intent is still being processed on the worker; every intent, cancel included, still goes to
     * super to be queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs its own checks on the store
                // and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
