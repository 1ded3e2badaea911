/*
 * Reuses the saver's foreground worker and result broadcast, and replaces only save; its results
 * arrive as ".AudioCacheUpdater.broadcast.SAVED" or ".AudioCacheUpdater.broadcast.ERROR".
 */
package com.mivorio.dev127586.app1066667;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache map saved as AUDIO_CACHE_FILENAME,
 * which need not be the service's current one, and saves that map.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    void save(Intent intent) throws IOException, JSONException {
        String fileName = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.KEY");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // An unregistered map is read from its file, and a missing file starts an empty map sized
        // by the current maximum; any other read error ends in ERROR.
        if (cache == null) {
            try {
                cache = AudioCacheMap.load(this, fileName);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
        }
        // Only the file's name is stored, because getPath joins it to the cache directory. Each of
        // the three setters notifies statusListener if one is set.
        cache.setFileName(key, new File(intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.PATH")).getName());
        cache.setCached(key, true);
        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        cache.save(this, fileName);
    }
}
