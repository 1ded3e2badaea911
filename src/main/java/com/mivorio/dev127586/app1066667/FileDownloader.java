/*
 * Downloads one URL to a file per request and reports each stage as a local broadcast. Download
 * requests are queued by IntentService and handled one at a time on its worker thread by
 * onHandleIntent, which resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * Downloader with a ProgressListener that broadcasts progress. Cancel requests are handled at once
 * in onStartCommand on the main thread, because the worker is busy with the transfer. Both threads
 * share the volatile fields cancelled, fromUri, timestamp and listener. Cancelling raises the
 * cancelled flags, which the listener returns from each progress callback and onHandleIntent
 * checks once the transfer returns.
 */
package com.mivorio.dev127586.app1066667;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Cancel action: with no FROM_URI it cancels whatever is running, and with a FROM_URI it
     * cancels only if that URI matches the running download and the timestamp check in
     * onStartCommand passes.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev127586.app1066667.FileDownloader.action.CANCEL";

    /**
     * Every broadcast below carries the request's extras plus EXTRA_FROM_URI and is sent through
     * broadcastManager.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev127586.app1066667.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev127586.app1066667.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev127586.app1066667.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev127586.app1066667.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev127586.app1066667.FileDownloader.broadcast.ERROR";

    /**
     * Value: String with URL to download<br/>
     * Required.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev127586.app1066667.extra.FROM_URI";
    /**
     * Value: String with path to store downloaded file<br/>
     * Required.
     */
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev127586.app1066667.extra.TO_PATH";
    /**
     * Value: String with Accept header
     */
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev127586.app1066667.extra.ACCEPT_HEADER";
    /**
     * Value: ArrayList<String> with mime types to disallow
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev127586.app1066667.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Value: Boolean<br/>
     * If true, overwrite existing files. Default: true.
     */
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev127586.app1066667.extra.OVERWRITE";
    /**
     * Value: long<br/>
     * Request timestamp.
     * Used to decide if an {@link #ACTION_CANCEL} Intent should be processed.
     * <code>ACTION_CANCEL</code> Intents with non-null FROM_URI are only processed if
     * TIMESTAMP value is not set or not older than the timestamp in a running instance of
     * <code>FileDownloader</code>
     */
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev127586.app1066667.extra.TIMESTAMP";
    /**
     * Value: long<br/>
     * Populated for {@link #BROADCAST_PROGRESS} and includes the total number of bytes
     * of the download.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev127586.app1066667.extra.TOTAL_BYTES";
    /**
     * Value: long<br/>
     * Populated for BROADCAST_PROGRESS.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev127586.app1066667.extra.PROGRESS_BYTES";

    /**
     * Set on BROADCAST_ERROR to the IOException message or the invalid-parameters string, and may
     * be null when the exception has no message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev127586.app1066667.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being handled, which onStartCommand compares against
     * incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set in onCreate, and every broadcast goes through it, so only receivers in this process see
     * them.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced for each one, kept here so a cancel can raise its
     * flag.
     */
    volatile ProgressListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running sees these flags at its next progress callback.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has been handled in onStartCommand; super only queued it.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both URI and path are required, and a missing one ends the request with an error
        // broadcast and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
        // Checked before success is reported, so a download interrupted by a cancel ends with
        // BROADCAST_CANCELLED rather than BROADCAST_DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file means downloadFile already broadcast an error.
        if (file != null)
            broadcastDownloaded(fromUri, file, intent);
    }

    /**
     * Returns the target file after a download or when an existing file is kept, or null after an
     * IOException that has already been broadcast. An IllegalArgumentException for an unguessable
     * name is not caught here.
     */
    private File downloadFile(
            String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes,
            boolean overwrite, Intent requestIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            File target = new File(toPath);
            // A directory gets a name derived from the URL, e.g. toPath "/sdcard/Download" and a
            // URL ending in "report.pdf" give "/sdcard/Download/report.pdf".
            if (target.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                target = new File(target, fileName);
            }
            // An existing file is returned without a download or DOWNLOADING broadcast, and
            // onHandleIntent then reports it as downloaded.
            if (!overwrite && target.exists())
                return target;
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps the Wi-Fi radio active during the transfer.
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toFullPath = target.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());
                // Put after the copied extras so they replace the caller's values with the
                // resolved absolute target path.
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toFullPath);
                broadcastManager.sendBroadcast(intent);
                // Given a copy of the request intent, so progress broadcasts carry the caller's
                // extras.
                listener = new ProgressListener(fromUri, new Intent(requestIntent));
                Downloader.download(fromUri, target, accept, unacceptableMimeTypes, listener);
                return target;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                // Released on success and on error alike, but only if actually held.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return file;
    }

    private void broadcastDownloaded(String fromUri, File file, Intent requestIntent) {
        String toPath = file.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String msg, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @see android.app.IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still inside a transfer.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String requestedFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side skips the check. Otherwise, with a running timestamp
                    // of 1000, a cancel stamped 900 is ignored, while one stamped 1000 or 1200
                    // applies.
                    boolean validTimestamp = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;
                    //ignore timestamp if cancelling all downloads
                    if (requestedFromUri == null
                            || requestedFromUri.length() > 0 && requestedFromUri.equals(fromUri) && validTimestamp) {
                        cancelled = true;
                        if (listener != null)
                            listener.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        // stopSelf() without a start id asks the service to stop even if other
                        // requests are still queued, and onDestroy then raises the flags again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is still queued, and onHandleIntent skips the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges Downloader callbacks to progress broadcasts, and its cancelled flag is the stop
     * signal passed back to the transfer.
     */
    final class ProgressListener implements Downloader.DownloadListener {
        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        @Override
        public final int getChunkSize() {
            // Five percent of the total or 2 MiB, whichever is larger. For example, a total of
            // 104857600 gives 5242880 and 10485760 gives 2097152, and an unset total of 0 gives
            // 2097152.
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no more progress is broadcast, and returning true tells the caller
            // the download was cancelled.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stored for getChunkSize and reported in each progress broadcast.
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("FileDownloader");
    }
}
