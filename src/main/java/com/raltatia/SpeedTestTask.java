/*
 * Adapts a SpeedTest to MeasuredTask by reporting the speed test's own elapsed time, and passes
 * the clock config to the base class.
 */
package com.raltatia;

import com.raltatia.sdk.common.measurements.speedtest.SpeedTest;

public final class SpeedTestTask extends MeasuredTask {

    public final SpeedTest speedTest;

    @Override
    public final long getElapsedTime() {
        return speedTest.getElapsedTime();
    }

    public SpeedTestTask(SpeedTest speedTest, ClockConfig clockConfig) {
        super(clockConfig);
        this.speedTest = speedTest;
    }
}
