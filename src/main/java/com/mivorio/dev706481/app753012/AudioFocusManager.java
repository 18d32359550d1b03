/*
 * Requests audio focus on the music stream and turns the focus changes reported by AudioManager
 * into calls on one FocusListener. The constructor takes the system service from the context.
 * requestFocus registers this object, so later changes reach onAudioFocusChange, which maps them
 * to loss or gain calls.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusListener focusListener;

    public AudioFocusManager(Context context, FocusListener focusListener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = focusListener;
    }

    public final boolean requestFocus(int durationHint) {
        // True only on AUDIOFOCUS_REQUEST_GRANTED, otherwise false. durationHint is passed through
        // unchanged, for example AUDIOFOCUS_GAIN.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (this.focusListener != null) {
            // Other values are ignored, as is every change when no listener is set.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Passes true for the one loss type in which playback may go on at lower
                    // volume.
                    this.focusListener.onAudioFocusLoss(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Short and permanent losses share the false call, so the listener can't tell
                    // them apart.
                    this.focusListener.onAudioFocusLoss(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.focusListener.onAudioFocusGain();
                    break;
            }
        }
    }
}
