package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusListener focusListener;

    public AudioFocusManager(Context context, FocusListener focusListener) {
        this.audioManager = (AudioManager) context.getSystemService("audio");
        this.focusListener = focusListener;
    }

    public final boolean requestFocus(int durationHint) {
        // Stream 3 is STREAM_MUSIC. A result of 1 means the request was granted; anything else
        // returns false.
        return 1 == this.audioManager.requestAudioFocus(this, 3, durationHint);
    }

    @Override
    public final void onAudioFocusChange(int i) {
        if (this.focusListener != null) {
            // -3 is a duckable loss, while -2 and -1 are losses without ducking. Other values are
            // ignored, as is every change when no listener is set.
            switch (i) {
                case -3:
                    this.focusListener.onAudioFocusLoss(true);
                    break;
                case -2:
                case -1:
                    this.focusListener.onAudioFocusLoss(false);
                    break;
                case 1:
                    this.focusListener.onAudioFocusGain();
                    break;
            }
        }
    }
}
