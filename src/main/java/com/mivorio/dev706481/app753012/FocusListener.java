/*
 * Focus handling stays in AudioFocusManager; the implementer only reacts through these two calls.
 */
package com.mivorio.dev706481.app753012;

/**
 * Told by AudioFocusManager when audio focus is lost (canDuck for a loss that allows ducking) and
 * when it comes back.
 */
interface FocusListener {
    void onAudioFocusLoss(boolean canDuck);

    void onAudioFocusGain();
}
