/*
 * Drives the bundled audio screen through ScreenTest's helpers the way a user would: it taps rows,
 * control buttons, options-menu items and context-menu items, then checks views, toasts, started
 * intents and the playback state read back through audio(). host.run lets the app move on between
 * steps, so preparation, seeks and background reads can finish before anything is asserted. The
 * permission tests change Robolectric's app-op and permission state before the context item fires.
 * The rotation tests recreate the activity through controller and reassign screen, because every
 * later helper reads that field.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Audio619541, the bundled audio screen, as a user starts it.
 */
public class Audio619541Test extends ScreenTest<Audio619541> {

    /**
     * Passes the activity class and the action-bar title that the first test compares with title.
     */
    public Audio619541Test() {
        super(Audio619541.class, "Bundled Audio");
    }

    /**
     * Reads which drawable resource the ImageView's current drawable was built from, so the repeat
     * indicator's icon can be compared with R.drawable ids.
     */
    private int iconOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTitleTrackListAndTheAudioControlBar() {
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        assertEquals("Tone B", item(1).title);
        assertEquals(AudioItem.Type.REMOTE, item(2).type);
        assertEquals("Listed One", item(3).title);
        assertEquals("0:00", text(R.id.time_current));
        // Tapping the first row starts its track, and the total time is read only after host.run
        // has let the player learn the duration.
        row(0).performClick();
        host.run(300);
        // 3:00 is the track's three minutes, shown as minutes and two-digit seconds.
        assertEquals("3:00", text(R.id.time_total));
    }

    @Test
    public void theControlsPlayMoveSeekAndSwitchModes() {
        row(0).performClick();
        host.run(300);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("Tone B", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", audio().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        // Calls the seek bar's listener as a user drag would, with fromUser true, at 60000 ms.
        shadowOf((SeekBar) screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged(screen.findViewById(R.id.seekbar), 60000, true);
        // After host.run the current time reads 1:00, since 60000 ms is 60 s; the position is at
        // least that because playback keeps going.
        host.run(200);
        assertEquals("1:00", text(R.id.time_current));
        assertTrue(audio().getPosition() >= 60000);

        // Each indicator click switches a mode and announces it in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
        // The repeat indicator steps to repeat-one on its first click and to all tracks on its
        // second, and swaps its icon each time.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        click(R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void theOptionsMenuSharesRefreshesStopsAndChecksTheModes() {
        row(1).performClick();
        host.run(300);
        // clickMenuItem returns whether the item was handled; the share text names the playing
        // track, Tone B from row 1.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone B"));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Checked states are set in onPrepareOptionsMenu, so it is called by hand before the items
        // are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run(300);
        assertTrue(audio().isStopped());
        // Refresh starts a service whose action ends in action.EXPAND; after it has had time to
        // run, the list still has its fourth entry.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        host.run(1500);
        assertEquals("Listed One", item(3).title);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfTheRemoteFile() throws Exception {
        // Robolectric keys metadata by data source, and this transform maps every file-descriptor
        // source to one name, so the tags added for this descriptor are found when the screen
        // opens the same asset with its own descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled tone");
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio619541/tone_a.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        // The remote item's tags are keyed by its URI and an empty header map, as a data source
        // set from a URI is named.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Server Album");
        // Context item 6 on row 0 opens the track-info dialog, managed dialog 2.
        contextItem(0, 6);
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        // A managed dialog once created is shown again as it was, so it is removed first to make
        // the next row's request build a new one.
        screen.removeDialog(2);
        contextItem(2, 6);
        assertEquals("Server Album", dialogText(R.id.album_text));

        // Context item 4 on the remote row shares its URI.
        contextItem(2, 4);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(item(2).uri));
    }

    /** The app-op behind Settings.System.canWrite, which the user grants in the system settings. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail for this app's own uid and package, and
        // MODE_ALLOWED makes it pass.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsAlarmGoesThroughBothPermissionStepsToTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without write-settings access, the screen first asks in a dialog, and accepting it
        // starts the system's write-settings page for a result.
        allowWriteSettings(false);
        contextItem(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Both the app-op and storage permission are granted before the result arrives, so the
        // screen goes on to set the alarm, and host.run gives that work time to finish.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run(1500);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        // The new default alarm is a row of the external audio media table, so its URI starts with
        // that table's URI and a slash.
        assertTrue(alarm.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void aDeniedStoragePermissionSetsNoSound() {
        allowWriteSettings(true);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Context item 2 on row 1 asks for storage access because it is denied.
        contextItem(1, 2);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The request is answered by hand with request code 2, and -1 is
        // PackageManager.PERMISSION_DENIED.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {-1});
        host.run(500);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rotationWhileTheTagsOfAnAssetAreReadReadsThemAgain() {
        // An executor that drops the task leaves the tag read unfinished, as if the rotation came
        // while it ran; the executor is restored before recreate so the new activity's read does
        // run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the read is still running at the rotation
        contextItem(0, 6);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // recreate builds a new activity, so screen is reassigned before any helper uses it.
        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog itself, before the playlist has loaded again.
        screen.showDialog(3);
        host.run(500);
        assertEquals("Tone A", dialogText(R.id.title_text));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndAutoPlayTrackPlaysThatTrack() {
        contextItem(0, 6);
        controller.recreate();
        screen = controller.get();
        host.run(500);
        // Android shows the saved managed dialog again itself; Robolectric's activity does not.
        screen.showDialog(2);
        assertEquals("Tone A", dialogText(R.id.title_text));
        // The first activity is torn down fully before a new one starts with AutoPlayTrack 1,
        // which plays the track at index 1, Tone B.
        controller.pause().stop().destroy();
        host.run(300);

        start(new Intent(host.app, type).putExtra("AutoPlayTrack", 1));
        host.run(500);
        assertTrue(audio().isPlaying());
        assertEquals("Tone B", audio().getCurrentItem().title);
    }
}
