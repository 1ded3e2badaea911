/*
 * A Runnable the screen can post to open dialog 2 for one item with only its title and
 * description. It clears both the request fields and the tag fields.
 */
package com.mivorio.dev127586.app1066667;

final class Radio266768_TrackInfoWithoutTags implements Runnable {
    final Radio266768 radio;
    final AudioItem item;

    Radio266768_TrackInfoWithoutTags(Radio266768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback without track info. All fields are set before dialog 2 is shown so
        // it reads the new values.
        this.radio.removeDialog(3);
        // Clearing the task and the pending item marks that no lookup is outstanding any more.
        this.radio.trackInfoTask = null;
        this.radio.pendingInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Starts the new item's dialog at its top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
