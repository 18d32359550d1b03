package com.mivorio.dev706481.app753012;

import android.app.Activity;

/**
 * Stand-in for the fallback ad network, which is not part of this build: it shows no ad and its
 * lifecycle calls do nothing.
 */
final class FallbackNetwork extends AdUnit {
    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }

    void onDestroy(Activity activity) {
    }
}
