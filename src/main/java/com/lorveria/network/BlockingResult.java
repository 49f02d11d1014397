/*
 * Lets a caller run a task and then block until other code hands back a value through setResult.
 * Both sides share one ResultHolder and meet on this object's monitor, so each instance carries a
 * single result.
 */
package com.lorveria.network;

import java.util.concurrent.atomic.AtomicReference;

public class BlockingResult<T> {
    private AtomicReference<ResultHolder<T>> holder = new AtomicReference<>(new ResultHolder<>());

    BlockingResult() {}

    T runAndAwait(Runnable task) {
        task.run();
        // fast path
        if (holder.get().ready) return holder.get().result;
        // slow path
        awaitReady();
        return holder.get().result;
    }

    private void awaitReady() {
        synchronized (this) {
            // Loops because wait can return without a notify; the flag is rechecked under the same
            // lock that setResult holds.
            while (!holder.get().isReady())
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    public void setResult(T smth) {
        synchronized (this) {
            ResultHolder<T> h = holder.get();
            // The result is stored before the volatile ready flag is set, so the lock-free fast
            // path in runAndAwait that sees ready also sees the value.
            h.storeResult(smth);
            h.markReady();
            this.notify();
        }
    }

    public static class ResultHolder<T> {
        private volatile boolean ready;
        private T result;

        public boolean isReady() {
            return ready;
        }

        void markReady() {
            this.ready = true;
        }

        void storeResult(T result) {
            this.result = result;
        }
    }
}
