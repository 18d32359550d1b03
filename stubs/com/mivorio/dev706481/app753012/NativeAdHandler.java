package com.mivorio.dev706481.app753012;

import android.app.Activity;

/**
 * Stand-in for the ad network's native ad handler, which is not part of this build: no ad is shown and
 * its lifecycle calls do nothing.
 */
final class NativeAdHandler {
    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }

    void onDestroy(Activity activity) {
    }
}
