/*
 * Decides on each timer tick which data collections to start, using counters and intervals kept as
 * static fields on CollectionScheduler, so they persist across ticks and task instances.
 * Throughput, server-response and passive timers are tried in that order, and at most one of them
 * fires per tick. The video timer is checked independently. All four counters are incremented at
 * the end of every tick that does not throw.
 */
package com.raltatia;

import com.raltatia.sdk.framework.CollectionScheduler;
import com.raltatia.sdk.framework.CollectionState;

import java.util.TimerTask;

public final class AutomatedCollectionTask extends TimerTask {
   public final boolean throughputEnabled;
   public final boolean serverResponseEnabled;
   public final boolean passiveEnabled;
   public final boolean videoEnabled;

   public AutomatedCollectionTask(boolean throughputEnabled, boolean serverResponseEnabled, boolean passiveEnabled, boolean videoEnabled) {
      this.throughputEnabled = throughputEnabled;
      this.serverResponseEnabled = serverResponseEnabled;
      this.passiveEnabled = passiveEnabled;
      this.videoEnabled = videoEnabled;
   }

   @Override
   public final void run() {
      try {
         // Resetting one below Integer.MAX_VALUE lets the increments at the end of the tick run
         // without wrapping negative.
         if(CollectionScheduler.throughputCounter == 2147483646) {
            CollectionScheduler.throughputCounter = 0;
         }

         if(CollectionScheduler.serverResponseCounter == 2147483646) {
            CollectionScheduler.serverResponseCounter = 0;
         }

         if(CollectionScheduler.videoCounter == 2147483646) {
            CollectionScheduler.videoCounter = 0;
         }

         if(CollectionScheduler.passiveCounter == 2147483646) {
            CollectionScheduler.passiveCounter = 0;
         }

         if(this.throughputEnabled && CollectionScheduler.throughputCounter % CollectionScheduler.throughputInterval == 0) {
            int interval = TimeUtils.pickInterval(CollectionState.getInstance().throughputIntervalMin, CollectionState.getInstance().throughputIntervalMax);
            CollectionScheduler.throughputInterval = interval;
            CollectionScheduler.throughputCounter = interval;
            CollectionScheduler.triggerCollection(true, false, 0L, CollectionTrigger.OnThroughputTimer);
         } else if(this.serverResponseEnabled && CollectionScheduler.serverResponseCounter % CollectionScheduler.serverResponseInterval == 0) {
            CollectionScheduler.serverResponseCounter = CollectionScheduler.serverResponseInterval = TimeUtils.pickInterval(CollectionState.getInstance().serverResponseIntervalMin, CollectionState.getInstance().serverResponseIntervalMax);
            CollectionScheduler.triggerCollection(false, false, 0L, CollectionTrigger.OnServerResponseTimer);
         } else if(this.passiveEnabled && CollectionScheduler.passiveCounter % CollectionScheduler.passiveInterval == 0) {
            CollectionScheduler.passiveInterval = TimeUtils.pickInterval(CollectionState.getInstance().passiveIntervalMin, CollectionState.getInstance().passiveIntervalMax);
            CollectionScheduler.passiveCounter = CollectionScheduler.passiveInterval;
            CollectionScheduler.triggerCollection(false, false, 0L, CollectionTrigger.OnPassiveTimer);
         }

         // The video timer keeps its current interval rather than picking a new one.
         if(this.videoEnabled && CollectionScheduler.videoCounter % CollectionScheduler.videoInterval == 0) {
            CollectionScheduler.videoCounter = CollectionScheduler.videoInterval;
            CollectionScheduler.triggerCollection(false, true, 0L, CollectionTrigger.VideoStart);
         }

         ++CollectionScheduler.throughputCounter;
         ++CollectionScheduler.serverResponseCounter;
         ++CollectionScheduler.videoCounter;
         ++CollectionScheduler.passiveCounter;
      } catch (Exception e) {
         DebugLog.log("AutomatedCollection", "Error inside data collection loop", e);
      }

   }
}
