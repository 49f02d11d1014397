// Stand-ins for Raltatia SDK types that the first commit's measurement, network and record classes name and
// that the first commit lacks: plain interfaces, bases and value holders with only the members those classes
// use. The SDK's measurement engine and its servers are not rebuilt.
package com.raltatia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A binder a service hands out for its job results. */
open class ResultBinder<T> : Binder()

/** A binder a service hands out for its video test. */
open class VideoBinder : Binder()

/** The outcome of one SDK job. */
class JobResult

/** A download host of the SDK's tests. */
class CdnEndpoint(val url: String, val name: String)

/** A measurement's open connection, closed on its own executor. */
abstract class Channel {
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

    abstract fun closeChannel()

    abstract fun notifyClosed()
}

/** The clock settings a timed source runs with. */
class ClockConfig

/** A clock giving elapsed milliseconds. */
interface ElapsedClock {
    fun getTime(): Long
}

/** A time source driven by a clock configuration. */
abstract class TimedSourceBase(val config: ClockConfig) {
    abstract fun getTime(): Long
}

/** A task whose run time is measured. */
abstract class MeasuredTask(val config: ClockConfig) {
    abstract fun getElapsedTime(): Long
}

/** What starts a collection, and for which trigger types. */
abstract class TriggerSource {
    abstract fun getTriggerReason(): com.raltatia.sdk.data.trigger.TriggerReason

    abstract fun getTriggerTypes(): List<com.raltatia.sdk.data.trigger.TriggerType>
}

/** The device state a request is tagged with; null where it can't be read. */
interface RequestMiddleware {
    fun isScreenInteractive(): Boolean?

    fun isKeyguardLocked(): Boolean?
}

/** A database table of rows of type T. */
interface Table<T>

/** Opens connections to a test endpoint. */
interface ConnectionProvider {
    fun openConnection(): HttpURLConnection?

    fun getPrimaryName(): String?

    fun getSecondaryName(): String?
}

/** A test endpoint's URL and names. */
class EndpointConfig(val url: String, @JvmField val primaryName: String, @JvmField val secondaryName: String)

/** What the device lets the SDK read. */
class DeviceCapabilities(private val context: Context) {
    fun hasNetworkStatePermission(): Boolean =
        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED

    fun hasPhoneStatePermission(): Boolean =
        context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
}

/** A SIM's slot (-1 when unknown) and operator codes. */
class OperatorIdentity(@JvmField val slotIndex: Int, @JvmField val mcc: String?, @JvmField val mnc: String?)

/** The active network's type and subtype (-1, -1 without one). */
data class NetworkTypeInfo(val type: Int, val subtype: Int)

/** Watches the network type through a reader and tells a listener of each change. */
class NetworkStateMonitor(@JvmField val networkStateReader: NetworkStateReader, @JvmField val listener: Listener?) {
    interface Listener {
        fun onInitialNetworkType(info: NetworkTypeInfo)

        fun onNetworkTypeChanged(info: NetworkTypeInfo)
    }

    companion object {
        @JvmStatic
        fun hasChanged(monitor: NetworkStateMonitor, previous: NetworkTypeInfo, current: NetworkTypeInfo): Boolean =
            previous != current
    }
}

/** Sleeps a polling thread; an interrupt ends the sleep and stays set, so the loop ends. */
object ThreadSleeper {
    @JvmStatic
    fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}

/** Parameters handed to a request. */
interface ParameterSource

/** One of the SDK's tasks. */
interface Task2

/** The SDK's fixed values. */
class Constants

/** The states of a measured result, with their stored codes. */
enum class ResultState(private val code: Int) {
    NOT_PERFORMED(-16384);

    fun getCode(): Int = code
}

/** Told of the SDK's session events. */
interface SdkListener

/** A test source's URL and whether it can be used. */
abstract class SourceUrl(@JvmField val url: String?) {
    abstract fun isValid(): Boolean
}

/** The network state the SDK's tests listen to. */
interface NetworkStateRepository {
    interface TaskListener

    interface StateListener
}

/** Logs a caught exception with a message. */
object CatchLog {
    @JvmStatic
    fun logWithMessage(e: Throwable, message: StringBuilder, priority: Int, tag: String, throwable: Throwable?) {
        Logger2.log(priority, tag, message.append(e.message).toString(), throwable)
    }
}
