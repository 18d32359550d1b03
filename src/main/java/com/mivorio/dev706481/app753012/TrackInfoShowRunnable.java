/*
 * Closes dialog 3 and clears the pending task and item. It then fills the track info fields from
 * the item's title and description and shows dialog 2.
 */
package com.mivorio.dev706481.app753012;

final class TrackInfoShowRunnable implements Runnable {
	final Audio269865 audio;
	final AudioItem item;
	
	TrackInfoShowRunnable(Audio269865 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Remove the progress dialog
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		// Copy the metadata
		audio.trackInfoTitle = item.title;
		// The item supplies no artist, album, year or shoutcast data, so these are blanked instead
		// of keeping values from an earlier track.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset so the new info opens at the top.
		audio.trackInfoScrollY = 0;
		// Show the dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
