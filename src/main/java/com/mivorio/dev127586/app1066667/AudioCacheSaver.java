/*
 * Runs each save request in turn on one worker thread and, while running, stays in the foreground
 * with a download-icon notification. Subclasses change what gets saved by overriding save, and
 * they change the result action through the name passed to the constructor.
 */
package com.mivorio.dev127586.app1066667;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to the private file of that
 * name. The result broadcast, named after the service, carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Names the worker thread and forms the result action; for example, this class sends
     * ".AudioCacheSaver.broadcast.SAVED" or ".AudioCacheSaver.broadcast.ERROR".
     */
    private final String name;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so the service must enter the foreground.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "SAVED";
        try {
            save(intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Only IOException and JSONException lead to ERROR; the request's extras are copied so
        // that receivers can match the result to their request.
        Intent broadcast = new Intent("com.mivorio.dev127586.app1066667." + name + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Uses the map that AudioCacheService holds under that name, so the map must already be
     * registered, for example by AudioCacheLoader.
     */
    void save(Intent intent) throws IOException, JSONException {
        String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
        AudioCacheService.getCache(fileName).save(this, fileName);
    }
}
