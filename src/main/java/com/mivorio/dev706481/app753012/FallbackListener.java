/*
 * The fallback position is kept by the implementer; an ad unit only signals success or failure,
 * passing along an Activity and a View for the next load.
 */
package com.mivorio.dev706481.app753012;

import android.app.Activity;
import android.view.View;

/**
 * Told by an ad unit how its load went: a success resets the fallback chain, a failure asks for
 * the next network in it.
 */
interface FallbackListener {
    void resetFallbackIndex();

    void loadNextFallback(Activity activity, View view);
}
