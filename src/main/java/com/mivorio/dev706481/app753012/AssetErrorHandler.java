/*
 * Runnable kept with an Audio269876 screen and one AudioItem; when run it ends that screen's
 * pending track info lookup by clearing trackInfoTask and pendingItem, and opens dialog 2 for the
 * item.
 */
package com.mivorio.dev706481.app753012;

	final class AssetErrorHandler implements java.lang.Runnable {

		final Audio269876 audio;

		final AudioItem audioItem;

		AssetErrorHandler(final Audio269876 audio, final AudioItem audioItem)
		{
			this.audio = audio;
			this.audioItem = audioItem;
		}

		@Override
		final public void run()
		{
			// Used when no metadata is available. Title and description come from the item and the
			// other fields are blanked.
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = audioItem.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = audioItem.description;
			// The scroll offset is reset so the panel opens at its top.
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
