/*
 * Takes a finished metadata lookup back to its Audio269876 screen: closes dialog 3, clears the
 * screen's task and pending item, fills the track info fields from the AudioItem and the metadata,
 * then shows dialog 2.
 */
package com.mivorio.dev706481.app753012;

	final class TrackInfoResultListener implements MetadataResultListener {

		final Audio269876 audio;

		final AudioItem audioItem;

		TrackInfoResultListener(final Audio269876 audio, 
				final AudioItem audioItem)
		{
			this.audio = audio;
			this.audioItem = audioItem;
		}

		@Override
		final public void onMetadataLoaded(TrackMetadata metadata)
		{
			// The task and pending item are dropped once dialog 3 is gone, so the screen holds
			// nothing left to cancel.
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = audioItem.title;
			// A null result blanks artist, album and year, so values from an earlier track are not
			// shown.
			if (metadata != null) {
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			} 
			// Shoutcast text is always blanked here and the scroll reset, so nothing from an
			// earlier stream or scroll remains.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = audioItem.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
