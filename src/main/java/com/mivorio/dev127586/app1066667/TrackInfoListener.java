package com.mivorio.dev127586.app1066667;

/** Receives the tags read by AssetInfoLoader or StreamInfoLoader, on the UI thread. */
public interface TrackInfoListener {
    /** info is null when the tags could not be read. */
    void onInfoLoaded(TrackInfo info);
}
