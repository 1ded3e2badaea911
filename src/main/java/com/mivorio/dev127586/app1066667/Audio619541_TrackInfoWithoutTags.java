/*
 * Shows the track info dialog for an item whose tags are not read. It removes dialog 3, clears the
 * pending task and item, fills the fields from the item alone and then shows dialog 2.
 */
package com.mivorio.dev127586.app1066667;

final class Audio619541_TrackInfoWithoutTags implements Runnable {
	final Audio619541 screen;
	final AudioItem item;

	Audio619541_TrackInfoWithoutTags(Audio619541 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void run() {
		screen.removeDialog(3);
		screen.trackInfoTask = null;
		screen.trackInfoItem = null;
		// Same fields as the info-loaded path, but with no track info, so artist, album and year
		// are cleared.
		screen.trackInfoTitle = item.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.trackInfoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.showDialog(2);
	}
	
}
