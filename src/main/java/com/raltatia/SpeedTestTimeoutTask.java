/*
 * As a TimerTask its run executes on the scheduling timer's thread. It takes its steps in a fixed
 * order: set the flag, stop the test, tell the test listener, end the latency stage, and only then
 * notify the progress callback.
 */
package com.raltatia;

import com.raltatia.sdk.common.measurements.speedtest.BaseSpeedTest;
import com.raltatia.sdk.common.measurements.speedtest.SpeedTest;

import java.util.TimerTask;

/*
 * Marks the speed test as timed out and ends its latency stage.
 */
public final class SpeedTestTimeoutTask extends TimerTask {
    public final SpeedTest speedTest;

    public SpeedTestTimeoutTask(SpeedTest speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void run() {
        this.speedTest.timedOut = true;
        this.speedTest.stopTest();
        // The listener and the callback are optional, and each is skipped when null.
        if (this.speedTest.testListener != null) {
            this.speedTest.testListener.onTestTimedOut();
        }
        this.speedTest.endTest(BaseSpeedTest.TestType.LATENCY);
        if (this.speedTest.progressCallback != null) {
            this.speedTest.progressCallback.onTestFinished();
        }
    }
}
