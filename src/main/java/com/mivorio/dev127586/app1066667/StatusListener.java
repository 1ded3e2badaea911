/*
 * Told a URL and its new CacheItem.CacheState.
 */
package com.mivorio.dev127586.app1066667;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
