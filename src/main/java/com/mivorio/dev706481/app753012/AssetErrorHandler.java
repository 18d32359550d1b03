package com.mivorio.dev706481.app753012;

	final class Audio269876$18 implements java.lang.Runnable {

		final Audio269876 this$0;

		final AudioItem audioItem;

		Audio269876$18(final Audio269876 this$0, final AudioItem audioItem)
		{
			this.this$0 = this$0;
			this.audioItem = audioItem;
		}

		@Override
		final public void run()
		{
			// Used when no metadata is available. Title and description come from the item and the
			// other fields are blanked. prepareTrackInfo runs before the fields are filled.
			this$0.removeDialog(3);
			this$0.resetTrackInfo();
			this$0.prepareTrackInfo();
			this$0.trackTitle = audioItem.title;
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
			this$0.trackShoutcast = "";
			this$0.trackDescription = audioItem.description;
			this$0.updateTrackInfoViews();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
