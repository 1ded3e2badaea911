/*
 * Holds three tag strings and reads them from a prepared MediaMetadataRetriever, mapping absent
 * tags to empty strings. Its release helper swallows errors, so callers can use it in a finally
 * block.
 */
package com.mivorio.dev127586.app1066667;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Tags of an audio file; a missing tag is "". */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // The order of the three calls matches the constructor's artist, album, year parameters.
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        // Any exception is swallowed, so a finally block calling this never replaces the task's
        // own result.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent key; callers then always get a non-null
        // string.
        return value != null ? value : "";
    }
}
