package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executes a {@link Runnable} only if the value returned by {@link #gate}
 * is {@code true}; otherwise, the runnable is dropped.
 */
public class RunnableLimiter implements Listener<Runnable> {
    public final ValueProvider<Boolean> gate;

    /**
     * Constructor
     *
     * @param gate Valid {@link ValueProvider}.
     */
    public RunnableLimiter(@NonNull ValueProvider<Boolean> gate) {
        this.gate = gate;
    }

    /**
     * Creates a limiter which runs at most {@code n} runnables.
     *
     * @param n Number of runnables that will be run.
     * @return {@link RunnableLimiter}.
     */
    public static RunnableLimiter withLimit(final int n) {
        final AtomicInteger remaining = new AtomicInteger(n);
        // The counter is decremented on every call. With n = 2 the first two calls see 1 and 0 and
        // run, while the third sees -1 and is dropped. With n <= 0 nothing runs.
        return new RunnableLimiter(() -> remaining.decrementAndGet() >= 0);
    }

    /**
     * The gate check and the run happen under this limiter's lock, so the runnable runs while the
     * lock is held.
     */
    @Override
    public synchronized void accept(@NonNull Runnable event) {
        if (gate.get()) {
            event.run();
        }
    }
}
