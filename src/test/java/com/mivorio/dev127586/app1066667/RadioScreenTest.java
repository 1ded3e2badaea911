/*
 * Holds the tests that every radio screen runs on the screen that ScreenTest has already opened
 * with its four-row list. They cover the title and list, tapping a row to play, the control
 * buttons, the options menu, and the track-info dialog and share action from a row's context menu.
 * They also cover rotation and opening the screen with AutoPlayTrack. Every step that hands work
 * to the services is followed by host.run, with a time, before it is checked.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a radio screen. Each screen's test names the screen and its title.
 */
public abstract class RadioScreenTest<T extends MivorioActivity> extends ScreenTest<T> {

    RadioScreenTest(Class<T> type, String title) {
        super(type, title);
    }

    @Test
    public void opensWithTitleExpandedStationListAndControlBar() {
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        // The four rows are the expanded list; row 2 holds Listed One from the station stub.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Listed One", ((TextView) row(2).findViewById(android.R.id.text1)).getText().toString());
        assertTrue(screen.findViewById(R.id.music_controls).isShown());
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsAct() {
        row(1).performClick();
        // Running 1200 ms takes playback past one second, so the current time reads 0:01 or 0:02,
        // which is what the pattern below accepts.
        host.run(1200);
        assertTrue(audio().isPlaying());
        assertEquals(item(1).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The assertion message is the actual text, so a failure shows what was displayed.
        assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[1-2]"));
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theOptionsMenuSharesRefreshesStopsAndSetsTheModes() {
        row(0).performClick();
        host.run(300);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text begins with "Listening to" followed by the playing track's title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + item(0).title));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run(300);
        assertTrue(audio().isStopped());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio().getPlaybackOrder());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());

        // The saved shuffle mode stays on the list that the refresh brings.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item stays expanded while an EXPAND service start is pending, and it
        // collapses once 1500 ms have run.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        host.run(1500);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
    }

    @Test
    public void trackInfoShowsTheStationStatsOrWhatIsKnownAndShareSendsTheTrack() {
        // From the calls in these tests, group 6 opens the track-info dialog, which is managed
        // dialog 2, and group 4 shares the row's track.
        contextItem(0, 6);
        // The dialog shows the station title, a blank line, and the current song from the stub.
        assertEquals(item(0).title + System.lineSeparator() + System.lineSeparator() + "Stub Song",
                dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every show, so the test lets it be created again.
        screen.removeDialog(2);
        contextItem(3, 6);
        // Row 3 shows only its title, and the stats view is hidden.
        assertEquals("Elsewhere", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        contextItem(1, 4);
        // The title and uri are placed into the pattern unescaped, so any regex characters in them
        // are read as pattern syntax.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .matches("Listening to " + item(1).title + ".* " + item(1).uri));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndAutoPlayTrackPlaysThatTrack() {
        contextItem(0, 6);
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreating the activity stands in for rotation; the field is reassigned because recreate
        // yields a new activity instance.
        controller.recreate();
        screen = controller.get();
        host.run(500);
        // Android shows the saved managed dialog again itself; Robolectric's activity does not, so
        // the test takes that step.
        screen.showDialog(2);
        // The dialog must be a new instance that still carries the station stats.
        assertFalse(before == ShadowDialog.getLatestDialog());
        assertTrue(dialogText(R.id.shoutcast_text).contains("Peak listeners: 5"));
        click(R.id.stop);
        // Tears down the recreated activity so that a fresh one can start with AutoPlayTrack 2,
        // the row holding Listed One.
        controller.pause().stop().destroy();
        host.run(300);

        start(new Intent(host.app, type).putExtra("AutoPlayTrack", 2));
        host.run(500);
        assertTrue(audio().isPlaying());
        assertEquals("Listed One", audio().getCurrentItem().title);
    }
}
