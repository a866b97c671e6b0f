package com.zenrelor.el.jaylani.sonlikaer;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a tick on the main thread while running. The owner posts runnable and sets running to
 * start it, and removes runnable's callbacks and clears running to stop it.
 */
final class BlinkTimer {

    // Time between two ticks, in milliseconds.
    final long interval = 500;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Checked after each tick, so clearing running, even inside the tick itself, ends
                // the loop with no further post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
