package com.mivorio.dev706481.app753012;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev706481.app753012.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Rows added to the media store; a row's id is its place here plus one. */
    private final List<ContentValues> rows = new ArrayList<>();
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric has no media provider; this one keeps the inserted rows.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Uri insert(Uri uri, ContentValues values) {
                rows.add(values);
                return ContentUris.withAppendedId(uri, rows.size());
            }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // The screens' SetRingtoneReceiver filter
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do (playlist folder null) and waits for its work. */
    private void setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> controller =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachDefaultToACopyOfTheTrack() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] track;
        try (InputStream in = app.getAssets().open("tones/a269856_bell.ogg")) {
            track = in.readAllBytes();
        }
        for (int i = 0; i < types.length; i++) {
            setSound("tones/a269856_bell.ogg", types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "a269856_bell.ogg");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertTrue(sound.toString(), sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            ContentValues row = rows.get((int) ContentUris.parseId(sound) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags) {
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
        }
        assertEquals(Collections.nCopies(3, PREFIX + "RINGTONE_SET"), received);
    }

    @Test
    public void missingAssetBroadcastsError() {
        setSound("tones/missing.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList(PREFIX + "ERROR"), received);
        assertTrue(rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
