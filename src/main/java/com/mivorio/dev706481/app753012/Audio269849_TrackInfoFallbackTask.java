/*
 * Runnable that opens the track info dialog 2 for one item on an Audio269849 when no metadata is
 * available, using only the item's own title and description.
 */
package com.mivorio.dev706481.app753012;

final class Audio269849_TrackInfoFallbackTask implements Runnable {
    final Audio269849 audio;
    final AudioItem item;

    Audio269849_TrackInfoFallbackTask(Audio269849 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows title and description only. Every other field is blanked so values from an earlier
        // lookup aren't shown with this item.
        this.audio.removeDialog(3);
        // Clearing the task and trackInfoItem marks the lookup as finished before the dialog
        // opens.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Reset so the panel opens at its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
