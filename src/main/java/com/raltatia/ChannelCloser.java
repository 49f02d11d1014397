/*
 * Closes a Channel from a Runnable in a fixed order: it closes the channel first, then stops its
 * executor with shutdownNow, which interrupts running tasks, and only then calls notifyClosed.
 */
package com.raltatia;

import android.os.Looper;

public final class ChannelCloser implements Runnable {
   public final Channel channel;

   public ChannelCloser(Channel channel) {
      this.channel = channel;
   }

   @Override
   public void run() {
      (new StringBuilder()).append("channelCloserRunnable run() called From thread: ").append(Thread.currentThread().getId()).append(" isMainThread [").append(Looper.myLooper() == Looper.getMainLooper()).append("]");
      this.channel.closeChannel();
      this.channel.executor.shutdownNow();
      this.channel.notifyClosed();
   }
}
