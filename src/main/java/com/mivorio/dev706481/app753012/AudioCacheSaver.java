/*
 * IntentService that writes the AudioCacheMap parcelled under AUDIO_CACHE into the file named by
 * FILENAME, one request at a time on its worker thread. AtomicFile makes the write all-or-nothing:
 * the new contents replace the old ones only when finishWrite runs, and failWrite drops them and
 * leaves the previous file in place.
 */
package com.mivorio.dev706481.app753012;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is handed to a file of the app's files folder and answers
 * AudioCacheService with SAVED or ERROR, the FILENAME echoed.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.mivorio.dev706481.app753012.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev706481.app753012.extra.AUDIO_CACHE");

        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME, name);

        AtomicFile file = new AtomicFile(new File(getFilesDir(), name));
        FileOutputStream out = null;
        try {
            // Writes go to the new file while the previous contents are kept as a backup until
            // finishWrite.
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            map.writeTo(data);
            // flush pushes the buffered bytes into out before finishWrite syncs and closes it.
            // data itself is never closed, because that would close out before finishWrite.
            data.flush();
            file.finishWrite(out);
            reply.setAction("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            // out is null when startWrite itself failed, so there is nothing to roll back.
            if (out != null)
                file.failWrite(out);
            reply.setAction("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.ERROR");
        }
        // A reply is sent on every path, so the receiver always hears back for this FILENAME.
        sendBroadcast(reply);
    }
}
