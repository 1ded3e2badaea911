/*
 * Describes one playlist track and carries it between components as a Parcelable. isSameTrack and
 * matches compare only the type and the URI, and ignore the title and tag fields. The parcel holds
 * the seven strings in field order and then the type's constant name, and CREATOR reads them back
 * in that same order.
 */
package com.mivorio.dev127586.app1066667;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type words of the {@code <Screen>_track_types} arrays.
     */
    public enum Type {
        /** A live stream URL. */
        STREAM("stream"),
        /** A file under the playlist's asset folder. */
        ASSET("asset"),
        /** A file at a URL. */
        REMOTE("remote"),
        /** An M3U or PLS URL whose entries are streams. */
        PLAYLIST("playlist");

        /**
         * The lowercase word used in resources, which differs from name(); the parcel uses name().
         */
        final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Matches the word exactly and case-sensitively; for example, "asset" gives ASSET, but
         * "Asset" throws.
         */
        static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equals(word)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String albumArtist;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.STREAM);
    }

    /**
     * True when both are the same reference, which includes both being null; otherwise a null
     * first argument gives false.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /**
     * TextUtils.equals treats two null URIs as equal, so two items of the same type with no URI
     * match.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /** Streams and remote files are at a URL; assets are not. */
    public boolean isDownloadable() {
        // PLAYLIST items also give false, so shouldShareUri is false for them as well.
        return type == Type.STREAM || type == Type.REMOTE;
    }

    public boolean shouldShareUri() {
        return isDownloadable();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(albumArtist);
        // type must be set before parceling, since name() on null throws.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings go through the constructor in the order they were written;
            // type is set last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.albumArtist = in.readString();
            // Reads the constant name written by writeToParcel, not the resource word, so fromWord
            // would not work here.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
