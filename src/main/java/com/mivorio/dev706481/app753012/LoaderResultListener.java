package com.mivorio.dev706481.app753012;

	final class LoaderResultListener implements LoaderCallbacks.LoaderListener {

		final Audio269876 this$0;

		final AudioItem audioItem;

		LoaderResultListener(final Audio269876 this$0, 
				final AudioItem audioItem)
		{
			this.this$0 = this$0;
			this.audioItem = audioItem;
		}

		@Override
		final public void onResult(AudioResult audioResult)
		{
			this$0.showTrackInfo(audioItem, audioResult);
		}

		@Override
		final public void onError(String errorMessage, int audioResultStatus)
		{
			// Only statuses -1 and -3 record the failing stream's URL in lastHtml; every other
			// status is ignored.
			switch (audioResultStatus) {
				case -1:
				case -3:
					this$0.lastHtml = errorMessage;
					break;
			}
		}
	}
