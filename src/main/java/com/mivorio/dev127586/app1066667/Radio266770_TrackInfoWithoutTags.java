/*
 * Shows dialog 2 for one item with only its title and description, after closing dialog 3 and
 * clearing the task and pending item fields.
 */
package com.mivorio.dev127586.app1066667;

final class Radio266770_TrackInfoWithoutTags implements Runnable {
	final Radio266770 radio;
	final AudioItem item;

	Radio266770_TrackInfoWithoutTags(Radio266770 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		// Same fields as the info-loaded path, but with no track info, so artist, album and year
		// are cleared.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Comes last so the dialog is built from the fields just set.
		radio.showDialog(2);
	}
	
}
