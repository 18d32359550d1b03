/*
 * Ties an interstitial to a follow-up action. `show` stores the action, and it runs at most once:
 * either right away, or when a subclass later reports failure or closing, depending on the state
 * `getState` returns at each point. Subclasses supply the state, the loading and the actual
 * display. Static helpers register one shared receiver that records the current audio item from a
 * paused-playback broadcast while `awaitingItem` is set.
 */
package com.mivorio.dev706481.app753012;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for the interstitial helpers.
 */
public abstract class InterstitialHelperBase {
  /**
   * Action to run after the interstitial. It is cleared once it has run, so later calls to
   * `runPendingAction` do nothing until `show` stores a new one.
   */
  private Runnable pendingAction;
  static AudioItem currentItem;
  static boolean awaitingItem;
  static boolean paused;
  static Context appContext;
  private static AudioServiceReceiver stateReceiver;

  boolean enabled = true;
  
  protected abstract int getState();

  protected abstract boolean isReady(Activity activity);

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  // Runs the action right away unless the interstitial is actually shown and still pending.
  public final boolean show(Activity activity, Runnable action) {
    pendingAction = action;
    if (getState() == InterstitialState.IDLE) {
      runPendingAction();
      AdHelper.onInterstitialFinished();
    }
    boolean shown = tryShow(activity);
    // When nothing was shown, or the state is LOADED after the attempt, the action runs now.
    // Otherwise it stays pending for `onFailed` or `onClosed`.
    if (!shown || getState() == InterstitialState.LOADED) {
      runPendingAction();
      AdHelper.onInterstitialFinished();
    }
    return shown;
  }

  protected abstract boolean tryShow(Activity activity);

  protected abstract boolean isLoaded();

  protected abstract void requestLoad();

  protected void onHidden() {
  }

  protected final void onFailed() {
    if (getState() == InterstitialState.LOADING || getState() == InterstitialState.SHOWING) {
      runPendingAction();
    }
    AdHelper.onInterstitialFinished();
  }

  protected final void onClosed() {
    if (getState() == InterstitialState.SHOWING) {
      runPendingAction();
    }
    AdHelper.onInterstitialFinished();
  }

  static void registerStateReceiver(Context context) {
    // Only one receiver is registered at a time, so repeated calls keep the existing one.
    if (stateReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      context.registerReceiver(stateReceiver, filter);
    }
  }

  static void unregisterStateReceiver(Context context) {
    if (stateReceiver != null) {
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      // Cleared even when unregistering threw, so the next register call creates and registers a
      // fresh receiver.
      stateReceiver = null;
    }
  }

  /**
   * Remembers the current audio item when playback pauses while one is awaited.
   */
  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String state = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.STATE");
        // The STATE extra is read as a `PlaybackState` constant name, and only Paused is acted on.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Paused:
            // Captures the item only for the first pause after `awaitingItem` is set, then clears
            // the flag.
            if (awaitingItem) {
              currentItem = intent.getParcelableExtra("com.mivorio.dev706481.app753012.extra.CURRENT_ITEM");
              awaitingItem = false;
            }
            break;
          default:
            break;
        }
      }
    }
  }
}
