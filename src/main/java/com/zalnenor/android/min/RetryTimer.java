/*
 * Arms a 5000 ms DelayedTask on construction and, when it fires, posts one of two runnables to the
 * given handler. An attempt counter picks between them; reset cancels the pending task.
 */
package com.zalnenor.android.min;

import android.os.Handler;

import androidx.annotation.NonNull;

public class RetryTimer {
  @NonNull
  public final Runnable fallbackAction;

  @NonNull
  public final Runnable primaryAction;

  public final Handler handler;

  public int attempts;

  public DelayedTask timer;

  // timeout and max are not used: the timer always waits 5000 ms and gives up after one tick
  public RetryTimer(
      long timeout,
      int max,
      @NonNull Runnable fallbackAction,
      @NonNull Runnable primaryAction,
      Handler handler) {
    this.fallbackAction = fallbackAction;
    this.primaryAction = primaryAction;
    this.handler = handler;
    restartTimer();
  }

  public final void onTick() {
    // attempts starts at 0, so the first tick raises it to 1, skips the fallback branch and posts
    // primaryAction. The fallback branch, which also re-arms, runs only while the counter stays
    // below 1.
    if (++attempts < 1) {
      handler.post(fallbackAction);
      restartTimer();
    } else {
      handler.post(primaryAction);
    }
  }

  public final void restartTimer() {
    // Replaces the task reference on each call, so reset cancels only the most recently armed
    // task.
    timer = new DelayedTask(5000L, this::onTick);
  }

  /**
   * Cancels the pending task's timer and pushes attempts to Integer.MAX_VALUE.
   */
  public void reset() {
    timer.timer.cancel();
    attempts = Integer.MAX_VALUE;
  }
}
