// Stand-in for the Raltatia SDK's speed test (its measurement engine and test servers are not here): the
// state a test's timeout and timing read and set; stopping and ending a stage only record it.
package com.raltatia.sdk.common.measurements.speedtest

abstract class BaseSpeedTest {
    enum class TestType { LATENCY }
}

class SpeedTest : BaseSpeedTest() {
    interface TestListener {
        fun onTestTimedOut()
    }

    interface ProgressCallback {
        fun onTestFinished()
    }

    private val startTime = System.currentTimeMillis()

    @JvmField var timedOut = false
    @JvmField var testListener: TestListener? = null
    @JvmField var progressCallback: ProgressCallback? = null
    var stopped = false
        private set
    var endedStage: TestType? = null
        private set

    fun stopTest() {
        stopped = true
    }

    fun endTest(type: TestType) {
        endedStage = type
    }

    fun getElapsedTime(): Long = System.currentTimeMillis() - startTime
}
