/*
 * Keeps the flags in package-visible static fields that start true and are not persisted, so any
 * class of the package can change them and each new process starts with all three on.
 */
package com.mivorio.dev127586.app1066667;

/**
 * The download cache's network settings, held in memory: downloads are allowed unless turned off.
 */
public class NetworkPrefs {
    static boolean downloadEnabled = true;
    static boolean verifyDownloads = true;
    static boolean autoDownloadEnabled = true;

    public static boolean canDownload() {
        return downloadEnabled;
    }

    /** Cache entries are checked against the files on disk. */
    public static boolean shouldVerifyDownloads() {
        return verifyDownloads;
    }

    /** Queued downloads start by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
