/*
 * Runs on IntentService's worker thread, one request at a time, so the file is read off the main
 * thread. The file is opened through AtomicFile and decoded by AudioCacheMap.readFrom, and the
 * outcome is broadcast. Only a LOADED reply carries the map, parcelled under AUDIO_CACHE.
 */
package com.mivorio.dev706481.app753012;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file of the app's files folder and answers AudioCacheService with LOADED
 * (the index; a file not written yet is an empty one) or ERROR, the FILENAME echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME = "com.mivorio.dev706481.app753012.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(FILENAME);

        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME, name);
        try {
            AudioCacheMap map;
            // AtomicFile.openRead also falls back to the backup left by an interrupted write, so a
            // half-written index is not read.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new AtomicFile(new File(getFilesDir(), name)).openRead()))) {
                map = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            reply.setAction("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.mivorio.dev706481.app753012.extra.AUDIO_CACHE", map);
        } catch (IOException | IllegalArgumentException e) {
            reply.setAction("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.ERROR");
        }
        // A reply is sent on every path, so the receiver always hears back for this FILENAME.
        sendBroadcast(reply);
    }
}
