package com.mivorio.dev706481.app753012;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads tags from an asset descriptor off the main thread and reports them to the listener unless
 * the task is cancelled.
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TaskCallback {
    private MetadataResultListener listener;

    public MetadataLoadTask(MetadataResultListener metadataResultListener) {
        this.listener = metadataResultListener;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final TrackMetadata doInBackground(AssetFileDescriptor... assetFileDescriptorArr) {
        TrackMetadata metadata = TrackMetadata.empty();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and a null one yields the empty metadata. This task
        // never closes the descriptor.
        if (assetFileDescriptorArr[0] != null) {
            try {
                mediaMetadataRetriever.setDataSource(assetFileDescriptorArr[0].getFileDescriptor(), assetFileDescriptorArr[0].getStartOffset(), assetFileDescriptorArr[0].getLength());
                metadata = readTags(mediaMetadataRetriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return metadata;
    }

    @Override
    protected final void onPostExecute(TrackMetadata trackMetadata) {
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(trackMetadata);
        }
    }

    /** The tags the retriever has read, from its data source. */
    static TrackMetadata readTags(MediaMetadataRetriever mediaMetadataRetriever) {
        // Artist falls back to key 13 when key 2 is null. Any field may still be null.
        return new TrackMetadata.Builder().title(mediaMetadataRetriever.extractMetadata(7)).artist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13)).album(mediaMetadataRetriever.extractMetadata(1)).year(mediaMetadataRetriever.extractMetadata(8)).duration(mediaMetadataRetriever.extractMetadata(9)).genre(mediaMetadataRetriever.extractMetadata(6)).build();
    }
}
