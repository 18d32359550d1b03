/*
 * Keeps one self-reposting Runnable on the main looper's Handler; start and stop only add or
 * remove that one callback, so the task is never queued twice.
 */
package com.mivorio.dev706481.app753012;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second from start() until stop().
 */
final class ProgressBlinker {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    ProgressBlinker(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts after the task returns, so each gap is half a second plus the task's own
                // run time.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    void start() {
        // Clearing a pending tick first keeps a repeated start() from running two chains; the
        // first run comes half a second after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
