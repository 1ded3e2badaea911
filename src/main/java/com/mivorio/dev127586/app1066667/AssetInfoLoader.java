/*
 * Reads the tags of an asset track on the background thread and hands the result to the listener
 * on the main thread; a read failure reaches the listener as null.
 */
package com.mivorio.dev127586.app1066667;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset (opened with openFd) and closes the descriptor. */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover only part of a larger file, so the start offset and
            // length limit the retriever to this asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure in setDataSource or in reading the tags ends here, so the
            // listener must handle a null info.
            return null;
        } finally {
            // Runs on every path, so the retriever and the descriptor are released even after a
            // failure.
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Closing is all that is left to do.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoLoaded(info);
    }
}
