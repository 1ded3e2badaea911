/*
 * Passes a Shoutcast lookup's result for one item to its Radio266770 screen, and records the
 * stream URL there on certain error codes.
 */
package com.mivorio.dev127586.app1066667;

/**
 * Receives the details of the playing track, if available.
 */
final class Radio266770_ShoutcastCallback implements ShoutcastInfoTask.ResolveCallback {
	final Radio266770 radio;
	final AudioItem item;

	Radio266770_ShoutcastCallback(Radio266770 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ListenerStats stats) {
		// Also reached with empty stats right after an error, so details still show.
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onResolveError(String streamUrl, int error) {
		// Only errors -3 and -1 keep the stream url in lastFailedUrl. Any other error code is ignored.
		if (error == -3 ||
				error == -1) {
			radio.lastFailedUrl = streamUrl;
		}
	}
}
