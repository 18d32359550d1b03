/*
 * When run, removes managed dialog 3 from the given Audio269876 and shows a long toast saying the
 * track info could not be got.
 */
package com.mivorio.dev706481.app753012;

import android.widget.Toast;

	final class NoTrackInfoHandler implements java.lang.Runnable {

		final Audio269876 audio;

		NoTrackInfoHandler(final Audio269876 audio)
		{
			this.audio = audio;
		}

		@Override
		final public void run()
		{
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
