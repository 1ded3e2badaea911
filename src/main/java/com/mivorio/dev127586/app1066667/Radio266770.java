/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService and AudioCacheService
 * from it: commands go out as start intents and state comes back as local broadcasts. The playlist
 * comes either straight from resource arrays or, when it is expandable, from
 * Radio266770_PlaylistManager, which loads, expands and saves it and reports through
 * PlaylistManagerReceiver. Service bindings, receivers and cached views are set up in onStart and
 * dropped in onStop. Track info, ringtone setting with its permission steps, sharing and cache
 * commands come from the per-row context menu, keyed by group id.
 */
package com.mivorio.dev127586.app1066667;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and the adapter's row and
 * context-menu listener. Its fields are shared by the lifecycle callbacks, both service
 * connections, the three registered receivers and CacheSyncTask, and all of these run on the main
 * thread except CacheSyncTask.doInBackground.
 */
public class Radio266770 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.PlaylistItemListener,
                   AudioListAdapter.PlaylistItemMenuListener {

    private static boolean initialized = true;

    /**
     * Reconciles the cache service's entries for every playlist track with the files on disk and
     * with what the player is doing, off the UI thread, then redraws the list if any entry was
     * written. It reads everything through its activity field, so that field has to be set before
     * execute; with a null activity doInBackground throws NullPointerException.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio266770 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. The adapter is redrawn only when the pass reported a change,
            // the task was not cancelled (onStop cancels it) and the list view still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes the task result; it is set after each setEntryFlag or updateStatus call, so
            // an unchanged cache causes no redraw.
            boolean anythingChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once, so every track in one pass is judged by the same
                // settings even if they change while the loop runs.
                boolean isKeeper   = NetworkPrefs.shouldVerifyDownloads();
                boolean autoCache  = NetworkPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // We have a player
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no row
                    // of this list is matched as current below.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The size is taken once before the loop, and isCancelled is checked before
                    // each track so cancel(true) from onStop ends the pass between tracks.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        // Get the track
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Marks the row the service is on; used both to leave its playing
                            // state alone and to refresh its status at the end of the iteration.
                            boolean isCurrentItem = item.matches(currentItem);
                            // Look for a cache entry
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry is kept only while verification is on and its
                                // named file exists. With verification off, fileExists is false,
                                // so the flag is cleared even if the file is present.
                                if (cacheItem.downloaded) {
                                    // Get the cached file and see if it exists
                                    boolean fileExists = isKeeper && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    // Currently pinned. Was the file deleted?
                                    if (!fileExists) {
                                        // Clearing the flag counts as a change so the row is
                                        // redrawn without its pinned state.
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        anythingChanged = true;
                                    }
                                }
                                else {
                                    // An unflagged entry in DOWNLOADED state is either promoted to
                                    // flagged (verification on and file present) or reset to NONE;
                                    // either way the row changes.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Get the cached file and see if it exists
                                        boolean fileExists = isKeeper && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        // Should we keep this track?
                                        if (isKeeper && fileExists)
                                            activity.audioCacheService.setEntryFlag(uri, true);
                                        else
                                            activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        // Set in both branches above, because both write to the
                                        // cache service.
                                        anythingChanged = true;
                                    }
                                }
                                // For queued or playing states, re-queue or stop the file
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only with auto download on, and
                                // only for downloadable items that are not live streams. This does
                                // not set anythingChanged because no status was written here.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    // Re-starting a download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item in this playlist is left over from earlier
                                    // playback, so it is marked STOPPED.
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }
                            // Make sure play button shows the right icon
                            if (playingPlaylist && isCurrentItem) {
                                // The current row's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. In any other state,
                                // continue skips the change flag for this row. This block runs
                                // whether or not the item had a cache entry.
                                if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                // Reached only after one of the three updateStatus calls above.
                                anythingChanged = true;
                            }
                        }
                    }
                }
                else {
                    // No player
                    int size = activity.playlist.size();
                    // Without a bound player only the file checks run; queued, playing and
                    // streaming states are left as they are.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        // Get the track
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Look for a cache entry
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Get the cached file and see if it exists
                                    boolean fileExists = isKeeper && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    // Currently pinned. Was the file deleted?
                                    if (!fileExists) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        anythingChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Get the cached file and see if it exists
                                        boolean fileExists = isKeeper && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        // Should we keep this track?
                                        if (isKeeper && fileExists)
                                            activity.audioCacheService.setEntryFlag(uri, true);
                                        else
                                            activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        anythingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when at least one flag or status was written; onPostExecute uses it to decide
            // whether to redraw.
            return anythingChanged;
        }
    }

    //
    // ***  Main activity  ***
    //

    int fallbackTitleRes = -1;

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is set on the toolbar in onCreate.
        return getString(com.mivorio.dev127586.app1066667.R.string.Radio266770_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array names the parent activity classes; the base class reads it through this
        // method.
        return getResources().getStringArray(com.mivorio.dev127586.app1066667.R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about this activity with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Provides the layout that holds the music_controls stub, the recycler and the ad
        // container used in onCreate.
        setContentView(com.mivorio.dev127586.app1066667.R.layout.audio_main);
    }

    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null means not registered; onStart creates and registers it only when null, and onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Starts the playlist manager's LOAD action on the saved JSON file, passing oldestMilliseconds
     * as the maximum age extra. The outcome returns later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, not as a return value. Callers pass 0 or 24 * 60 * 60000 =
     * 86,400,000 ms, one day.
     */
    private void loadPlaylist(long oldestMilliseconds) {
        // Load playlist file
        Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.action.LOAD", null,
                this, Radio266770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Radio266770_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestMilliseconds);
        startService(intent);
    }

    /**
     * The sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, as the switch
     * in saveWithPermission maps them. -1 means nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index of the waiting request. It survives the trip to a permission dialog or the
     * settings screen, because those callbacks carry no track.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Both buttons share one click callback, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back press or outside touch.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener callback,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step for a ringtone-type request when the app cannot write system settings. The
     * pending pair is stored before the dialog so onActivityResult can resume it.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack   = track;
        // Ask for the write settings permission
        String message = getString(com.mivorio.dev127586.app1066667.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // All right, let's do it
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app; the string
                        // has to match the app's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app1066667"));
                        // Request code 50 must match the check in onActivityResult, which resumes
                        // the pending request from there.
                        startActivityForResult(intent,50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Forget it
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog without a button counts as declining and drops the pending
        // request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Forget it
                pendingPermissionRequest = -1;
                pendingPermissionTrack   = -1;
            }
        };
        showPermissionRationale(message, callback, cancelListener);
    }

    /**
     * Second step: needs external storage write permission. The pending pair is stored first,
     * because the rationale dialog and onRequestPermissionsResult read it later. If permission is
     * missing, either a rationale dialog or the system request is shown and the method returns.
     * Only when permission is already granted does it act at once and clear the pair.
     */
    private void saveWithPermission(int type, int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack   = track;
        int permission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for file permission
                String message = getString(com.mivorio.dev127586.app1066667.R.string.file_save_permission_request);
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // All right, let's do it
                                ActivityCompat.requestPermissions(Radio266770.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Forget it
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack   = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget it
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack   = -1;
                    }
                };
                showPermissionRationale(message, callback, cancelListener);
                // Returns without clearing the pending pair; the dialog callbacks or the
                // permission result clear it.
                return;
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                return;
            }
        }
        // Permission has already been granted
        switch (type) {
            case 1:
                setAsSound(track, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, android.media.RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting, so a later onActivityResult does not run the same request again.
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from saveWithPermission. The track is taken from
        // pendingPermissionTrack because the result carries only the code. Other codes go to the
        // base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Example: code 1 with a granted result sets the waiting track as ringtone; a
                    // denied result does nothing.
                    setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, including codes passed to super, so no request outlives one
        // permission answer.
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    /**
     * Handles the return from the write-settings screen. The result code is not consulted:
     * permission is read again through canWriteSettings. If it is now granted and a request is
     * waiting, saveWithPermission continues to the storage permission step; otherwise the request
     * is dropped. super sees every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resume the pending request
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ///
    // *** Variables and constants
    //

    private AudioService audioService;
    /**
     * Receives the service's state, position, now-playing text and error broadcasts; it is
     * registered in onStart and unregistered in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects. CacheSyncTask and several context-menu actions fall back
     * to start intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds again only
     * when it is false.
     */
    private boolean cacheBound;
    /**
     * The reconciliation task; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheConnectionHelper pendingCacheTask;
    /**
     * Created in onCreateDialog for id 2 and filled in onPrepareDialog each time that dialog is
     * shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate, reset to 0 by showTrackInfo and applied when the description is shown.
     */
    int  trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents. showTrackInfo sets them, onPrepareDialog
     * shows or hides a section for each, and they are kept across recreation through the saved
     * state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog (id 3) is
     * running and is saved under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoLoader  trackInfoTask;
    /**
     * volatile makes a write from any thread visible to differsFromLastFailedUrl on the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist has to be built by the playlist manager. It makes onRestart reload
     * and onStop save the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification; the first chance with a
     * connected service plays track 0 and then clears it.
     */
    private boolean playFirstTrack;
    private boolean retainingConfig;

    /**
     * Package-visible so CacheSyncTask can reach the adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. When the service already holds the same playlist, its instance
     * replaces this one so both share one object.
     */
    private Playlist playlist;

    /**
     * The time, seek bar and title views are looked up lazily. onStop drops the seek bar and title
     * references so they are found again.
     */
    private TextView currentTimeView;
    private SeekBar  seekBar;
    private TextView trackTitleView;

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyAccentColor
     * replaces it with the theme or swatch color.
     */
    private int accentColor     = DEFAULT_COLOR;
    private int accentColorDark = DEFAULT_COLOR;
    /**
     * Background color of the controls bar, taken from onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it does not start a second bind while one is pending.
     */
    private boolean serviceBound   = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu sound entries and sharing. onCreateTrackContextMenu adds an
     * entry only when its switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled      = false;
    private boolean notificationEnabled  = false;
    private boolean alarmEnabled         = false;
    private boolean shareEnabled         = true;
    /**
     * When true, the share menu item is pinned to the action bar; when false, it is removed.
     */
    private boolean shareInActionBar     = true;
    /**
     * The visibility to apply on the next blink; each run flips it.
     */
    private boolean blinkOn = false;
    // Toggles the current time view while playback is paused
    private BlinkScheduler blinkTask = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkOn and then inverts it, so consecutive runs alternate visible
            // and invisible. The stop sites make the view visible again so it does not stay
            // hidden.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    //
    //  ***  Activity methods  ***
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is set up first; it provides the toolbar and the analytics hooks used
        // below.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev127586.app1066667.R.string.Radio266770_activity_title);

        // Swaps the radio_controls layout into the music_controls stub; if inflation returns
        // nothing, the stub is hidden.
        ViewStub stub = findViewById(com.mivorio.dev127586.app1066667.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev127586.app1066667.R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so views from the swapped-in
        // layout can be found; each set button sends clicks to onClick.
        if (playButton == null)
            playButton = findViewById(com.mivorio.dev127586.app1066667.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev127586.app1066667.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(com.mivorio.dev127586.app1066667.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout has to contain the recycler; the calls below assume it is there.
        recyclerView = findViewById(com.mivorio.dev127586.app1066667.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records that a track-info fetch was under way when the state was saved; below it chooses
        // a maximum age of 0 for the reload.
        boolean savedTrackInfo = false;

        if (fallbackTitleRes == -1)
            fallbackTitleRes = AppNameHelper.getNameResId(this);
        // Restores the keys written by onSaveInstanceState; a key renamed in one method has to be
        // renamed in the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl      = savedInstanceState.getString("LastBad7Html");
            trackInfoItem    = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedTrackInfo = true;
            }
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before any service connection supplies a newer
                // one.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; onServiceConnected or updateTrackList consumes a
            // requested index once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation savedInstanceState is non-null, so playFirstTrack is false and
        // playback is not restarted; after a tap on the notification it is false too.
        playFirstTrack = savedInstanceState == null && !fromNotification;

        // When the manager is still loading or expanding, no second load is started; its broadcast
        // will deliver the playlist.
        if (Radio266770_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The flags are worked out only on a fresh start; after recreation they were
                // restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev127586.app1066667.R.array.Radio266770_track_types,
                        com.mivorio.dev127586.app1066667.R.array.Radio266770_track_files);
            }

            // Still working on it
            if (Radio266770_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else {
            // Do we need to expand it?
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev127586.app1066667.R.array.Radio266770_track_types,
                    com.mivorio.dev127586.app1066667.R.array.Radio266770_track_files);
            // An expandable playlist is loaded from the saved file, and the refresh action is kept
            // in the menu.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 instead of one day (86,400,000 ms) when track info was showing or being
                // fetched at save time.
                loadPlaylist(showingTrackInfo || savedTrackInfo ? 0 : 24 * 60 * 60000L);
            }
            else {
                // A fixed playlist is built at once from the four resource arrays, with the same
                // id string that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio266770/radio_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        com.mivorio.dev127586.app1066667.R.array.Radio266770_track_files,
                        com.mivorio.dev127586.app1066667.R.array.Radio266770_track_titles,
                        com.mivorio.dev127586.app1066667.R.array.Radio266770_track_descriptions,
                        com.mivorio.dev127586.app1066667.R.array.Radio266770_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The playback order comes from the saved PLAYLIST_MODE preference; repeat starts
                // OFF.
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not connected yet, so autoplay is left to
                // onServiceConnected.
                updateTrackList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Show the banner ad
        AdManager.loadContentAd(this,
                findViewById(com.mivorio.dev127586.app1066667.R.id.contentAdLayout));

        // Get current display rotation
        WindowManager windows = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        // The current rotation is stored in lastRotation.
        Display display = windows.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply defaults
        applyAccentColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",  trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate and pushed into the title view there.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs once per id, and onPrepareDialog runs before every show.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's fields.
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.mivorio.dev127586.app1066667.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.mivorio.dev127586.app1066667.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from saving the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // The indeterminate progress dialog shown while a loader runs; onPrepareDialog for
                // id 3 starts that loader.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(com.mivorio.dev127586.app1066667.R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader, forgets the item and removes the dialog, so
                        // the next showDialog(3) creates it anew. Nothing happens once the task
                        // has finished and been cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 the contents come from the trackInfo fields; the dialog is filled only while
        // showingTrackInfo is set.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.title_text);
                if (titleView != null) {
                    String title;
                    // An empty or null title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(com.mivorio.dev127586.app1066667.R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View    heading   = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.artist_heading);
                View       line   = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.artist_line);
                TextView   view   = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) hides its heading,
                // divider line and text together when its value is null or empty. This lets
                // showTrackInfo set "" to hide a section.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.album_heading);
                   line = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.album_line);
                   view = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.year_heading);
                   line = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.year_line);
                   view = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.shoutcast_heading);
                   line = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.shoutcast_line);
                   view = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.description_heading);
                   line = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.description_line);
                   view = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev127586.app1066667.R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the new text has
                            // a height; the offset is 0 after a fresh showTrackInfo or the saved
                            // value after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // For id 3 a loader is started for trackInfoItem. Live streams get a
            // ShoutcastInfoTask, assets an AssetInfoLoader on an asset file descriptor, and
            // anything else a StreamInfoLoader on the URI. Each callback receives this activity
            // and the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose url equals lastFailedUrl skips the listener-stats request and
                    // shows empty stats.
                    if (differsFromLastFailedUrl(item.uri)) {
                        Radio266770_ShoutcastCallback callback = new Radio266770_ShoutcastCallback(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        // Stored before execute, so cancelling the progress dialog can reach the
                        // task.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, ListenerStats.empty());
                }
                else {
                    Radio266770_TrackInfoCallback callback = new Radio266770_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        trackInfoTask = assetLoader;
                        try {
                            String fileName = item.uri;
                            String folder   = playlist.folder;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; an empty folder leaves
                            // the uri alone.
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            assetLoader.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // info is shown without tags through a runnable posted to the handler.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio266770_TrackInfoWithoutTags(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoLoader streamLoader = new StreamInfoLoader(callback);
                        trackInfoTask = streamLoader;
                        streamLoader.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    // With no item to fetch, a failure runnable is posted instead of starting a
                    // loader.
                    handler.post(new Radio266770_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists have manager state to recover. EXPANDED runs the expansion
        // again, SAVED reloads the saved file with a maximum age of one day, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus result = Radio266770_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED) {
                // Try to load again
                loadPlaylist(24 * 60 * 60000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev127586.app1066667.R.menu.radio_list_options_menu, menu);
        // The share item is either pinned to the action bar with the share icon or removed from
        // the menu.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev127586.app1066667.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev127586.app1066667.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev127586.app1066667.R.id.share);
        }
        // The refresh item is kept only while an expandable list may need refreshing. Its
        // reference is stored so progress can be shown on it, and a request that came before the
        // menu existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev127586.app1066667.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clearing refreshItem makes showRefreshAction record the request instead of touching
            // a removed item.
            refreshItem = null;
            menu.removeItem(com.mivorio.dev127586.app1066667.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled return true; the rest, including both shuffle cases, go on to the
        // base class.
        boolean handled = false;

        switch (item.getItemId())
        {
            case com.mivorio.dev127586.app1066667.R.id.goto_current_track: {
                Toast.makeText(this,
                        com.mivorio.dev127586.app1066667.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.refresh: {
                // The scroll position is saved before expandPlaylist replaces the list, so
                // updateTrackList can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio266770");
                handled = true;
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.repeat_mode_off: {
                // Repeat changes need a loaded playlist; without one the item goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.share: {
                String shareText = "";
                // While the service is active, the text is built from its now-playing text, unless
                // that is empty or equals the no_track string, and the current item's URI is
                // appended when that item allows sharing it. Example: empty now-playing text and a
                // shareable item with uri "u" give the text "u".
                if (audioService != null && audioService.isActive()) {
                    // Get the current playing track
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(com.mivorio.dev127586.app1066667.R.string.no_track))) {
                        shareText = getString(com.mivorio.dev127586.app1066667.R.string.listening_to,
                                trackTitle);
                    }
                    // Get item that might have had a url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        String url = currentItem.uri;
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Find current playlist item
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getListeningText(currentItem);
                }
                // When nothing else applied, the text names the app through fallbackTitleRes.
                if (shareText.length() == 0) {
                    shareText = getString(com.mivorio.dev127586.app1066667.R.string.listening_to, AppNameHelper.getName(this, fallbackTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case com.mivorio.dev127586.app1066667.R.id.stop: {
                // Stop is sent as a start intent carrying the service's own stop action; the item
                // counts as handled even without a service.
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        // retainingConfig is set here; onPause clears it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition in updateTrackList
        // can return to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(com.mivorio.dev127586.app1066667.R.id.contentAdLayout));
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) service;
            // The service instance comes from the binder's serviceRef; the code below checks it
            // for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update display
            updateNowPlaying();
            // A paused service on this playlist starts the blinking time display.
            if (audioService != null && isPlayingPlaylist()) {
                // The blink starts only when the service is paused on this activity's playlist.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }
            // See if we should set the playlist to a new one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this activity's list. A service holding the same playlist
                // keeps its own instance, which this activity and the adapter then adopt, so list
                // state and playback state live in one object. A service holding another list is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Send this one to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A track requested by the launching intent wins over playFirstTrack, and both are
                // consumed so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // On each connection selectKey runs first and mergeAndDelete second, with these two
            // file names.
            audioCacheService.selectKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio266770_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache task is dropped with the connection.
            pendingCacheTask = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // playerType is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind is started only when neither connected nor already binding; audioConnection
        // completes it.
        if (!serviceBound && !serviceBinding) {
            // Bind to Local Service
            serviceBinding  = true;
            Intent intent   = new Intent("com.mivorio.dev127586.app1066667.audio.action.START", null, this,
                    AudioService.class);
            // The same player type value 3 is set on the service in every place this activity
            // hands it a playlist.
            intent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so onStart without
        // an onStop between does not register a receiver twice.
        if (audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts;
        // PlaylistManagerReceiver acts on all but saved.
        if (playlistReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, serviceFilter);
        }

        // Refreshes the title, time and buttons from whatever service reference is held.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist file is saved unless the manager is still saving or expanding.
        if (playlistExpandable && !Radio266770_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheTask != null) {
            // Cancelling interrupts the reconciliation pass between tracks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or still connecting. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound  = false;
            serviceBinding = false;
        }
        // The next connection starts the blink again if the track is still paused.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cache connection is released separately from the audio connection; each is bound
        // again in onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbind broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unbind ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unbind broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drop cached views
        trackTitleView = null;
        seekBar       = null;

        // Collapses any refresh progress and clears the pending request, so a stopped activity
        // shows none.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A loader still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch; the controls bar then keeps its background while the accent is still
        // applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = findViewById(com.mivorio.dev127586.app1066667.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyAccentColor(accentColor);
    }

    private void applyAccentColor(int accentColor) {
        // -1 means use the toolbar theme's primary color. If the theme attribute resolves to 0,
        // the previous accent stays.
        if (accentColor == -1) {
            // Load theme, and pull accent from there
            int appToolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev127586.app1066667.R.attr.toolbar_theme);
            if (appToolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, appToolbarTheme));
                this.accentColor = accentColor;
            }
        }
        else
            this.accentColor = accentColor;

        // The dark variant equals the accent unless a toolbar theme supplies a secondary color.
        accentColorDark = this.accentColor;
        int appTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev127586.app1066667.R.attr.toolbar_theme);
        if (appTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, appTheme);
            accentColorDark = ThemeUtils.getSecondaryColor(context, this.accentColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so the accent replaces the icon colors
        // inside their shapes.
        ImageView image = findViewById(com.mivorio.dev127586.app1066667.R.id.play);
        if (image != null) image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(com.mivorio.dev127586.app1066667.R.id.pause);
        if (image != null) image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(com.mivorio.dev127586.app1066667.R.id.track_title);
        if (title != null) title.setTextColor(this.accentColor);
        TextView time = findViewById(com.mivorio.dev127586.app1066667.R.id.time_current);
        if (time != null) time.setTextColor(this.accentColor);

        image = findViewById(com.mivorio.dev127586.app1066667.R.id.stop);
        if (image != null) image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ///
    //  *** Updater ***
    //

    private final Handler handler = new Handler();

    /**
     * Updates position and time once a second while audio plays; it posts itself again only while
     * isPlaying is true, so pausing or stopping ends the loop. A position of -1 shows "0:00". It
     * posts on the seek bar when one is held and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update the progress bar
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    }
                    else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    // Is the audio still playing?
                    if (audioService.isPlaying())
                        // Loop this task once more if so
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    // Is the audio still playing?
                    if (audioService.isPlaying())
                        // Loop this task once more if so
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int lastRotation = -1;

    /**
     * -1 means no pending request; it is set from the launching intent.
     */
    private int autoPlayTrack = -1;

    private static final int DEFAULT_COLOR = 0xdfffffff;

    //
    //  ***  BroadcastReceiver definitions ***
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded list becomes the activity's list with repeat OFF and the stored playback
            // order, is synced with the service, shown, and saved back to the file.
            if ("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we need to push to the service
                boolean replaceTheServicePlaylist = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));
                // Read the playback order every time
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder    order = getPlaylistMode();
                Playlist loadedPlaylist = Radio266770_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // Sync up the service's playlist
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylistFile();
                    if (replaceTheServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After a reload while paused on this list, the blink starts again.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                     .equals(action)) {
                // Expand playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if we need to push to the service
                boolean replaceTheServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Read the playback order every time
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder    order = getPlaylistMode();
                Playlist loadedPlaylist = Radio266770_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // Sync up the service's playlist
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (replaceTheServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // Of the statuses, only ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus result = PlaylistStatus.valueOf(errorCode);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    //  ***  State variables ***
    //

    private String statusText;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType                 playerType      = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast                      toast           = null;

    /**
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts if the service is not in sync
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf; Stopped, Preparing, Playing and Paused
                // each reset a different part of the controls.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    case Stopped:
                        // Update UI
                        if (seekBar == null)
                            seekBar = findViewById(com.mivorio.dev127586.app1066667.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Are we showing something other than the empty title?
                        if (statusText != null
                                && !statusText.equals(getString(com.mivorio.dev127586.app1066667.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Set title and reset position to neutral
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Update UI
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn so row play icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI
                if (seekBar != null) {
                    // The position extra is in milliseconds, like getPosition; 0 when missing.
                    int progress = intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update UI
                String text = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is replaced by "" while the
                // service is stopped and the title is not already no_track, matching the stop
                // branch above.
                if (text == null || text.length() == 0)
                    text = getString(com.mivorio.dev127586.app1066667.R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(com.mivorio.dev127586.app1066667.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app1066667.broadcast.ERROR".equals(action)) {
                // Update UI
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    //
    //  ***  Actions ***
    //

    private void updatePlayPauseButtons(boolean playing) {
        // See if it's me
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(com.mivorio.dev127586.app1066667.R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev127586.app1066667.R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The time view is looked up on first use and kept.
     */
    private void setCurrentTimeText(String time) {
        // Get the timeView
        if (currentTimeView == null)
            currentTimeView = findViewById(com.mivorio.dev127586.app1066667.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored in statusText even when no title view is found, so it is still saved
        // and compared.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(com.mivorio.dev127586.app1066667.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private static String getEventName() {
        // Returns "radio_event": "Radio" lower-cased plus "_event".
        String activityType = "Radio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)", followed by " " and the uri when the item allows sharing
     * it. Without a title the uri alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title, artist = item.artist, album = item.album, year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String tag = title + " (";
                    if (hasArtist) {
                        tag += artist;
                        if (hasAlbum) {
                            tag += ", " + album;
                        }
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        tag += album;
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        tag += year;
                    }
                    title = tag + ")";
                }
                if (item.shouldShareUri()) {
                    if (title.length() > 0)
                        title += " ";
                    text = title + item.uri;
                }
                else
                    text = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(com.mivorio.dev127586.app1066667.R.string.listening_to, text);
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Cleared first so cancelling the progress dialog afterwards finds no task to act on.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the main thread whichever
            // thread the loader callback used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastDescription = "";
                    // Listener stats count only when they are not the shared empty instance
                    // (compared by reference). The song title is added below the item title after
                    // a blank line. A non-zero status reads as online, and the description lists
                    // listeners, peak, maximum and bitrate.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        shoutcastDescription =
                                getString(stats.status != 0 ? com.mivorio.dev127586.app1066667.R.string.metadata_status_online
                                        : com.mivorio.dev127586.app1066667.R.string.metadata_status_offline) + newLine +
                                        getString(com.mivorio.dev127586.app1066667.R.string.metadata_current_listeners,
                                                stats.currentListeners, stats.uniqueListeners) + newLine +
                                        getString(com.mivorio.dev127586.app1066667.R.string.metadata_peak_listeners,
                                                stats.peakListeners) + newLine +
                                        getString(com.mivorio.dev127586.app1066667.R.string.metadata_max_listeners,
                                                stats.maxListeners) + newLine +
                                        getString(com.mivorio.dev127586.app1066667.R.string.metadata_bitrate,
                                                stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are set to "" so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the dialog only
                    // while it is true.
                    showDialog(2);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        // Figure out the list index we're moving to
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (nothing fully visible) is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be killed after onPause.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    // Brings the loaded playlist in line with what the service is playing
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // isEqualTo is tested against the field playlist rather than list. Both callers pass
                // the field right after assigning it, so the two are the same object.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // When the service holds an unrelated playlist, the method returns before
                    // anything is handed to the service.
                    if (!servicePlaylist.isSamePlaylist(list))
                        return;
                    // Use the service's queue index in the new playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's queue index is trusted only when its item is the same track as
                    // the service's current item. Otherwise the playing item is searched for in
                    // the new list, first as an item and then by uri. Example: the index points
                    // elsewhere, indexOfItem gives -1 and indexOfUri gives 2, so 2 becomes
                    // current.
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // Find the item playing in the service
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            serviceIndex = list.indexOfItem(playingItem);
                            if (serviceIndex == -1) {
                                serviceIndex = list.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                            serviceIndex = -1;
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (list.isValidIndex(serviceIndex))
                        list.setCurrentIndex(serviceIndex);
                }
                // The state is copied even when isEqualTo held, so the local list always reports the
                // service's playback state.
                list.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the list is set
            // directly.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index moves even without a service, so the list shows the selection.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        // The item comes from the adapter; without an item or a service nothing is sent.
        if (adapter != null) item = adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeEnabled(false);
            Intent playCommand = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", index);
            startService( playCommand );
            // Dropping the view reference makes updateNowPlaying fetch the new track's title,
            // because it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // Make sure it's bound
            if (!serviceBound) {
                // When not yet bound, the play intent is also used to bind, and the display update
                // is left to onServiceConnected.
                serviceBinding  = true;
                bindService(playCommand, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private boolean differsFromLastFailedUrl(String url) {
        // A null url counts as no difference, so no stats request is made for it.
        return url != null && !url.equals(lastFailedUrl);
    }

    ///
    //  *** Menu helpers ***
    //

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app1066667.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // Reads the stored order name, SEQUENTIAL when none is stored.
        Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playbackOrder;
            else if (audioService != null)
                mode = audioService.getPlaybackOrder();
            else
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    private void expandPlaylist() {
        // Uses the application context for the manager intent.
        Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio266770_PlaylistManager.class);
        // Build the active playlist first
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio266770/radio_playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // An empty list with the id and modes is handed to the manager before the service starts,
        // so the expansion fills a list already shaped for this activity.
        Radio266770_PlaylistManager.setLoadedPlaylist(builder.build());
        // Send the build intent that will expand our stuff
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILES_RES_ID",        com.mivorio.dev127586.app1066667.R.array.Radio266770_track_files);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TITLES_RES_ID",       com.mivorio.dev127586.app1066667.R.array.Radio266770_track_titles);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev127586.app1066667.R.array.Radio266770_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TRACK_TYPES_RES_ID",  com.mivorio.dev127586.app1066667.R.array.Radio266770_track_types);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Radio266770_playlist.json");
        // Asks the manager to save after expanding; the result comes back as PLAYLIST_EXPANDED or
        // ERROR.
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266770.PlaylistManager.action.SAVE", null,
                this, Radio266770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Radio266770_playlist.json");
        // The current list is handed over through the manager's static setter, which the SAVE
        // action then writes to the file.
        Radio266770_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateTrackList() {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    com.mivorio.dev127586.app1066667.R.layout.audio_list_row_radio266770));
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // See if we should auto play
        restoreListPosition();
        // Autoplay runs here only when the service is already connected; otherwise
        // onServiceConnected does it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !servicePlaying), because && binds
                // tighter. A stopped service always gets the track. A paused one gets it only when
                // it holds another playlist.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !servicePlaying)
                    playTrack(autoPlayTrack);
                // The requested track is consumed even when the service was busy and did not play
                // it.
                autoPlayTrack = -1;
            }
            else if (playFirstTrack) {
                boolean servicePlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !servicePlaying)
                    playTrack(0);
            }
            else
                return;
            playFirstTrack = false;
        }
    }

    /**
     * Sets the order on the local list, on the service's list and in the PLAYLIST_MODE preference,
     * which getPlaylistMode reads back.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String toastText) {
        // Change current playlist and service
        if (playlist != null)
            playlist.playbackOrder = order;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = order;
        // Update prefs
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Repeat goes to the service through its setter, to the local list, and to the REPEAT_MODE
     * preference that the repeat indicator reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Change current playlist and service
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // Update prefs
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //
    //  ***  AudioListAdapter listener methods ***
    //

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this activity's list to the service and starts it at the list's current
            // index, or 0 without a list.
            if (id == com.mivorio.dev127586.app1066667.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playCommand = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);
                    startService(playCommand);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio266770");

                    return;
                }
            }
            else if (id == com.mivorio.dev127586.app1066667.R.id.pause) {
                if (audioService != null) {
                    Intent pauseCommand = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseCommand);

                    return;
                }
            }
            else if (id == com.mivorio.dev127586.app1066667.R.id.stop) {
                if (audioService != null) {
                    Intent stopCommand = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopCommand);

                    return;
                }
            }
            else if (id == com.mivorio.dev127586.app1066667.R.id.prev) {
                // Prev and next go to the service when it plays this list; otherwise only the
                // local current index moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent prevCommand = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevCommand);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return;
            }
            else if (id == com.mivorio.dev127586.app1066667.R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextCommand = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextCommand);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return;
            }
            else if (id == com.mivorio.dev127586.app1066667.R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // order, with a toast.
                Playlist.PlaybackOrder mode = getPlaylistMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(com.mivorio.dev127586.app1066667.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(com.mivorio.dev127586.app1066667.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.mivorio.dev127586.app1066667.R.id.indicator_repeat) {
                // The repeat indicator cycles by the stored preference: OFF to ONE_TRACK, to
                // ALL_TRACKS, back to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev127586.app1066667.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivorio.dev127586.app1066667.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.mivorio.dev127586.app1066667.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    @Override
    public void onTrackSelected(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio266770");
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item id and the action as its group id, which
        // onContextItemSelected decodes. Group 6 (track info) is added only when the item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Get the list item
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, com.mivorio.dev127586.app1066667.R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(com.mivorio.dev127586.app1066667.R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, as hasTelephony reports it.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, Menu.NONE, com.mivorio.dev127586.app1066667.R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, Menu.NONE, com.mivorio.dev127586.app1066667.R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, Menu.NONE, com.mivorio.dev127586.app1066667.R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, Menu.NONE, com.mivorio.dev127586.app1066667.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the track index and the group id selects the action, as set in
        // onCreateTrackContextMenu. An id of -1 goes to super.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // Sound entries first need system write settings and then storage
                        // permission; with write settings already allowed, the first step is
                        // skipped.
                        if (canWriteSettings())
                            saveWithPermission(1, index);
                        else // Ask for permission if we really need it
                            requestWriteSettingsPermission(1, index);
                    }
                    return true;
                case 2:
                    // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            saveWithPermission(2, index);
                        else // Ask for permission if we really need it
                            requestWriteSettingsPermission(2, index);
                    }
                    return true;
                case 3:
                    // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            saveWithPermission(3, index);
                        else // Ask for permission if we really need it
                            requestWriteSettingsPermission(3, index);
                    }
                    return true;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        String shareText = "";
                        // The share text is the item's listening text. An item that cannot be
                        // fetched and a missing playlist each show an error toast instead.
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String shareItemText = getListeningText(shareItem);
                                if (shareItemText.length() > 0)
                                    shareText = shareItemText;
                                else
                                    shareText = getString(com.mivorio.dev127586.app1066667.R.string.listening_to, AppNameHelper.getName(this, fallbackTitleRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            // Setting the item before showDialog(3) lets onPrepareDialog start the
                            // right loader.
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Download and then play
                    if (playlist != null) {
                        AudioItem requestItem = playlist.getItem(index);

                        if (requestItem != null && requestItem.isDownloadable() && !requestItem.type.isLiveStream()) {
                            // Each PendingIntent below gets its own request code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();

                            // The play command carries the playlist id, the manager prefix, the
                            // title and a pending load intent for the saved playlist file, then
                            // becomes the callback that the download runs when it finishes.
                            Intent playCommand = new Intent("com.mivorio.dev127586.app1066667.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", index);
                            playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_ID", playlist.id);
                            playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_MANAGER_PREFIX", Radio266770_PlaylistManager.getPrefix());
                            String title = requestItem.title;
                            if (title != null && !title.isEmpty())
                                playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.TITLE", title);
                            Intent loadIntent = Radio266770_PlaylistManager.createLoadIntent(this,
                                    "Radio266770_playlist.json");
                            playCommand.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Store callback
                            PendingIntent callback = PendingIntent.getService(this, requestCode, playCommand, 0);
                            if (callback != null) {
                                // With a bound cache service the download is started directly;
                                // otherwise a DOWNLOAD start intent with AUTOPLAY carries the same
                                // callback.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(requestItem.uri,
                                            false, true, callback);
                                }
                                else {
                                    // Get a cache service going
                                    Intent cacheIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", requestItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT", callback);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio266770");
                            } else {
                                // A null PendingIntent means nothing was started, so the user is
                                // told the audio service could not start.
                                Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    // Request audio cache task
                    if (playlist != null) {
                        AudioItem requestItem = playlist.getItem(index);

                        // Only downloadable, non-stream items are cached, through the bound
                        // service or a DOWNLOAD start intent without autoplay.
                        if (requestItem != null && requestItem.isDownloadable() && !requestItem.type.isLiveStream()) {
                            // Get a cache service going
                            Intent cacheIntent;
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", requestItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                                audioCacheService.downloadFile(requestItem.uri);
                        }
                    }
                    return true;
                case 13:
                    // Cancel audio cache task
                    if (playlist != null && audioCacheService != null) {
                        AudioItem requestItem = playlist.getItem(index);

                        if (requestItem != null) {
                            audioCacheService.cancelDownload(requestItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio266770");
                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        Intent pauseCommand = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseCommand);
                    }
                    return true;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        Intent stopCommand = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopCommand);
                    }
                    return true;
                case 18:
                    // Restart
                    if (audioService != null && playlist != null) {
                        boolean playable = false;
                        // Restart seeks the playing track to 0 and resets its stored cache
                        // progress. For another track only the stored progress is reset, which
                        // needs the cache service; the list is redrawn only if something was
                        // reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            playable = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            playable = true;
                        }
                        if (playable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case 19:
                    // Delete for good
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);

                        if (deleteItem != null) {
                            // Get a cache service going
                            Intent cacheIntent;
                            // Deletion goes through the bound cache service or a DELETE start
                            // intent.
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", deleteItem.uri);
                                startService(cacheIntent);
                            }
                            else
                                audioCacheService.deleteCached(deleteItem.uri);
                        }
                    }
                    return true;

				// Other group ids fall through to the base class, as does an item id of -1.
				default:
					break;
            }
        }
        return super.onContextItemSelected(item);
    }

    //
    //  ***  Local methods ***
    //

    private void updateNowPlaying() {
        // Only for this activity's playlist. The title is set only when trackTitleView is null,
        // which playTrack and onStop arrange.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                	setTrackTitle(audioService.getNowPlayingText());

                // See where playback currently is
                int ms = audioService.getPosition();
                // -1 from getPosition shows "0:00".
                if (ms != -1) {
                    setCurrentTimeText(TimeFormatter.format(ms));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // Is the audio playing?
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop, which posts itself again while
                    // playing.
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Update buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showRefreshAction() {
        // Before the menu exists the request is recorded, and onCreateOptionsMenu carries it out.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // The flag is cleared even without a menu item, so a later menu does not start the
        // progress.
        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev127586.app1066667.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev127586.app1066667.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev127586.app1066667.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private void setAsSound(int track, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);
                if (item != null) {
                    // Verify this is not a stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev127586.app1066667.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev127586.app1066667.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(com.mivorio.dev127586.app1066667.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

}
