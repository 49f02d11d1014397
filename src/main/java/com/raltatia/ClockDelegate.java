/*
 * A TimedSourceBase configured by a ClockConfig whose time reading is forwarded unchanged to the
 * wrapped ElapsedClock.
 */
package com.raltatia;

public final class ClockDelegate extends TimedSourceBase {
   public final ElapsedClock clock;

   public ClockDelegate(ElapsedClock clock, ClockConfig config) {
      super(config);
      this.clock = clock;
   }

   @Override
   public final long getTime() {
      return this.clock.getTime();
   }
}
