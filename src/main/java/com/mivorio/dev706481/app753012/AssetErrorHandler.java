package com.mivorio.dev706481.app753012;

	final class AssetErrorHandler implements java.lang.Runnable {

		final Audio269876 this$0;

		final AudioItem audioItem;

		AssetErrorHandler(final Audio269876 this$0, final AudioItem audioItem)
		{
			this.this$0 = this$0;
			this.audioItem = audioItem;
		}

		@Override
		final public void run()
		{
			// Used when no metadata is available. Title and description come from the item and the
			// other fields are blanked.
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.pendingItem = null;
			this$0.trackInfoTitle = audioItem.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = audioItem.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
