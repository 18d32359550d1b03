/*
 * Runnable that ends a failed track info lookup on the Audio269849 it was built with by showing
 * the unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev706481.app753012;

import android.widget.Toast;

final class Audio269849_TrackInfoErrorTask implements Runnable {
    final Audio269849 audio;

    Audio269849_TrackInfoErrorTask(Audio269849 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the failure toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
