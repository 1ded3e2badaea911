/*
 * A snapshot of a station's counters and current song title, with every field final; status 0
 * means the station is offline. empty() returns one shared all-zero instance, so callers test for
 * missing figures by identity.
 */
package com.mivorio.dev127586.app1066667;

/** A Shoutcast v1 station's figures, as its /7.html page gives them. */
public class ListenerStats {
    /**
     * Created once per class load, which is what makes the == test in empty()'s callers hold.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the station has no source (offline). */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, so getSongTitle() never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** "No figures": always the same instance, so callers compare it with ==. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
