package com.music.tonykakkarsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delayMillis while running. The owner posts runnable
 * and sets running; stop() ends it.
 */
public class BlinkTimer {
    boolean running;
    long delayMillis = 500L;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    final Runnable runnable = new Runnable() {
        @Override
        public final void run() {
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, delayMillis);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
