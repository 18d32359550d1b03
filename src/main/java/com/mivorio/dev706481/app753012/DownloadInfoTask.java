/*
 * Opens a MediaMetadataRetriever on the first URL, reads its tags through
 * MetadataLoadTask.readTags and always frees the retriever; a failed read still reports, with
 * empty tags.
 */
package com.mivorio.dev706481.app753012;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL off the main thread, as MetadataLoadTask does for an
 * asset, and reports them to the listener unless the task is cancelled.
 */
public final class DownloadInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
    private MetadataResultListener listener;

    public DownloadInfoTask(MetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // Also drops the task's reference to the listener once cancel() has been called.
        listener = null;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Remains the result when setDataSource or reading throws, so the listener gets empty tags
        // rather than null.
        TrackMetadata metadata = TrackMetadata.empty();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL takes the form with headers; the one-argument form reads only local paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            metadata = MetadataLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether or not reading succeeded, so the retriever is released on every
                // path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
