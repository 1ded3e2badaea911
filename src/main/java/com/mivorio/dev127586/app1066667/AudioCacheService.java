/*
 * A started and bound Android service keeps a map of audio download entries under a string key,
 * starts downloads, saves and loads of that map through other services, and republishes their
 * outcomes as its own local broadcasts. The map in use is held in currentCache under currentKey,
 * while every map registered by key lives in a static registry that outlives any one service
 * instance. Four receivers registered in onCreate take results from the downloader, saver, loader
 * and updater. Download results move entry states, fire autoplay intents and lower
 * activeDownloads; when it reaches zero the service saves if there are unsaved changes and leaves
 * the foreground. savingFileName and loadingFileName record the save and load in flight, so
 * results for any other name are ignored.
 */
package com.mivorio.dev127586.app1066667;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out a LocalBinder wrapping this instance, so bound clients call the public methods
 * below directly on the service object and all of them act on currentCache.
 */
public class AudioCacheService extends Service implements CacheConnectionHelper {
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of currentCache; empty until selectCache runs. The downloader receiver compares
     * each result's AUDIO_CACHE_FILENAME extra with it to tell whether the result belongs to the
     * map in use.
     */
    private String currentKey = "";
    /**
     * The map that all public accessors act on. onCreate creates it without a key, selectCache or
     * a merge-and-delete load replaces it, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache;
    /**
     * Name of the save in flight, or empty when none is running; startSave will not start a second
     * save with the same name while this is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; the loader's CANCELLED, FILE_NOT_FOUND and ERROR
     * results only count when they carry this name.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this key once the current save ends, whatever its
     * outcome; startLoad and a matching LOADED result clear it.
     */
    private String pendingKey = "";
    /**
     * Static, so registered maps survive destruction of the service and are shared by every
     * instance; registerCache creates it lazily as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per showForegroundNotification call and lowered by each finished, cancelled or
     * failed pending download; it is clamped at zero, and reaching zero triggers a save and
     * removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * The three timestamps are wall-clock milliseconds. Changes are unsaved while lastChangeTime >
     * lastSaveTime; for example, a change at 1000 and a save started at 1200 that later succeeds
     * leaves nothing unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * When non-null, cacheListener forwards each status change to it after sending the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;
    /**
     * Source URIs queued by this service or reported DOWNLOADING for the current map. It is reset
     * to null once emptied, which is why every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Every call raises the count, so each call must be matched by exactly one decrement in a
     * result handler. Reusing the same notification id replaces the single foreground notification
     * instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * A result concerns the current map when its cache key equals currentKey or when the current
     * map already has an entry for the URI. Results for other keys are also routed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.AUDIO_CACHE_FILENAME");

            // A null key or a different key means the download was queued for another map, which
            // is possibly the one in use before a key switch.
            boolean isCurrent = cacheKey != null && cacheKey.equals(currentKey);

            if ("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI");
                // Adds the URI to the pending set without raising activeDownloads, so a download
                // started elsewhere for a URI this map knows is tracked as pending.
                if (fromUri != null && !fromUri.isEmpty() && (isCurrent || currentCache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // This test starts a new if chain, and PROGRESS, CANCELLED and ERROR are else-branches
            // of it; an action string matches only one name, so one branch at most does work.
            if ("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrent || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH");
                        currentCache.setCached(fromUri,true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", false);
                        // Fires the PendingIntent supplied with the original download request. A
                        // cancelled PendingIntent throws CanceledException, which is swallowed,
                        // and the rest of the handling goes on.
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads below, because
                        // isPendingDownload would return false afterwards.
                        boolean updatingCurrent = isCurrent || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two queued downloads make activeDownloads 2. The first
                        // DOWNLOADED drops it to 1 and the notification stays; the second drops it
                        // to 0, starts a save when lastChangeTime > lastSaveTime, and
                        // stopForeground(true) removes the notification.
                        if (updatingCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the key differs, even when the current map also held the URI
                    // and was updated above, so the map named by cacheKey is also told the
                    // download finished.
                    if (!isCurrent) {
                        // update the cache for which this item was downloaded
                        final String downloadPath = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH");

                        if (cacheKey != null && !cacheKey.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                downloadPath != null && !downloadPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, AUTOPLAY and AUTOPLAY_INTENT among
                                // them, and then the three puts below set the cache name, KEY and
                                // PATH that the updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            updateIntent.putExtra("com.mivorio.dev127586.app1066667.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PATH", downloadPath);
                            // Started as a foreground service, so that from Android O on it may
                            // start while this app is in the background; the updater then has to
                            // call startForeground itself within the platform's time limit.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty() && (isCurrent || currentCache.hasEntry(fromUri))) {
                    // show or update progress
                    long progressBytes = intent.getLongExtra("com.mivorio.dev127586.app1066667.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev127586.app1066667.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH");

                    // Keeps only the last path segment for the notification text, trying '/' first
                    // and then '\\'. For example, "/files/audio/a1.mp3" gives "a1.mp3", and a name
                    // with no separator is shown whole.
                    String shortName = "";
                    if (toPath != null) {
                        int sep = toPath.lastIndexOf('/');
                        if (sep < 0) {
                            sep = toPath.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            shortName = toPath.substring(sep + 1);
                        } else {
                            shortName = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so the notification already on screen
                    // is updated in place. The builder is shared, so the text and progress set
                    // here remain on it for later builds.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI");
                // The entry is marked CANCELLED even when this service did not queue it;
                // activeDownloads drops only when the download is current or pending here.
                if (key != null && !key.isEmpty() && (isCurrent || currentCache.hasEntry(key))) {
                    currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI");
                if (key != null && !key.isEmpty() && (isCurrent || currentCache.hasEntry(key))) {
                    currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                    // A downloader message is forwarded in the FILE extra of the error broadcast;
                    // when there is no message, broadcastError sends an empty FILE instead.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.ERROR_MESSAGE");
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same count bookkeeping as for CANCELLED: only downloads this service tracks
                    // lower activeDownloads, and reaching zero saves and leaves the foreground.
                    if (isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes results from AudioCacheUpdater, which updates maps other than the current one. No key
     * is compared here: membership in pendingDownloads alone decides whether activeDownloads
     * drops.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1066667.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.PATH");

                    // The autoplay intent arrives in the extras that FileDownloaderReceiver copied
                    // into the updater request, and it is fired here once the updater reports
                    // SAVED.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY",false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // DOWNLOADED is broadcast on both paths; only a pending URI also lowers the
                    // count and may end the foreground state.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.KEY");
                // Cancelled or failed updates send no broadcast; they only release the pending
                // entry and the count for a URI this service was tracking.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the save in flight clears savingFileName, so a later startSave with that
     * name can run again, and then starts loading pendingKey if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1066667.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
                // Only the result of the save this service last started is handled, and results
                // for any other file name are ignored. lastSaveTime moves only on SAVED, to the
                // time the save started, so changes made while it ran stay unsaved; after a
                // cancelled or failed save hasUnsavedChanges stays true.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // startLoad already clears pendingKey when the names match; the explicit clear
                    // also covers the case where startLoad skipped because that name was already
                    // loading.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoad(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoad(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoad(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE selects between two modes: a plain LOADED for currentKey makes the
     * registered map current, and a merge result folds the current map into the loaded one, makes
     * that map current and deletes its file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
                // A plain LOADED for any name other than currentKey is dropped, so a late load for
                // a key the user has since left does not replace the map in use.
                if (fileName != null && !fileName.isEmpty()) {
                    if (!intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.MERGE_AND_DELETE",false)) {
                        if (fileName.equals(currentKey)) {
                            // selectCache takes whatever map is now registered under fileName; if
                            // that is not currentCache, the current entries are merged into it
                            // before it becomes current. If nothing is registered, selectCache
                            // creates a new map and starts another load.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingKey)) {
                                pendingKey = "";
                            }
                            // Marking a change now makes the merged result count as unsaved, so
                            // the next saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    } else {
                        boolean didMerge = false;
                        if (fileName != null && !fileName.isEmpty()) {
                            // The current key is skipped, because merging the current file into
                            // itself would then delete the file backing the map in use.
                            if (!fileName.equals(currentKey)) {
                                // Only a map registered under fileName can be merged; without one
                                // nothing changes and no LOADED broadcast is sent.
                                AudioCacheMap sourceCache = getCache(fileName);
                                if (sourceCache != null) {
                                    if (sourceCache != null) {
                                        sourceCache.deleteListener = deleteListener;
                                        sourceCache.statusListener = cacheListener;
                                        if (sourceCache != currentCache && currentCache != null) {
                                            // merge is called on the loaded map with the current
                                            // map as its argument, and the loaded map then becomes
                                            // current under currentKey; registerCache ignores the
                                            // call when currentKey is empty.
                                            sourceCache.merge(currentCache);
                                        }
                                        currentCache = sourceCache;
                                        registerCache(currentKey,currentCache);
                                    }
                                    didMerge = true;
                                    // delete the merged cache file
                                    File file = getFileStreamPath(fileName);
                                    String sourcePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        });
                                        deleteTask.execute(sourcePath);
                                    }
                                    // Flags the name so later mergeAndDelete calls skip it even
                                    // while the delete is pending or if it fails, and drops the
                                    // registry entry so getCache no longer returns the merged
                                    // source under its old name.
                                    markNotFound(AudioCacheService.this,fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(fileName);
                                        }
                                    }
                                }
                            }
                        }
                        if (didMerge) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
                // A cancelled load counts only if it is the load in flight; loadingFileName is
                // then cleared so the same name can be loaded again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
                // During a merge, a missing file only flags the name so it is not requested again;
                // no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast; merge loads never set
                // loadingFileName, so there is nothing to clear.
                if (!intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.MERGE_AND_DELETE",false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Null or empty keys are ignored, and a null value removes the key. ConcurrentHashMap rejects
     * null keys and values, so the checks route those cases away from put.
     */
    public static void registerCache(String key, AudioCacheMap value) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (value != null) {
                    cacheRegistry.put(key, value);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(key);
            }
        }
        return result;
    }

    /**
     * Flags live in the private "AudioCacheService" preferences under "notfound_" plus the key;
     * for key "list1" the entry is "notfound_list1", with false as the default.
     */
    private static boolean isNotFound(Context context,String key) {
        boolean result = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + key,false);
            }
        }
        return result;
    }

    /**
     * apply() writes asynchronously. Nothing in this class clears the flag, so a flagged name
     * stays excluded from mergeAndDelete.
     */
    private static void markNotFound(Context context,String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_"+ key,true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentKey; startSave does nothing when that key is empty or a
     * save with the same name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentKey, currentCache);
        }
    }

    /**
     * The comparison is strict: a change stamped in the same millisecond as the save start counts
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * This wrapper and the three below pass straight to the current map and do nothing while no
     * map is set, for example after onDestroy.
     */
    public void setEntryFlag(String fromUri, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(fromUri,cached);
        }
    }

    public void updateProgress(String fromUri, int percentComplete) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri,percentComplete);
        }
    }

    public void updateProgressStatus(String fromUri, int percentComplete, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri,percentComplete,status);
        }
    }

    public void updateStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri,status);
        }
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getCacheDirectory();
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was queued. It returns false for an empty URI, when there is no map, or when
     * NetworkPrefs.canDownload refuses.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean started = false;
        // Checking the pending set first keeps a repeated request from queuing a second download
        // and raising activeDownloads twice for one URI.
        if (isPendingDownload(fromUri)) {
            started = true;
        } else {
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                boolean shouldDownload = false;
                // overwrite forces a fresh download; otherwise an entry marked cached is trusted
                // only after its file is confirmed on disk.
                if (overwrite || !currentCache.isCached(fromUri)) {
                    shouldDownload = NetworkPrefs.canDownload();
                } else {
                    // confirm target file exists
                    String path = currentCache.getPath(fromUri);
                    if (new File(path).exists()) {
                        // The file is present, so the entry is marked READY and ALREADY_IN_CACHE
                        // is announced, with no download queued and no notification shown.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        started = true;
                    } else {
                        shouldDownload = NetworkPrefs.canDownload();
                    }
                }

                if (shouldDownload) {
                    // Only a queued download shows the notification and counts as active; the
                    // downloader's result takes the count down again.
                    showForegroundNotification(getNotificationBuilder()
                                    .setContentText("")
                                    .build()
                    );
                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // queue up the download file
                    String cacheFolder = currentCache.getCacheDirectory();
                    // create target folder
                    File folder = new File(cacheFolder);
                    // The mkdirs result is not checked; an existing folder simply leaves it false.
                    folder.mkdirs();

                    // create target file
                    String toUri = currentCache.generateFileName(fromUri);
                    currentCache.setFileName(fromUri, toUri);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", autoPlay);
                    // The current key goes with the request so each result can be matched back to
                    // this map; if the key changes before the download ends, the result takes the
                    // AudioCacheUpdater route instead.
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.OVERWRITE", false);
                    // don't allow html as mime type
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev127586.app1066667.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);

                    started = true;
                    addPendingDownload(fromUri);
                }
            }
        }
        return started;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true once the entry is cached and NetworkPrefs.canDownload allows it. The file
     * itself is removed asynchronously, so a failed delete is reported later through an ERROR
     * broadcast, not through this return value.
     */
    public boolean deleteCached(final String fromUri) {
        boolean isValid = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkPrefs.canDownload()) {
                if (currentCache.isCached(fromUri)) {
                    isValid = true;
                    String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // delete existing file
                            final AudioCacheMap cache = currentCache;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onComplete(boolean deleteSucceeded) {
                                    // This runs after the task finishes and updates the map that
                                    // held the entry, even if the key changed in the meantime.
                                    if (deleteSucceeded) {
                                        cache.setCached(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The entry is changed only in the task callback, so it stays marked
                            // cached until the file is gone.
                            deleteTask.execute(path);
                        } else {
                            // file doesn't exist, just remove from map
                            currentCache.setCached(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The downloader's CANCELLED result
     * then reaches FileDownloaderReceiver, which marks the entry and lowers the count.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev127586.app1066667.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * An empty key is ignored, and a null key throws. When no key is set yet, the unnamed map from
     * onCreate is merged into the chosen key's map; when another key was current, its map is
     * registered and saved first and no merge happens.
     */
    public void selectKey(String key) {
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentKey)) {
                    // already set to new key
                    return;
                }
                if (currentKey == null || currentKey.length() <= 0) {
                    selectCache(key, true);
                    return;
                }
                // Registers the outgoing map under its own key before saving, so switching back
                // later finds it in the registry without a reload.
                saveCurrent();
            }
            selectCache(key, false);
        }
    }

    /**
     * A registry hit is reused, optionally after merging the current map into it; a miss creates
     * an empty map, registers it and loads the file. Listeners are attached again because
     * onDestroy detaches them from registered maps.
     */
    private void selectCache(String key, boolean keepExisting) {
        boolean loadNeeded = false;
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(key, currentCache);
            loadNeeded = true;
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            if (keepExisting && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }

        // Set before startLoad, so the loader's LOADED result passes the currentKey test in the
        // loader receiver.
        currentKey = key;
        if (loadNeeded) {
            startLoad(key);
        }
    }

    private void saveCurrent() {
        registerCache(currentKey, currentCache);
        saveKey(currentKey);
    }

    /**
     * Built once and reused for the start notification and every progress update, so callers set
     * the text and progress they need on each use. The channel id must match the channel created
     * in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(AudioCacheService.this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    // only once
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind; every one of them refers to this same service
        // instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any receiver is registered or any broadcast is sent, since all of them
        // go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs an existing channel; this channel is low
        // importance, with no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String descriptionText = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", descriptionText, importance);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // prepare an empty cache to start with
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheListener;

        // Each receiver is registered only while its field is null; onDestroy nulls the fields, so
        // one instance never registers the same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1066667.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1066667.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev127586.app1066667.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1066667.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1066667.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev127586.app1066667.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app1066667.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that no result arrives during teardown; then pending
        // changes are saved and listeners detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Maps stay in the static registry after this instance is gone, so any map still pointing
        // at this instance's listener is detached to stop callbacks into a destroyed service.
        if (cacheRegistry != null) {
            for (AudioCacheMap cache : cacheRegistry.values()) {
                if (cache.statusListener == cacheListener) {
                    cache.statusListener = null;
                    cache.deleteListener = null;
                }
            }
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service; the other actions map to
        // save, load, download and delete.
        if (action.equals("com.mivorio.dev127586.app1066667.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev127586.app1066667.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
            // A missing file name falls back to currentKey; if both are empty, startSave ignores
            // the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.ONLY_IF_CHANGED",false);
            // The current map is written under the given name even when it differs from
            // currentKey, and ONLY_IF_CHANGED skips the save when nothing is unsaved.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveKey(fileName);
            }
        } else if (action.equals("com.mivorio.dev127586.app1066667.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
            }
            startLoad(fileName);
        } else if (action.equals("com.mivorio.dev127586.app1066667.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.OVERWRITE",false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY",false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev127586.app1066667.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * An ArraySet suits the few URIs pending at a time; adding a URI twice leaves a single entry.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    final boolean isPendingDownload(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * The map is registered under the file name before the save starts, so it can be found by that
     * name through getCache. A save with a different name replaces savingFileName, and the
     * receiver then ignores the earlier save's result.
     */
    private void startSave(String fileName, AudioCacheMap sourceCache) {
        if (fileName != null && fileName.length() > 0 && sourceCache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(fileName, sourceCache);
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starting a second load while one with the same name is in flight is skipped; a load with a
     * different name replaces loadingFileName, and only that load's failures are then reported.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingKey)) {
                    pendingKey = "";
                }
            }
        }
    }

    /**
     * Skips empty names, names flagged not found, and the current key; a null name throws.
     * loadingFileName is not set, so a merge load can run alongside a regular load, and its result
     * takes the merge branch of the loader receiver.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this,fileName) && !fileName.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev127586.app1066667.extra.MERGE_AND_DELETE", true);
            startService(intent);
            // result will be handled by Broadcast Receiver.
        }
    }

    /**
     * Each outgoing broadcast carries CATEGORY_DEFAULT, so receivers whose filters list that
     * category, as the ones in this class do, will match it.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage below.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves currentCache, whatever key is given; with a different key the current map is
     * written under that name.
     */
    private void saveKey(String key) {
        startSave(key,currentCache);
    }

    public boolean hasEntry(String url) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasEntry(url);
        }
        return result;
    }

    public boolean isCachedFile(String url) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(url);
        }
        return result;
    }

    /**
     * Joins the map directory with the given name without checking that the file exists; returns
     * an empty string when there is no map.
     */
    public String getCachedPath(String fileName) {
        String result = "";
        if (currentCache != null) {
            result = new File(currentCache.getCacheDirectory(), fileName).getPath();
        }
        return result;
    }

    public String getCacheFileName(String url) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFileName(url);
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public CacheItem getCacheItem(String url) {
        if (currentCache != null) {
            return currentCache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reports a map's delete result as DELETED or as an ERROR whose localized message includes the
     * path.
     */
    private void onFileDeleted(String key, String path, boolean result) {
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
        }
    }

    /**
     * Attached to every map this service creates or selects, and detached from those maps in
     * onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean result) {
            onFileDeleted(key,path,result);
        }
    };

    /**
     * Field initializers run at construction, before onCreate, so this listener exists when
     * onCreate attaches it. onDestroy compares maps' listeners with it by identity to find maps
     * bound to this instance.
     */
    private StatusListener cacheListener = new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                // record the change time so the cache gets saved later
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(fromUri, status);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(fromUri,status);
                }
            }
    };

    /**
     * STATUS holds the enum constant's name, for example "DOWNLOADED", so a receiver can turn it
     * back into the enum with valueOf.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev127586.app1066667.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.STATUS",status.name());
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
