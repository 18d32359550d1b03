/*
 * Closes dialog 3 on the held Audio269865 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev706481.app753012;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio269865 audio;
	
	TrackInfoErrorRunnable(Audio269865 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();		
	}
}
