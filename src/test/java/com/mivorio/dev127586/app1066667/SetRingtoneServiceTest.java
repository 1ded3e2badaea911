/*
 * Starts SetRingtoneService under Robolectric with an intent whose AudioItem points at a local
 * file, then waits for one of two broadcasts and checks what the service left behind. A readable
 * file must end in RINGTONE_SET, with a MediaStore audio row that holds the same bytes, is flagged
 * as a ringtone and is the default ringtone. A missing file must end in ERROR, with no row stored
 * and no default set. The start helper builds the recorder before it creates and starts the
 * service.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * SetRingtoneService started as the screens start it, with a local file as the track.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions, so each name used here is P
     * plus a suffix, such as P + "ERROR".
     */
    private static final String P = "com.mivorio.dev127586.app1066667.SetRingtoneService.";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private BroadcastRecorder start(String uri) {
        // Created before the service exists, with the two actions the tests wait on.
        BroadcastRecorder broadcasts = new BroadcastRecorder(P + "RINGTONE_SET", P + "ERROR");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.Type.REMOTE))
                .putExtra(P + "AUDIO_FOLDER", "Audio619541")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create() runs onCreate, then startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        return broadcasts;
    }

    @Test
    public void goodFileBecomesDefaultRingtone() throws Exception {
        byte[] bytes = {1, 2, 3, 4};
        File file = temp.newFile("bell.mp3");
        Files.write(file.toPath(), bytes);

        start(Uri.fromFile(file).toString()).await(P + "RINGTONE_SET");

        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default must be a row of the external audio collection, not the file URI that was
        // passed in.
        assertTrue(set.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (InputStream in = app.getContentResolver().openInputStream(set)) {
            // Reading the same four bytes back through the content resolver shows that the row's
            // content equals the source file.
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(set, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
        }
    }

    @Test
    public void missingFileEndsInError() {
        BroadcastRecorder broadcasts = start(new File(temp.getRoot(), "none.mp3").getPath());

        broadcasts.await(P + "ERROR");
        assertTrue(broadcasts.received.isEmpty());
        // On failure neither a default ringtone nor an audio row may remain.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
