/*
 * Starts a stored animation on a view when run. The view is held weakly, so a pending run doesn't
 * keep it alive.
 */
package com.mivorio.dev706481.app753012;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunnable implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public ViewAnimationRunnable(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // For a collected view this yields null and the run does nothing. GONE views are skipped
        // too.
        View view = this.viewRef.get();
        Animation animation = this.animation;
        if (!(view == null || animation == null)) {
            // Invisible views are still animated.
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(animation);
            }
        }
    }
}
