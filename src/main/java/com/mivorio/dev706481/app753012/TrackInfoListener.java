package com.mivorio.dev706481.app753012;

final class TrackInfoListener implements SourceResolver.PlaylistListener {
	final Audio269865 audio;
	final AudioItem item;
	
	TrackInfoListener(Audio269865 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(AudioItemSource source) {
		audio.showTrackInfo(item, source);
	}
	@Override
	public final void onError(String error, int errno) {
		// Only errno -1 and -3 keep the error text in lastBadHtml; all other errors are ignored.
		switch(errno) {
		case -3:
		case -1: audio.lastBadHtml = error; break;
		default: break;
		}
	}
}
