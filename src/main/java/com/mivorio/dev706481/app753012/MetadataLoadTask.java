/*
 * Reads a media file's tags on a background thread and hands the result to a listener on the main
 * thread. doInBackground opens the first descriptor with a MediaMetadataRetriever and readTags
 * builds a TrackMetadata from it. onPostExecute then delivers the result unless the task was
 * cancelled or the listener was cleared.
 */
package com.mivorio.dev706481.app753012;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TaskCallback {
    private MetadataResultListener listener;

    public MetadataLoadTask(MetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means a cancelled task never calls back, even if its background
        // work finishes.
        this.listener = null;
    }

    @Override
    protected final TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Starts as the empty result, so a null descriptor or a failed read returns
        // TrackMetadata.empty() rather than null.
        TrackMetadata metadata = TrackMetadata.empty();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and any others are ignored.
        if (descriptors[0] != null) {
            try {
                // Offset and length limit the retriever to this entry's byte range within the file
                // behind the descriptor.
                retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
                metadata = readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally, so the retriever is freed after both success and
                    // failure.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return metadata;
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }

    /** The tags the retriever has read, from its data source. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // Artist falls back to the album artist when there is none. Any field may still be null.
        return new TrackMetadata.Builder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
    }
}
