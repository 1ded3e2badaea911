/*
 * Exercises the audio cache service, its saver service and the AudioCacheMap it keeps per key,
 * using FileDownloaderTest's helpers for the loopback server, broadcast recording and running the
 * IntentService the app started last. setUp resets the local broadcast manager, points
 * java.io.tmpdir at the app's cache directory and runs AsyncTasks inline. Downloads and deletes
 * therefore run on the calling thread unless a test swaps the executor. Tests reach the service
 * either by starting it with an action intent or through the LocalBinder from onBind. Map loads
 * and saves take effect only once the queued IntentService is run.
 */
package com.mivorio.dev127586.app1066667;

import static com.mivorio.dev127586.app1066667.FileDownloaderTest.P;
import static com.mivorio.dev127586.app1066667.FileDownloaderTest.actions;
import static com.mivorio.dev127586.app1066667.FileDownloaderTest.record;
import static com.mivorio.dev127586.app1066667.FileDownloaderTest.runStartedService;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The Robolectric application used as context for services, broadcasts, files and the
     * notification manager.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test registers receivers, so each one starts with a new broadcast manager holding
        // none.
        FileDownloaderTest.freshBroadcastManager();
        // As Android does at start, java.io.tmpdir names the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Runs the background part of every AsyncTask at once on the calling thread; tests that
        // must hold a task back replace this executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds an explicit intent to the cache service with an action suffix such as DOWNLOAD,
     * DELETE or SAVE_CACHE.
     */
    Intent action(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a LocalBinder whose serviceRef points back at the service instance the
        // controller created.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(action("START"))).serviceRef.get();
    }

    @Test
    public void downloadNotifiesProgressCachesTheFileBroadcastsAndAutoplays() throws Exception {
        HttpServer server = FileDownloaderTest.startLoopbackServer();
        byte[] body = "tone".getBytes();
        String url = FileDownloaderTest.serve(server, "/track.mp3", 200, "audio/mpeg", body);
        // An immutable PendingIntent to the service's START action, passed as the autoplay intent;
        // the later check on the next started service expects it to have been sent.
        PendingIntent play = PendingIntent.getService(app, 1, action("START"), PendingIntent.FLAG_IMMUTABLE);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                        .putExtra(P + "extra.AUTOPLAY_INTENT", play)).create().startCommand(0, 1);
        AudioCacheService service = controller.get();
        // Looks at the notification as each progress broadcast has been handled.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver grabs the download notification as each FileDownloader progress broadcast
        // is handled, because once the download ends the service has left the foreground.
        List<Notification> shown = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        List<Intent> received = record("AudioCache.broadcast.DOWNLOADED");

        // Runs the FileDownloader that the DOWNLOAD action started, after which the file,
        // broadcasts and notification can be checked.
        runStartedService();
        server.stop(0);
        assertEquals("Downloading", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The body is the four bytes of "tone", so the first progress step already reads 4 of a
        // 4-byte total.
        assertEquals(4, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(4, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The cached path is the item's file name in an audio folder under the cache directory.
        File file = new File(service.getCachedPath(service.getCacheItem(url).fileName));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCachedFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals(file.getPath(), received.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(P + "AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A file already in the cache is not downloaded again, and leaves no notification behind.
        assertTrue(service.downloadFile(url));
        // downloadFile returns true for a URL already cached and does not bring the foreground
        // notification back.
        assertTrue(shadowOf(service).isForegroundStopped());
        controller.destroy();
    }

    @Test
    public void deleteRemovesTheCachedFileOrBroadcastsTheError() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bind(controller);
        List<Intent> received = record("AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR");
        String[] urls = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};
        // Marks each URL cached, with the file name after its last slash, giving a.mp3 and b.mp3.
        for (String url : urls) {
            service.setEntryFlag(url, true);
            service.getCacheItem(url).fileName = url.substring(url.lastIndexOf('/') + 1);
        }
        // a.mp3 is an empty plain file that can be deleted.
        File file = new File(service.getCachedPath("a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A directory that still holds a file cannot be deleted.
        File undeletable = new File(service.getCachedPath("b.mp3"), "inside");
        undeletable.getParentFile().mkdirs();
        assertTrue(undeletable.createNewFile());

        for (String url : urls) {
            // Both deletes start before the main looper runs, so the broadcasts arrive in order:
            // DELETED for a.mp3, then ERROR naming b.mp3's path.
            controller.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCachedFile(urls[0]));
        assertEquals(asList("DELETED", "ERROR"), actions(received));
        assertEquals(urls[0], received.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains(undeletable.getParent()));

        // A delete that completes after the service is gone still updates the map it came from.
        service.selectKey("deletes.dat");
        // Keeps the map object of the newly selected key, so the check after destroy looks at the
        // map the delete was started for.
        AudioCacheMap map = AudioCacheService.getCache("deletes.dat");
        service.setEntryFlag(urls[0], true);
        service.getCacheItem(urls[0]).fileName = "a.mp3";
        assertTrue(file.createNewFile());
        List<Runnable> deletes = new ArrayList<>();
        // Deletes are now collected and run by hand only after the service is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        controller.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", urls[0])).startCommand(0, 1);
        controller.destroy();
        deletes.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists() || map.isCached(urls[0]));
    }

    @Test
    public void selectedKeyIsSavedLoadedBackByANewInstanceAndMergesAnOldFile() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        String oldUrl = "http://127.0.0.1/old.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // selectKey starts a load of saved.dat, which doesn't exist yet, so that queued start is
        // cleared instead of run.
        bind(first).selectKey("saved.dat");
        shadowOf(app).clearStartedServices(); // the load of a file not written yet
        bind(first).setEntryFlag(url, true);
        // ONLY_IF_CHANGED saves only if the map changed since the last save, and setting url's
        // flag counts as a change.
        first.withIntent(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 1);
        // A change made while the saver runs, before its result arrives, is not counted as saved.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Builds the saver from the intent the service just started and runs its worker looper,
        // which writes the file.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // Waits so that the next change comes at a later clock time than the save that is running.
        Thread.sleep(2);
        bind(first).setEntryFlag("http://127.0.0.1/b.mp3", true);
        // Idling the main looper delivers the saver's result to the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getFileStreamPath("saved.dat").exists());
        // b's change came after the save began, so the map still counts as changed and a second
        // saver is started.
        first.withIntent(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNotNull(shadowOf(app).peekNextStartedService());
        runStartedService();
        first.destroy();

        // Clearing the registered map for the key makes the next service read it from the file
        // instead of reusing the one in memory.
        AudioCacheService.registerCache("saved.dat", null); // a new process starts with no maps
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bind(second);
        service.selectKey("saved.dat");
        // The load runs as a started IntentService, so the URL is unknown until runStartedService
        // has run it.
        assertFalse(service.isCachedFile(url));
        runStartedService();
        assertTrue(service.isCachedFile(url));

        // Writes a separate map file holding one entry; mergeAndDelete queues work that adds its
        // entries to the selected map and removes the file.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setCached(oldUrl, true);
        old.save(app, "old.dat");
        service.mergeAndDelete("old.dat");
        runStartedService();
        assertTrue(service.isCachedFile(url) && service.isCachedFile(oldUrl));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        second.destroy();
    }

    @Test
    public void mapCreatesEntriesOnDemandReportsEachChangeMergesAndDropsTheOldest() throws Exception {
        List<String> changes = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        // A map holding at most two entries; the listener hears of each file deleted when an entry
        // is dropped, with the key and the result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        // An unknown key gives an empty path and creates no entry.
        assertEquals("", map.getPath("a"));
        assertFalse(map.hasEntry("a"));
        // Each setter creates the entry if needed and reports its status after the change, so the
        // three calls that leave it QUEUED each report QUEUED, and the last reports DOWNLOADING.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setFileName("a", map.generateFileName("http://127.0.0.1/x.mp3"));
        map.setCached("a", true);
        map.setProgressAndStatus("a", 50, CacheItem.CacheState.DOWNLOADING);
        assertEquals(asList("a QUEUED", "a QUEUED", "a QUEUED", "a DOWNLOADING"), changes);
        assertTrue(map.isCached("a"));
        // A cached entry's path is its generated file name in the audio folder under the cache
        // directory.
        assertEquals(new File(app.getCacheDir(), "audio/" + map.getFileName("a")).getPath(), map.getPath("a"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("a", CacheItem.CacheState.READY);
        other.setStatus("b", CacheItem.CacheState.ERROR);
        // merge copies the other map's statuses over, replacing a's DOWNLOADING with READY and
        // adding b as ERROR.
        map.merge(other);
        assertEquals(CacheItem.CacheState.READY, map.getStatus("a"));
        assertEquals(CacheItem.CacheState.ERROR, map.getStatus("b"));

        map.setCached("b", true);
        map.setFileName("b", "b.mp3");
        File file = new File(map.getPath("b"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // getItem creates entries too, so adding c and d to a two-entry map drops the oldest, a
        // and b. b's file is deleted, and only that drop reaches the listener.
        map.getItem("c");
        map.getItem("d");
        assertFalse(map.hasEntry("a") || map.hasEntry("b") || file.exists());
        assertEquals(asList("b true"), deleted);
    }
}
