/*
 * Pairs a screen with the track it asked about, so that the answer of a Shoutcast lookup reaches
 * that screen. A resolved track's listener stats go to showTrackInfo, and only two error codes
 * leave a mark on the screen.
 */
package com.mivorio.dev127586.app1066667;

/**
 * Receives the details of the playing track, if available.
 */
final class Audio619541_ShoutcastCallback implements ShoutcastInfoTask.ResolveCallback {
	final Audio619541 screen;
	final AudioItem item;

	Audio619541_ShoutcastCallback(Audio619541 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ListenerStats stats) {
		screen.showTrackInfo(item, stats);
	}

	@Override
	public final void onResolveError(String streamUrl, int error) {
		// Only errors -3 and -1 keep the streamUrl in lastFailedUrl. Any other error code is ignored.
		if (error == -3 ||
				error == -1) {
			screen.lastFailedUrl = streamUrl;
		}
	}
}
