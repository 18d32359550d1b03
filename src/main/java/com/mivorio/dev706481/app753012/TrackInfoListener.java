package com.mivorio.dev706481.app753012;

final class TrackInfoListener implements StreamStatusTask.LoaderListener {
	final Audio269865 audio;
	final AudioItem item;
	
	TrackInfoListener(Audio269865 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		audio.postTrackInfo(item, result);
	}
	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 keep the stream's url in lastBadHtml; all other errors are ignored.
		switch(code) {
		case -3:
		case -1: audio.lastBadHtml = url; break;
		default: break;
		}
	}
}
