package com.mivorio.dev127586.app1066667;

/**
 * Marks the download cache service that the screens connect to.
 */
public interface CacheConnectionHelper {
}
