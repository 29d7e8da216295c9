package com.mivorio.dev704580.app868486;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed period until stopped. The screens use it to blink the
 * current time while playback is paused; the task flips the view each tick.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running timer starts its period again; it never runs twice.
     */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
