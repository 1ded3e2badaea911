/*
 * Handles each request one at a time on the IntentService worker thread. The outcome is chosen as
 * one of three words, and that word ends the broadcast action, so receivers tell success, a
 * missing file and other failures apart by action alone.
 */
package com.mivorio.dev127586.app1066667;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the private file FILENAME and registers it with AudioCacheService
 * under that name. The result broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from read and parse errors, and in both failure
            // cases no map is registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a parse failure sends the action ending in
        // ".AudioCacheLoader.broadcast.ERROR". The receiver's filter must also match
        // CATEGORY_DEFAULT.
        Intent broadcast = new Intent("com.mivorio.dev127586.app1066667.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
