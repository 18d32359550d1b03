/*
 * Plain int constants from 0 to 3; the private constructor keeps the class from being
 * instantiated.
 */
package com.mivorio.dev706481.app753012;

/** The states an interstitial helper reports from getState(). */
final class InterstitialState {
    static final int IDLE = 0;
    static final int LOADING = 1;
    static final int LOADED = 2;
    static final int SHOWING = 3;

    private InterstitialState() {
    }
}
