package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Run a {@link Runnable} with a delay.
 */
public class DelayedTask {
    public final Timer timer;

    /**
     * Callback to invoke after timer expires
     */
    @NonNull
    public final Runnable callback;

    /**
     * Constructor
     *
     * @param delay    Delay in milliseconds.
     * @param callback Callback to run after delay. Must not be {@code null}.
     */
    public DelayedTask(long delay, @NonNull Runnable callback) {
        this.callback = callback;
        // Each instance starts its own Timer thread, and the callback runs on that thread, not the
        // caller's.
        this.timer = new Timer();
        // A negative delay makes schedule throw an IllegalArgumentException; 0 runs as soon as
        // possible.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If the callback throws, the Timer thread ends and this timer can no longer run
                // tasks.
                DelayedTask.this.callback.run();
            }
        }, delay);
    }
}
