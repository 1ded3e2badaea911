package com.mivorio.dev127586.app1066667;

final class Radio266768$15 implements MetadataFetchTask.ResolveCallback {
    final Radio266768 radio;
    final AudioItem item;

    Radio266768$15(Radio266768 radio, AudioItem _item) {
        this.radio = radio;
        this.item = _item;
    }

    @Override
    public final void onResolved(StreamMetadata metadata) {
        Radio266768.access$3100(this.radio, this.item, metadata);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML; all other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
