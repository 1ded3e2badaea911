package com.mivorio.dev127586.app1066667;

/**
 * The download cache's network settings, held in memory: downloads are allowed unless turned off.
 */
public class NetworkPrefs {
    static boolean downloadEnabled = true;

    public static boolean canDownload() {
        return downloadEnabled;
    }
}
