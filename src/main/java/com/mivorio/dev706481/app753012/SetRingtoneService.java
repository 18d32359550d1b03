/*
 * One intent at a time on the IntentService worker thread: reads track, folder and sound type from
 * the extras, opens the asset, picks the public folder and adds a MediaStore audio row flagged for
 * that type only. Before Q the bytes go to a file first and the row points at its path; from Q the
 * row is inserted pending, filled through its uri, then published. The action starts as ERROR and
 * becomes RINGTONE_SET only once the default is set, so an exception or a null insert ends in
 * ERROR.
 */
package com.mivorio.dev706481.app753012;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a bundled track as the ringtone, notification sound or alarm sound: copies the asset to the
 * matching public folder of external storage, adds the copy to the media store as that kind of
 * sound and makes it the default. The screens check storage, permissions and the track before
 * starting it; the outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Same asset path as the screens: "folder/uri" when the playlist has a folder
        String assetPath = item.uri;
        if (folder != null && folder.length() > 0) {
            assetPath = folder + "/" + assetPath;
        }

        // Every type other than notification or alarm goes to the Ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }

        String action = "com.mivorio.dev706481.app753012.SetRingtoneService.ERROR";
        try (InputStream in = getAssets().open(assetPath)) {
            // The file name is the uri's last segment, e.g. "tones/bell.mp3" gives "bell.mp3" and,
            // below, the MIME type of "mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ refuses DATA: the media store names the file, the bytes go through the uri
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A pending row stays hidden from other apps until it is set back to 0 after the
                // write.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // The input stream is read to its end here, before the insert; the Q branch reads
                // it only after the insert.
                copyAsset(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                copyAsset(in, getContentResolver().openOutputStream(uri));
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            }
            if (uri != null) {
                // setActualDefaultRingtoneUri uses the same type constant, so the flag columns and
                // the chosen default always agree.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent result = new Intent();
        result.setAction(action);
        // Receivers must list CATEGORY_DEFAULT in their filter as well as the action, or this
        // broadcast does not reach them.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Closes only the output stream; the caller's try block owns and closes the input.
     */
    private static void copyAsset(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }
}
