/*
 * One caller is DownloadInfoTask's onPostExecute, which passes TrackMetadata.empty() when reading
 * failed.
 */
package com.mivorio.dev706481.app753012;

/**
 * Hears the tags a tag lookup read, on the UI thread.
 */
interface MetadataResultListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
