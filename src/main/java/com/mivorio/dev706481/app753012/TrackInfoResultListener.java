package com.mivorio.dev706481.app753012;

	final class Audio269876$17 implements MetadataResultListener {

		final Audio269876 this$0;

		final AudioItem audioItem;

		Audio269876$17(final Audio269876 this$0, 
				final AudioItem audioItem)
		{
			this.this$0 = this$0;
			this.audioItem = audioItem;
		}

		@Override
		final public void onMetadataResult(TrackMetadata metadata)
		{
			this$0.removeDialog(3);
			this$0.resetTrackInfo();
			this$0.trackTitle = audioItem.title;
			// A null result blanks artist, album and year, so values from an earlier track are not
			// shown.
			if (metadata != null) {
				this$0.trackArtist = metadata.artist;
				this$0.trackAlbum = metadata.album;
				this$0.trackYear = metadata.year;
			} else {
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackYear = "";
			} 
			this$0.trackShoutcast = "";
			this$0.trackDescription = audioItem.description;
			this$0.updateTrackInfoViews();
			this$0.showingTrackInfo = true;
			// Runs after the views are updated and the flag is set, just before the dialog opens.
			this$0.prepareTrackInfo();
			this$0.showDialog(2);
		}
	}
