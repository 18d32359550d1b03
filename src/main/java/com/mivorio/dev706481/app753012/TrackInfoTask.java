/*
 * Lets a screen stop a lookup without knowing its concrete task type.
 */
package com.mivorio.dev706481.app753012;

/**
 * A running track info lookup, kept by a screen so that cancelling dialog 3 or leaving the screen
 * can stop it. AsyncTask's own cancel(boolean) fulfils it.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
