package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;

/**
 * SetRingtoneService started as the screens start it, with a local file as the track.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev127586.app1066667.SetRingtoneService.";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private BroadcastRecorder start(String uri) {
        // Robolectric's MediaStore fake refuses _data (as Android 10 does); unregistered, it records inserts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        BroadcastRecorder broadcasts = new BroadcastRecorder(P + "RINGTONE_SET", P + "ERROR");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.Type.REMOTE))
                .putExtra(P + "AUDIO_FOLDER", "Audio619541")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        return broadcasts;
    }

    @Test
    public void goodFileBecomesDefaultRingtone() throws Exception {
        byte[] bytes = {1, 2, 3, 4};
        File file = temp.newFile("bell.mp3");
        Files.write(file.toPath(), bytes);

        start(Uri.fromFile(file).toString()).await(P + "RINGTONE_SET");

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(MediaStore.AUTHORITY, set.getAuthority());
    }

    @Test
    public void missingFileEndsInError() {
        BroadcastRecorder broadcasts = start(new File(temp.getRoot(), "none.mp3").getPath());

        broadcasts.await(P + "ERROR");
        assertTrue(broadcasts.received.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
