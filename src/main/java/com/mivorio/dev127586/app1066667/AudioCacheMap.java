/*
 * Every public member except generateFileName and getCacheDirectory locks the map. Getters read
 * through find, which never adds an entry. Setters go through getItem, which may add one and so
 * evict the oldest entry, and each setter then reports the entry's state to statusListener. load
 * and save turn the entries into a JSON object keyed by URL and back.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by URL, oldest first. An entry is created when first set or fetched. Past
 * maxEntries the oldest entry is dropped, and its downloaded file is deleted and reported to the
 * DeleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With maxEntries 0, any entry put into EMPTY is removed at once, so getItem on it returns a
     * fresh item that is not kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called after every setter with the entry's state, even when only the progress or the file
     * name changed.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int maxEntries;
    /**
     * Keeps insertion order, so the eldest entry is the first one added; putting an existing URL
     * again does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // put and putAll call this after each insertion. For example, with maxEntries 3,
            // adding a fourth URL makes size 4, and the first URL is dropped.
            if (size() <= maxEntries) {
                return false;
            }
            // The path is looked up before the removal takes place, while find can still see the
            // entry; entries that are not downloaded are dropped without touching the disk.
            if (eldest.getValue().downloaded) {
                String path = getPath(eldest.getKey());
                boolean result = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, result);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxEntries, DeleteListener l) {
        this.maxEntries = maxEntries;
        this.deleteListener = l;
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    /**
     * An unknown URL gets a new stored entry, which can evict the oldest one; callers that only
     * look should use hasEntry or the getters.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Not synchronized itself; every caller already holds the lock. An unknown URL yields
     * CacheItem.empty(), which is not stored.
     */
    private CacheItem find(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    private void changed(String url, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(url, item.state);
        }
    }

    public synchronized boolean isCached(String url) {
        return find(url).downloaded;
    }

    /**
     * Like every setter, this creates the entry if needed and calls changed while the lock is
     * held, so the listener runs under the map's lock.
     */
    public synchronized void setCached(String url, boolean downloaded) {
        CacheItem item = getItem(url);
        item.downloaded = downloaded;
        changed(url, item);
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return find(url).state;
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = getItem(url);
        item.state = state;
        changed(url, item);
    }

    public synchronized void setProgress(String url, int progress) {
        CacheItem item = getItem(url);
        item.progress = progress;
        changed(url, item);
    }

    /**
     * Both fields change before the single notification, so the listener never sees the new
     * progress together with the old state.
     */
    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheState state) {
        CacheItem item = getItem(url);
        item.progress = progress;
        item.state = state;
        changed(url, item);
    }

    public synchronized String getFileName(String url) {
        return find(url).fileName;
    }

    public synchronized void setFileName(String url, String fileName) {
        CacheItem item = getItem(url);
        item.fileName = fileName;
        changed(url, item);
    }

    /**
     * @return "" when the entry has no file
     */
    public synchronized String getPath(String url) {
        String fileName = find(url).fileName;
        return fileName.isEmpty() ? "" : new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * The URL's hash keeps apart files of the same name from different places.
     */
    public String generateFileName(String url) {
        // Negative hash codes give eight hex digits; for example, a hashCode of 255 gives "ff_"
        // and -1 gives "ffffffff_", followed by the file name that URLUtil guesses from the URL.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * The "audio" folder in the app's cache directory, which Android names in java.io.tmpdir.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Adds the other map's entries; where both have a URL, the other map's entry is kept.
     */
    public synchronized void merge(AudioCacheMap other) {
        // putAll runs each insertion through removeEldestEntry, so a merge past maxEntries evicts
        // this map's oldest entries and deletes their downloaded files.
        items.putAll(other.items);
    }

    /**
     * Reads a map written by save from the app's private file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        // A missing file makes openFileInput throw FileNotFoundException, which the callers handle
        // apart from other errors. The buffer is sized from the file's length and filled in a
        // single read.
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // The loaded map takes the current maximum size and has no delete listener, so if a file
        // holds more entries than that, the earlier ones read are evicted while loading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = map.getItem(url);
            item.fileName = entry.getString("fileName");
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /**
     * Writes one JSON object per URL with the four fields that load reads back; the lock is held
     * throughout, so the entries cannot change during the write.
     */
    synchronized void save(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
