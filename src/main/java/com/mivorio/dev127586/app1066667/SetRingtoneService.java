/*
 * Takes a track, its playlist folder and a sound type by intent, and works out where the audio
 * bytes live. It copies them into the public folder for that type and registers the copy with the
 * matching IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag. onCreate starts the worker that
 * onStartCommand posts to, and onDestroy stops it. Success is judged by reading the default back;
 * each failure is logged and reported as false.
 */
package com.mivorio.dev127586.app1066667;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its file to the shared
 * folder of that sound type, through MediaStore from Android 10 on and directly before that, and
 * points the setting at the new MediaStore entry. The work runs on one worker thread, a start at a
 * time; each start answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends Service {
    /**
     * Used both as the log tag and as the worker thread's name.
     */
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev127586.app1066667.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Created in onCreate before any start arrives; all copying runs here, off the main thread.
     */
    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // intent and startId are captured per call, so each posted job works on its own request.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A missing type defaults to ringtone. The same value goes back in the answer so
                // receivers know which sound the result is for.
                int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                boolean set = setRingtone(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                        intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                // CATEGORY_DEFAULT is added so receivers whose filters list that category match.
                Intent answer = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(answer);
                // Starts run in order, so only the last one's id stops the service.
                stopSelf(startId);
            }
        });
        // The system does not restart a killed service to redeliver a null intent, so the posted
        // job never sees one.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Jobs already posted still run before the looper ends.
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    private boolean setRingtone(AudioItem item, String folder, int type) {
        // Live streams have no file to copy, and a missing item is reported as an error instead of
        // thrown.
        if (item == null || item.type.isLiveStream()) {
            return false;
        }
        try {
            // Any type other than notification or alarm falls through to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            String source = source(item, folder);
            String name = new File(source).getName();
            // Example: "Track.MP3" gives "mp3". With no dot, lastIndexOf gives -1 and the whole
            // name is used, so "track" gives "track".
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            // An unknown extension gives null, which becomes audio/mpeg below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            // An empty or null title falls back to the file name, e.g. "Track.MP3".
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true; any other type sets all three
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // The source opens first, so a missing one leaves an earlier copy untouched and inserts nothing.
            try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 on, the media store refuses DATA and places the file itself.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // insert may return null. Then nothing is copied and the check after the try
                    // block fails the request.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                            copy(in, out);
                        }
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // mkdirs is tried only when the folder is missing; if it fails, the
                    // IOException ends the request through the catch below.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Cannot create " + dir);
                    }
                    // A file of the same name already in that folder is overwritten.
                    String path = new File(dir, name).getAbsolutePath();
                    try (OutputStream out = new FileOutputStream(path)) {
                        copy(in, out);
                    }
                    // Before Android 10 the entry points at the copied file through DATA, which is
                    // why the copy comes first here.
                    values.put(MediaStore.MediaColumns.DATA, path);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                }
            }
            // Catches a null insert from either branch; both streams are closed by this point.
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The setting is skipped without an error when the system cannot read the new entry.
            return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set " + item.uri + " as sound type " + type, e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1. It closes neither stream; the caller's
        // try-with-resources does.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /** The path of an asset under the playlist's folder; any other item must be a local file. */
    private static String source(AudioItem item, String folder) throws FileNotFoundException {
        // Example: folder "pl" and uri "a.mp3" give "pl/a.mp3"; an empty or null folder leaves
        // "a.mp3".
        if (item.isAsset()) {
            return TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
        }
        Uri uri = Uri.parse(item.uri);
        // A bare path with no scheme, such as "/sdcard/a.mp3", is used as given.
        if (uri.getScheme() == null) {
            return item.uri;
        }
        if ("file".equals(uri.getScheme()) && !TextUtils.isEmpty(uri.getPath())) {
            return uri.getPath();
        }
        // FileNotFoundException is an IOException, so setRingtone logs it and reports an error.
        throw new FileNotFoundException("Not a local file: " + item.uri);
    }
}
