package com.mivorio.dev706481.app753012;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for an ad network's ad unit, which is not part of this build: it shows no ad.
 */
abstract class AdUnit {
    FallbackListener fallbackListener;
    boolean isFallback;

    /** The id of the view that holds this unit's ad; none here. */
    int getContainerId() {
        return View.NO_ID;
    }

    /** Would show the ad in the container; shows nothing. */
    void show(Activity activity, View container) {
    }
}
