// Stand-in for the zalnenor ad SDK's rate limiter; the first commit lacks it and uses only its
// state value (CountdownTimer).
package com.zalnenor.android.min;

public final class RateLimiter {

    /** Progress towards a capacity. */
    public static final class RateState {
        public final int value;
        public final int capacity;

        public RateState(int value, int capacity) {
            this.value = value;
            this.capacity = capacity;
        }
    }
}
