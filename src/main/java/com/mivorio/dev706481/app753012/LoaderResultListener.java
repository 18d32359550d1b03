/*
 * Forwards a StreamStatusTask outcome to the Audio269876 it was made with: a result goes to
 * showTrackInfo together with the AudioItem given at construction, and errors go to the switch
 * below.
 */
package com.mivorio.dev706481.app753012;

	final class LoaderResultListener implements StreamStatusTask.LoaderListener {

		final Audio269876 audio;

		final AudioItem audioItem;

		LoaderResultListener(final Audio269876 audio, 
				final AudioItem audioItem)
		{
			this.audio = audio;
			this.audioItem = audioItem;
		}

		@Override
		final public void onResult(AudioResult audioResult)
		{
			audio.showTrackInfo(audioItem, audioResult);
		}

		@Override
		final public void onError(String url, int code)
		{
			// Only statuses -1 and -3 record the failing stream's URL in lastHtml; every other
			// status is ignored.
			switch (code) {
				case -1:
				case -3:
					audio.lastHtml = url;
					break;
			}
		}
	}
