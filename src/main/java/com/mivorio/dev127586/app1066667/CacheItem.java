/*
 * Plain mutable fields that callers set directly; a new or empty() item has an empty file name, is
 * not downloaded, has state NONE and progress 0.
 */
package com.mivorio.dev127586.app1066667;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, whether it has
 * been downloaded, and its current state.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
