package com.mivorio.dev706481.app753012;

import android.widget.Toast;

	final class NoTrackInfoHandler implements java.lang.Runnable {

		final Audio269876 this$0;

		NoTrackInfoHandler(final Audio269876 this$0)
		{
			this.this$0 = this$0;
		}

		@Override
		final public void run()
		{
			this$0.removeDialog(3);
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
