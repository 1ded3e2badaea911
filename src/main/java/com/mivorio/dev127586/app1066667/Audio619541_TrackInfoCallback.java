/*
 * Gets the loaded tags of one track, fills the screen's track info fields from them and from the
 * item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev127586.app1066667;

final class Audio619541_TrackInfoCallback implements TrackInfoListener {
	final Audio619541 screen;
	final AudioItem item;

	Audio619541_TrackInfoCallback(Audio619541 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		screen.removeDialog(3);
		// Clearing trackInfoTask here and trackInfoItem below marks the request as finished.
		screen.trackInfoTask = null;
		screen.trackInfoTitle = item.title;
		// A null info means the tags could not be read. The tag fields are then blanked so that
		// nothing from an earlier track is shown.
		if (info != null) {
			screen.trackInfoArtist = info.artist;
			screen.trackInfoAlbum = info.album;
			screen.trackInfoYear = info.year;
		} else {
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.trackInfoScrollY = 0;
		// Set before showDialog(2), after the track fields are filled in.
		screen.showingTrackInfo = true;
		screen.trackInfoItem = null;
		screen.showDialog(2);
	}
}
