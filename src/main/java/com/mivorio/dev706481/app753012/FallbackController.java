/*
 * Keeps ad state in static fields and drives it from two sides. Activity lifecycle calls go to
 * each handler that is non-null, while onStart, onStop and onRestart do nothing. As a
 * FallbackListener, an instance walks a fallback index upward on each loadNextFallback call. When
 * a slot matches, it creates or reuses the shared FallbackNetwork, links it back here and shows it
 * in a container found under the given view. Because the state is static, every instance shares
 * one index and one set of handlers.
 */
package com.mivorio.dev706481.app753012;

import android.app.Activity;
import android.view.View;

public final class FallbackController implements FallbackListener {
    private static final boolean FALLBACK_NETWORK_ENABLED = false;
    private static final boolean SECONDARY_NETWORK_ENABLED = false;
    /**
     * Created lazily by loadNextFallback and then kept, so later lifecycle forwarding reaches it.
     */
    private static FallbackNetwork fallbackNetwork;
    private static BannerHandler bannerHandler;
    private static InterstitialHandler interstitialHandler;
    private static VideoHandler videoHandler;
    private static NativeAdHandler nativeAdHandler;
    private static RewardHandler rewardHandler;
    private static OfferHandler offerHandler;
    private static PromoHandler promoHandler;
    private static AnalyticsHandler analyticsHandler;
    private static AdConfig adConfig;
    private static AdLifecycleHandler adLifecycleHandler;
    /**
     * Last slot tried. resetFallbackIndex sets it to 0, and each loadNextFallback call with a
     * non-null view raises it by at least one.
     */
    private static int currentFallbackIndex;
    private static int adConfigOrder = -1;
    private static int adConfigFallbackOrder = -1;
    private static int adLifecycleOrder = -1;
    private static int adLifecycleFallbackOrder = -1;
    private static int bannerOrder = -1;
    private static int bannerFallbackOrder = 0;
    private static int interstitialOrder = -1;
    private static int interstitialFallbackOrder = -1;
    private static int videoOrder = -1;
    private static int videoFallbackOrder = -1;
    private static int fallbackNetworkOrder = -1;
    private static int fallbackNetworkFallbackOrder = -1;
    private static int nativeAdOrder = -1;
    private static int nativeAdFallbackOrder = -1;
    private static int rewardOrder = -1;
    private static int rewardFallbackOrder = -1;
    private static int offerOrder = -1;
    private static int offerFallbackOrder = -1;
    private static int promoOrder = -1;
    private static int promoFallbackOrder = -1;
    private static int analyticsOrder = -1;
    private static int analyticsFallbackOrder = -1;
    private static boolean fallbackActive = false;
    /**
     * Inclusive upper bound of the slot walk: max(0, 9) = 9 with the flag off, and max(1, 9) = 9
     * with it on.
     */
    private static final int MAX_FALLBACK_INDEX = Math.max(FALLBACK_NETWORK_ENABLED ? 1 : 0, 9);

    @Override
    public final void resetFallbackIndex() {
        new StringBuilder("resetting mCurrentFallbackIndex from ").append(currentFallbackIndex).append(" to 0");
        currentFallbackIndex = 0;
    }

