/*
 * Removes dialog 3, clears the owner's pending lookup, and opens dialog 2 showing only the item's
 * title and description, with the artist, album, year and shoutcast fields emptied and the scroll
 * position reset.
 */
package com.mivorio.dev706481.app753012;

final class TrackInfoFallbackTask implements Runnable {

	final Audio269856 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Audio269856 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
