/*
 * Fills the Radio266768 screen's track-info fields for one item from the loaded tags, then swaps
 * dialog 3 for dialog 2. It clears trackInfoTask and pendingInfoItem, so the screen no longer
 * holds a finished request.
 */
package com.mivorio.dev127586.app1066667;

final class Radio266768_TrackInfoCallback implements TrackInfoListener {
    final Radio266768 radio;
    final AudioItem item;

    Radio266768_TrackInfoCallback(Radio266768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change. When trackInfo is null, artist, album and
        // year become empty strings, so dialog 2 shows only the title and description.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for items handled here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Each new track's dialog opens scrolled to the top, not where the previous one was left.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingInfoItem = null;
        // showDialog comes last so the dialog is built from every field set above.
        this.radio.showDialog(2);
    }
}
