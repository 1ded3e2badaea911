/*
 * Relays a Shoutcast lookup's outcome for one AudioItem to its Radio266768 screen. Figures go to
 * showTrackInfo, and certain failure codes record the stream URL on the screen.
 */
package com.mivorio.dev127586.app1066667;

final class Radio266768_ShoutcastCallback implements ShoutcastInfoTask.ResolveCallback {
    final Radio266768 radio;
    final AudioItem item;

    Radio266768_ShoutcastCallback(Radio266768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ListenerStats metadata) {
        // ShoutcastInfoTask also calls this with empty stats right after onResolveError, so
        // details still show on failure.
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onResolveError(String streamUrl, int responseCode) {
        // Only response codes -3 and -1 keep the stream URL in lastFailedUrl; all other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.radio.lastFailedUrl = streamUrl;
        }
    }
}
