/*
 * Reads artist, album and year from the given URL off the UI thread, then hands the result, or
 * null on failure, to the listener.
 */
package com.mivorio.dev127586.app1066667;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
public class StreamInfoLoader extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the URI overload, which takes network sources as well
            // as paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on success and failure alike.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoLoaded(info);
    }
}
