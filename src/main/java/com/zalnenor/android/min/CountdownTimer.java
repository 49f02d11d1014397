/*
 * Counts elapsed milliseconds up to a capacity on one scheduler thread and runs an action once the
 * count is reached. The constructor starts ticking at once, but a tick only adds time while
 * stopped is false. stop shuts the scheduler down, so no tick runs after it.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CountdownTimer {
  public final int capacity;
  public final Runnable action;
  public final ScheduledExecutorService scheduler;
  public final AtomicReference<RateLimiter.RateState> state;
  public volatile boolean stopped;
  public long lastTickTime;

  public CountdownTimer(int capacity, int interval, @NonNull Runnable action) {
    this.capacity = capacity;
    this.action = action;
    scheduler = Executors.newSingleThreadScheduledExecutor();
    state = new AtomicReference<>();
    stopped = true;
    scheduler.scheduleWithFixedDelay(this::tick, 0, interval, TimeUnit.MILLISECONDS);
  }

  /**
   * Returns a zero state instead of null before the first counting tick.
   */
  public RateLimiter.RateState currentState() {
    RateLimiter.RateState current = state.get();
    RateLimiter.RateState empty = new RateLimiter.RateState(0, 0);
    return current == null ? empty : current;
  }

  /**
   * The first active tick only creates a zero state; later ticks add the time since the previous
   * tick, capped at capacity. Example: capacity 3000, value 2500 and 700 ms elapsed give min(3000,
   * 3200) = 3000, so the action runs and the timer stops.
   */
  public final void tick() {
    if(!stopped) {
      RateLimiter.RateState current = state.get();
      if(current == null) {
        state.set(new RateLimiter.RateState(0, capacity));
      } else {
        final long now = System.currentTimeMillis();
        final int timePassed = (int) (now - lastTickTime);
        final int capacityPassed = current.value + timePassed;
        final int newCAp = Math.min(capacity, capacityPassed);

        state.set(new RateLimiter.RateState(newCAp, capacity));
        if(newCAp == capacity) {
          action.run();
          // stop timer
          stop();
        }
      }
    }
    // Recorded on every tick, including ticks while stopped, so elapsed time always counts from
    // the latest tick.
    lastTickTime = System.currentTimeMillis();
  }

  public void stop() {
    stopped = true;
    scheduler.shutdownNow();
  }
}