    @Override
    public final void loadNextFallback(Activity activity, View view) {
        // A null view leaves the index untouched and shows nothing.
        if (view != null) {
            AdUnit adUnit = null;
            new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(currentFallbackIndex);
            new StringBuilder("getNextFallbackNetwork starting from: ").append(currentFallbackIndex + 1);
            // The index moves past the last slot before the search starts, so a call that finds
            // nothing still uses up a slot. After a reset, the first call tries 1 to 9 and the
            // next tries 2 to 9. From index 9 on, the loop doesn't run.
            int i = currentFallbackIndex + 1;
            currentFallbackIndex = i;
            // Only the fallback network is a candidate, when it is enabled at this index.
            for (; i <= MAX_FALLBACK_INDEX; i++) {
                // With FALLBACK_NETWORK_ENABLED false, matches is false for every i, so adUnit
                // stays null and the call only advances the index.
                boolean matches = FALLBACK_NETWORK_ENABLED && i == -1;
                if (matches) {
                    // A match moves the index to the matched slot, so the next call starts one
                    // past it.
                    currentFallbackIndex = i;
                    if (fallbackNetwork == null) {
                        fallbackNetwork = new FallbackNetwork();
                    }
                    adUnit = fallbackNetwork;
                    break;
                }
            }
            if (adUnit != null) {
                // Routes the unit's FallbackListener calls back to this controller and flags the
                // unit as a fallback.
                adUnit.fallbackListener = this;
                adUnit.isFallback = true;
            }
            if (adUnit != null) {
                // The unit supplies its own container id. If no view with that id is found under
                // the given root, nothing is shown and the index stays advanced.
                View targetView = ViewFinder.findView(view, adUnit.getContainerId());
                if (targetView != null) {
                    adUnit.show(activity, targetView);
                }
            }
        }
    }

    /**
     * Forwards to each non-null handler in a fixed order, config and lifecycle first and analytics
     * last. onPause and onDestroy use the same order.
     */
    static void onResume(Activity activity) {
        if (adConfig != null) {
            adConfig.onResume(activity);
        }
        if (adLifecycleHandler != null) {
            adLifecycleHandler.onResume(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.onResume(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.onResume(activity);
        }
        if (videoHandler != null) {
            videoHandler.onResume(activity);
        }
        if (fallbackNetwork != null) {
            fallbackNetwork.onResume(activity);
        }
        if (nativeAdHandler != null) {
            nativeAdHandler.onResume(activity);
        }
        if (rewardHandler != null) {
            rewardHandler.onResume(activity);
        }
        if (offerHandler != null) {
            offerHandler.onResume(activity);
        }
        if (promoHandler != null) {
            promoHandler.onResume(activity);
        }
        if (analyticsHandler != null) {
            analyticsHandler.onResume(activity);
        }
    }

    /**
     * Does nothing, as do onStop and onRestart.
     */
    static void onStart() {
    }

    static void onPause(Activity activity) {
        if (adConfig != null) {
            adConfig.onPause(activity);
        }
        if (adLifecycleHandler != null) {
            adLifecycleHandler.onPause(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.onPause(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.onPause(activity);
        }
        if (videoHandler != null) {
            videoHandler.onPause(activity);
        }
        if (fallbackNetwork != null) {
            fallbackNetwork.onPause(activity);
        }
        if (nativeAdHandler != null) {
            nativeAdHandler.onPause(activity);
        }
        if (rewardHandler != null) {
            rewardHandler.onPause(activity);
        }
        if (offerHandler != null) {
            offerHandler.onPause(activity);
        }
        if (promoHandler != null) {
            promoHandler.onPause(activity);
        }
        if (analyticsHandler != null) {
            analyticsHandler.onPause(activity);
        }
    }

    static void onStop() {
    }

    /**
     * Forwards destroy but keeps every static reference, so a later onResume reaches the same
     * objects again.
     */
    static void onDestroy(Activity activity) {
        if (adConfig != null) {
            adConfig.onDestroy(activity);
        }
        if (adLifecycleHandler != null) {
            adLifecycleHandler.onDestroy(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.onDestroy(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.onDestroy(activity);
        }
        if (videoHandler != null) {
            videoHandler.onDestroy(activity);
        }
        if (fallbackNetwork != null) {
            fallbackNetwork.onDestroy(activity);
        }
        if (nativeAdHandler != null) {
            nativeAdHandler.onDestroy(activity);
        }
        if (rewardHandler != null) {
            rewardHandler.onDestroy(activity);
        }
        if (offerHandler != null) {
            offerHandler.onDestroy(activity);
        }
        if (promoHandler != null) {
            promoHandler.onDestroy(activity);
        }
        if (analyticsHandler != null) {
            analyticsHandler.onDestroy(activity);
        }
    }

    static void onRestart() {
    }
}
