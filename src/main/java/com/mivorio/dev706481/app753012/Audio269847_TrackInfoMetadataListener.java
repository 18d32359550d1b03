/*
 * Receives loaded metadata for one item and fills the Audio269847's track info fields from it
 * before opening dialog 2. Title and description always come from the item, and artist, album and
 * year come from the metadata when there is any.
 */
package com.mivorio.dev706481.app753012;

final class Audio269847_TrackInfoMetadataListener implements MetadataResultListener {
    final Audio269847 audio;
    final AudioItem item;

    Audio269847_TrackInfoMetadataListener(Audio269847 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Closes dialog 3 and ends the lookup before the track info dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        // The title is taken from the item even when metadata exists; no title is read from
        // TrackMetadata.
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the panel, with blank artist, album and year, so values from
        // an earlier track don't linger.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset is reset so a new panel opens at its top.
        this.audio.trackInfoScrollY = 0;
        // The panel is marked as shown before the dialog is requested.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
