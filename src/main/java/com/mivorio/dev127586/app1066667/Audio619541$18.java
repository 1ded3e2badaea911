package com.mivorio.dev127586.app1066667;

final class Audio619541$18 implements Runnable {
	final Audio619541 this$0;
	final AudioItem item;

	Audio619541$18(Audio619541 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		// Same fields as the info-loaded path, but with no track info, so artist, album and year
		// are cleared.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
