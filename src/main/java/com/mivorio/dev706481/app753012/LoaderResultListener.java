package com.mivorio.dev706481.app753012;

	final class Audio269876$16 implements AudioResultLoader.LoaderListener {

		final Audio269876 this$0;

		final AudioItem audioItem;

		Audio269876$16(final Audio269876 this$0, 
				final AudioItem audioItem)
		{
			this.this$0 = this$0;
			this.audioItem = audioItem;
		}

		@Override
		final public void onLoaded(AudioResult audioResult)
		{
			Audio269876.showTrackInfo(this$0, audioItem, audioResult);
		}

		@Override
		final public void onError(String errorMessage, int audioResultStatus)
		{
			// Only statuses -1 and -3 record the message in lastError; every other status is
			// ignored.
			switch (audioResultStatus) {
				case -1:
				case -3:
					this$0.lastError = errorMessage;
					break;
			}
		}
	}
