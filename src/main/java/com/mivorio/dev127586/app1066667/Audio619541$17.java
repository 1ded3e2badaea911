package com.mivorio.dev127586.app1066667;

final class Audio619541$17 implements TrackInfoListener {
	final Audio619541 this$0;
	final AudioItem item;

	Audio619541$17(Audio619541 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2), after the track fields are filled in.
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
