package com.mivorio.dev706481.app753012;

/**
 * Passes a loaded result to the owner's dialog. Only error codes -3 and -1 keep the stream whose
 * page was bad; other codes are ignored.
 */
final class TrackInfoLoaderListener implements StreamStatusTask.LoaderListener {

	final Audio269856 owner;
	final AudioItem item;

	TrackInfoLoaderListener(Audio269856 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch(errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
		}
	}

}
