package com.mivorio.dev706481.app753012;

final class TrackInfoMetadataListener implements LoadCallback {
	final Audio269865 audio;
	final AudioItem item;
	
	TrackInfoMetadataListener(Audio269865 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(PlaylistInfo metadata) {
		audio.removeDialog(3);
		audio.removeTrackInfoTimeout();
		// Read the metadata
		audio.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked so the dialog shows no values left
		// from a previous track.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		// Show the dialog
		audio.showingTrackInfo = true;
		audio.showTrackInfoTimeout();
		audio.showDialog(2);
	}
}
