/*
 * Reads playback choices from the default shared preferences; the player type is stored as a
 * PlayerType constant name.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences, kept in the app's default preferences. */
final class PodcastPreferences {
    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored string that names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
