package com.k.basemanager.Utils;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs only the last runnable of a burst. Each call schedules a check after mDebounceDelay ms, and
 * only the check whose snapshot still equals the counter runs its runnable.
 */
public class DebouncerTask {

  @NonNull
  ReentrantLock mLock;
  Integer mDebounceCounter;

  private long mDebounceDelay;
  @NonNull
  private ScheduledExecutorService mSchedulerExecutor;

  public DebouncerTask(final long debounceDelay) {
    mDebounceDelay = debounceDelay;
    mDebounceCounter = 0;
    mLock = new ReentrantLock();
    mSchedulerExecutor = Executors.newScheduledThreadPool(1);
  }

  public void debounceRunnable(final Runnable runnable) {
    final int debounceSnapshot;
    mLock.lock();
    try {
      debounceSnapshot = ++mDebounceCounter;  // increment whenever a new event is received
    } finally {
      mLock.unlock();
    }
    //------------------------------------------------------------------------------------
    // Create a Runnable that will fire after mDebounceDelay and execute the original Runnable passed as a parameter
    //------------------------------------------------------------------------------------
    // Create a copy to remember the state of debounce and prevent other threads from modifying it
    Runnable compareAndExecuteTask = new Runnable() {
      // Snapshot taken when the call is scheduled. Any later call bumps the counter, so this check
      // no longer matches and its runnable is dropped.
      private int lastDebounceCounter = debounceSnapshot;

      @Override
      public void run() {
        //------------------------------------------------------------------------------------
        // This section should always be only one 1 thread at a time
        //------------------------------------------------------------------------------------
        try {
          mLock.lock();
          if (lastDebounceCounter == mDebounceCounter) {
            // Reset after a run, so the next burst counts from 1 again. Example: with a 500 ms
            // delay, calls at 0, 100 and 200 ms take snapshots 1, 2 and 3. Only the check at 700
            // ms matches and runs.
            mDebounceCounter = 0;
            runnable.run();
          }
        } finally {
          mLock.unlock();
        }
      }
    };
    mSchedulerExecutor.schedule(
        compareAndExecuteTask, mDebounceDelay, TimeUnit.MILLISECONDS);
  }
}
