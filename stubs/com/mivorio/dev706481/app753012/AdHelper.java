package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no ad is loaded or shown, and the
 * container is left as it is.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the screen's content ad container; shows no ad. */
    static void setupContentAds(Context context, LinearLayout container) {
    }

    /** Would re-arm the ads when a screen restarts; there are none. */
    static void onRestart() {
    }

    /** Would hand on the end of an interstitial; there is none. */
    static void onInterstitialFinished() {
    }
}
