/*
 * Checks the Playlist and AudioItem rules directly, with no service running. It covers how type
 * words map to item kinds and whether they can be downloaded or expanded, and how the store saves
 * and reads back a playlist together with its save time. It also checks how next and previous move
 * the current index under each repeat mode and under shuffle.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds size asset tracks named "track0.mp3" upward, with the file names filling all three
     * text arrays. The id "Audio619541/audio_playlist_1" is used, and the tests expect its part
     * before the slash as the folder.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] words = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            words[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio619541/audio_playlist_1", "Tracks")
                .addTracks(files, files, files, words).build();
    }

    @Test
    public void typeWordsDecideTheTrackKindAndExpandability() {
        AudioItem.Type stream = AudioItem.Type.fromWord("stream");
        assertTrue(stream.isLiveStream());
        assertTrue(new AudioItem("u", "t", "d", stream).isDownloadable());
        assertTrue(new AudioItem("u", "t", "d", AudioItem.Type.fromWord("asset")).isAsset());
        AudioItem remote = new AudioItem("u", "t", "d", AudioItem.Type.fromWord("remote"));
        assertTrue(remote.isDownloadable() && remote.shouldShareUri() && !remote.type.isLiveStream());
        assertEquals(AudioItem.Type.PLAYLIST, AudioItem.Type.fromWord("playlist"));
        // Checks the same arrays that the manager tests expand.
        assertTrue(Playlist.isExpandable(app, R.array.Radio266767_track_types, R.array.Radio266767_track_files));
        assertEquals("Audio619541", playlist(1).folder);
    }

    @Test
    public void theStoreRoundTripsThePlaylistWithItsSaveTime() throws Exception {
        Playlist saved = playlist(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.imageUrl = "http://127.0.0.1:8000/image.png";
        saved.getItem(1).artist = "Artist";
        // The time is taken before the save, so a stored timestamp at or after it shows the store
        // records the moment of saving.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(saved).save(app, "list.json");

        // Reading back takes two steps: load the file into a new store, then build the playlist
        // from it.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "list.json");
        Playlist loaded = store.readPlaylist(app);
        assertTrue(store.timestamp >= before);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.imageUrl, loaded.imageUrl);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals("Audio619541", loaded.folder);
    }

    @Test
    public void aTrackEndFollowsTheRepeatModeAndTheShuffleOrder() {
        Playlist playlist = playlist(3);
        // Index 2 is the last of three tracks.
        playlist.setCurrentIndex(2);
        // Under the default repeat mode, a track ending on the last item does not advance, but a
        // manual next wraps around to index 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on 0 when a track ends and reports true.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        // Previous from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Shuffling fills shuffleOrder. Starting at its first entry, three track-end advances
        // under ALL_TRACKS visit all three indices and come back to that first entry.
        playlist.shuffle();
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            visited.add(playlist.getCurrentIndex());
            assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        }
        assertEquals(3, visited.size());
        assertEquals(playlist.shuffleOrder.get(0).intValue(), playlist.getCurrentIndex());
    }
}
