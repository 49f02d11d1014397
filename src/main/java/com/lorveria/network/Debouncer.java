package com.lorveria.network;

import android.os.Handler;

/**
 * Debouncer is a utility class that helps in delaying the execution of a Runnable until
 * a specified delay time has passed since the last call to 'debounce'.
 */
public class Debouncer {
    private Handler handler;
    private long delayMillis;

    /**
     * Creates a new Debouncer with the given delay time in milliseconds.
     */
    public Debouncer(long delayMillis) {
        // new Handler() binds to the looper of the constructing thread, and tasks run on that
        // thread. Constructing on a thread without a looper throws.
        handler = new Handler();
        this.delayMillis = delayMillis;
    }

    /**
     * A new delay applies only to later debounce calls.
     */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Delays the execution of the 'task' Runnable until the 'delayMillis' time has passed since the last call to 'debounce'.
     * If 'debounce' is called again before the 'delayMillis' has passed, any previously scheduled 'task' is cancelled and
     * a new one is scheduled.
     *
     * @param task The task to be executed after the 'delayMillis' has passed since the last call to 'debounce'.
     */
    public void debounce(Runnable task) {
        // Clears everything queued on this private handler, so only the latest task remains
        // scheduled.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, delayMillis);
    }
}
