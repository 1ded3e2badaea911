/*
 * Copies loaded tags for one item into the Radio266770 screen's fields, using blanks when info is
 * null. It then clears the task and pending item and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev127586.app1066667;

final class Radio266770_TrackInfoCallback implements TrackInfoListener {
	final Radio266770 radio;
	final AudioItem item;

	Radio266770_TrackInfoCallback(Radio266770 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on this path whatever info holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Each new track's dialog starts scrolled to the top.
		radio.trackInfoScrollY = 0;
		// Set before showDialog(2), after the track fields are filled in.
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
