package com.mivorio.dev706481.app753012;

	final class TrackInfoResultListener implements MetadataResultListener {

		final Audio269876 this$0;

		final AudioItem audioItem;

		TrackInfoResultListener(final Audio269876 this$0, 
				final AudioItem audioItem)
		{
			this.this$0 = this$0;
			this.audioItem = audioItem;
		}

		@Override
		final public void onMetadataLoaded(TrackMetadata metadata)
		{
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.pendingItem = null;
			this$0.trackInfoTitle = audioItem.title;
			// A null result blanks artist, album and year, so values from an earlier track are not
			// shown.
			if (metadata != null) {
				this$0.trackInfoArtist = metadata.artist;
				this$0.trackInfoAlbum = metadata.album;
				this$0.trackInfoYear = metadata.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			} 
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = audioItem.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
