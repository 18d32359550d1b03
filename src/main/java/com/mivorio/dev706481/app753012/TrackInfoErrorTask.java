/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev706481.app753012;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio269856 owner;

	TrackInfoErrorTask(Audio269856 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
