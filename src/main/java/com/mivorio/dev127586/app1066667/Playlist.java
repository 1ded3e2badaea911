/*
 * Holds a track list with a current index and moves through it in sequential or shuffled order
 * under a repeat mode. PlaylistBuilder collects AudioItems from resource arrays, expanding
 * playlist-type tracks by fetching M3U or PLS text over HTTP, and build() turns them into a
 * Playlist with the first track current. next() and previous() map the current index to a position
 * in the playback order and back, rebuilding the shuffle order lazily. PlaylistStore writes a
 * Playlist with its save time to a private file as JSON and reads it back; the shuffle order and
 * player state are not stored.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a playback order and a repeat mode.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    /** The asset sub-folder: the first segment of the id. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String subtitle;
    public String metadata;
    public String options;
    public String properties;
    public String extras;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size-1: position p of the shuffled order plays
     * items.get(shuffleOrder.get(p)). isShuffled() rebuilds it whenever its size no longer matches
     * items.
     */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track; build() sets 0 when the list has tracks.
     */
    private int currentIndex = -1;

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * True when a track of the arrays is a playlist that must be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs are scanned only up to the shorter array, so a type with no matching file is
        // ignored; only the types decide the answer.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same logical list: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two lists without ids count as the
        // same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        // The size test comes before the loop so that items.get(i) on the other list stays in
        // range.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        // -1 or any index past the end gives null instead of throwing, which getCurrentItem()
        // relies on when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that AudioItem.matches wins, so with duplicates the lowest index is
            // returned.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with an equal uri wins; a null uri finds the first track whose uri
            // is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public void shuffle() {
        // Each call draws a fresh random order, so calling shuffle() directly changes which track
        // follows the current one.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track of the playback order. At the end of the list a manual move wraps
     * around, and a finished track wraps only when all tracks repeat; a track that repeats on its
     * own stays current. Returns false when there is no track to play next.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track repeats: a manual next under ONE_TRACK still moves on. The result
        // says whether the current index points at a track, so a current index of -1 gives false.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // Works on playback-order positions, not indexes. Example, shuffleOrder [2,0,1] and
        // currentIndex 0: positionOf gives 1, the next position is 2, and indexAt(2) makes index 1
        // current. With currentIndex -1 positionOf gives -1 in both orders, so the first position
        // is played.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example, three tracks in sequence at index 2: position 3 is past the end; a
            // TRACK_ENDED move with repeat OFF returns false and leaves index 2 current, while
            // ALL_TRACKS or a MANUAL move goes to position 0.
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track of the playback order, wrapping around at the start. */
    public void previous() {
        if (!items.isEmpty()) {
            // Example, three tracks in sequence at index 0: position -1 wraps to index 2. From
            // currentIndex -1 the position is -2, which also wraps to the last track.
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    private boolean isShuffled() {
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            return false;
        }
        // A missing order, or one built before tracks were added or removed, is regenerated and so
        // reshuffled; replacing tracks without changing the count keeps the old order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // indexOf returns -1 for an index not in the order, such as -1, which next() and
        // previous() treat as just before the first position.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Callers pass positions already wrapped into 0..size-1, so get() stays in range.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from track arrays; a {@code playlist} track is fetched over HTTP and each
     * of its entries becomes a {@code stream} track.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String subtitle;
        public String metadata;
        public String options;
        public String properties;
        public String extras;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so another thread can call cancel() or poll isPending() and isRunning() while
         * tracks are added or build() runs.
         */
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            addingTracks = true;
            try {
                // The arrays are read together by i, so titles, descriptions and types must be at
                // least as long as files. A cancel() from another thread stops the loop before the
                // next track.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        addPlaylistEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // A failed fetch skips the remaining tracks and marks the builder failed, so
                // build() returns null instead of a partial list; tracks already added stay in
                // items.
                Log.w(TAG, "Cannot expand playlist", e);
                failed = true;
            } finally {
                addingTracks = false;
            }
            return this;
        }

        /** Reads an M3U or PLS list: each URL line or FileN entry is a stream. */
        private void addPlaylistEntries(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // first is where this fetch's entries begin, so PLS TitleN numbers map only onto
                // the entries of this list.
                int first = items.size();
                String entryTitle = title;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // An M3U #EXTINF line holds the display title after its first comma, e.g.
                    // "#EXTINF:-1,Morning Show" titles the next URL line "Morning Show".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)File\\d+=.*")) {
                        items.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(), title,
                                description, AudioItem.Type.STREAM));
                    } else if (line.matches("(?i)Title\\d+=.*")) {
                        // "Title" is five characters, so substring(5, '=') is the entry number.
                        // Example: with first 3 and "Title2=Jazz", index 3 + 2 - 1 = 4, the second
                        // File entry of this list; a number outside the entries added so far is
                        // ignored. This relies on FileN lines coming before their TitleN and in
                        // number order from 1.
                        int index = first + Integer.parseInt(line.substring(5, line.indexOf('='))) - 1;
                        if (index >= first && index < items.size()) {
                            items.get(index).title = line.substring(line.indexOf('=') + 1).trim();
                        }
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.contains("=")) {
                        items.add(new AudioItem(line, entryTitle, description, AudioItem.Type.STREAM));
                        // An #EXTINF title applies to one URL only, after which the playlist
                        // track's title is the default again.
                        entryTitle = title;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Returns null when the build was cancelled or a playlist could not be fetched. */
        public Playlist build() {
            building = true;
            try {
                // Cancellation or a failed fetch at any earlier point yields null, even when some
                // tracks were collected.
                if (cancelled || failed) {
                    return null;
                }
                Playlist playlist = new Playlist();
                playlist.id = id;
                // Example: id "radio/jazz" gives folder "radio"; an id without a slash is its own
                // folder.
                playlist.folder = id == null ? null : id.split("/")[0];
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.category = category;
                playlist.subtitle = subtitle;
                playlist.metadata = metadata;
                playlist.options = options;
                playlist.properties = properties;
                playlist.extras = extras;
                playlist.ownerClassName = ownerClassName;
                playlist.expandMode = expandMode;
                playlist.playbackOrder = playbackOrder;
                playlist.repeatMode = repeatMode;
                // The playlist gets its own list holding the builder's AudioItem objects, so later
                // addTracks calls on the builder do not change it, while edits to an item show
                // through both.
                playlist.items.addAll(items);
                playlist.currentIndex = items.isEmpty() ? -1 : 0;
                return playlist;
            } finally {
                building = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks are being added. */
        public boolean isPending() {
            return addingTracks;
        }

        /** The playlist is being built. */
        public boolean isRunning() {
            return building;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so another thread can watch progress or set CANCELLED; load() and save() end in
         * DONE only when CANCELLED was not set meanwhile.
         */
        public volatile StoreState state = StoreState.IDLE;
        /** When the playlist was saved, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = StoreState.LOADING;
            // The whole file is read into memory before parsing, since JSONObject needs the
            // complete text.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException | JSONException e) {
                // Both kinds of failure end in FAILED and reach the caller as IOException, a
                // JSONException wrapped as its cause.
                state = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = StoreState.SAVING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Taken when the write starts and stored in the same JSON, so load() gives back
                // the save time.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        /** A playlist is being loaded. */
        public boolean isPending() {
            return state == StoreState.LOADING;
        }

        /** A playlist is being saved. */
        public boolean isRunning() {
            return state == StoreState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            // Android's JSONObject.put removes a key whose value is null, and fromJson reads a
            // missing key back as null through optString(..., null), so null fields round-trip.
            // shuffleOrder and playerState are not written.
            JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("folder", playlist.folder)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl)
                    .put("link", playlist.link)
                    .put("category", playlist.category)
                    .put("subtitle", playlist.subtitle)
                    .put("metadata", playlist.metadata)
                    .put("options", playlist.options)
                    .put("properties", playlist.properties)
                    .put("extras", playlist.extras)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("expandMode", playlist.expandMode.name())
                    .put("playbackOrder", playlist.playbackOrder.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Each track keeps its type by enum name so fromJson can restore it with valueOf.
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("albumArtist", item.albumArtist)
                        .put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.metadata = json.optString("metadata", null);
            playlist.options = json.optString("options", null);
            playlist.properties = json.optString("properties", null);
            playlist.extras = json.optString("extras", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // The enum fields use getString, so a missing mode fails the whole load with
            // JSONException and leaves the store FAILED.
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                item.albumArtist = entry.optString("albumArtist", null);
                playlist.items.add(item);
            }
            // The index is restored as stored; shuffleOrder stays null, and isShuffled() draws a
            // new order on first use after loading.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
