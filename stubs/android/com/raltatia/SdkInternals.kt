// Stand-ins for the Raltatia analytics SDK internals that RaltatiaSdk and RaltatiaSdkInternal call and
// that the first commit lacks: the service registry, the SDK's stored state, the task queue and the small
// tasks they post. The SDK's measurement engine and its servers are not rebuilt: the config fetch finds
// no config and a forget request has no server to go to.
package com.raltatia

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.raltatia.sdk.data.rtbf.OnForgetResettableIdListener
import com.raltatia.sdk.data.task.ExecutionType
import com.raltatia.sdk.domain.ApplicationLifecycleListener
import com.raltatia.sdk.framework.CollectionState
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The SDK's own stored state: collection flag, api key and resettable id. */
object SdkUtils {
    private fun prefs(context: Context) = context.getSharedPreferences("RaltatiaSdkState", 0)

    val isSdkActive: Boolean
        get() = ServiceLocator.sdkRegistry.sdkSettings().isEnabled()

    fun isDataCollectionOn(context: Context): Boolean = prefs(context).getBoolean("dataCollectionOn", false)

    fun setDataCollectionOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("dataCollectionOn", on).apply()
    }

    fun clearStoredState(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun storeApiKey(context: Context, key: String) {
        prefs(context).edit().putString("apiKey", key).apply()
    }

    fun getResettableId(context: Context): String =
        prefs(context).getString("resettableId", null)
            ?: UUID.randomUUID().toString().also { prefs(context).edit().putString("resettableId", it).apply() }

    /** The SDK's services run in a secondary process of the app. */
    fun isSdkProcess(context: Context): Boolean =
        ServiceLocator.sdkRegistry.processChecker().let { it.currentProcessName() != it.mainProcessName() }
}

object ServiceLocator {
    @JvmStatic
    val sdkRegistry = SdkRegistry()
}

class SdkConfig(
    val apiKey: String?,
    val apiConfigSecret: String?,
    val clientId: String?,
    val clientSecret: String?,
    val rightToBeForgottenUrl: String?
)

class ConfigResult(val config: SdkConfig?)

/** Holds the SDK configuration once one has been fetched; nothing here fetches one. */
class SdkConfigRepository {
    @Volatile
    private var config: SdkConfig? = null

    fun getConfig(): SdkConfig? = config

    fun fetchConfig(clientKey: String): ConfigResult = ConfigResult(config)
}

class DeviceSdk {
    fun isJobSchedulerSupported(): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP

    /** The adaptive connectivity setting exists from Android 12 (API 31). */
    fun supportsAdaptiveConnectivity(): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S

    /** Settings.Global, and the mobile data setting in it, exist from API 17. */
    fun supportsGlobalSettings(): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1

    fun supportsMobileDataSetting(): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
}

class ProcessChecker(private val application: Application?) {
    fun isEnabled(): Boolean = application != null

    fun mainProcessName(): String? = application?.packageName

    fun currentProcessName(): String? =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) Application.getProcessName() else mainProcessName()
}

class SdkSettings {
    fun isEnabled(): Boolean = true
}

/** Runs the registered lifecycle actions on the main thread, where lifecycle observers must be changed. */
class LifecycleActionRegistry {
    fun register(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}

/** Runs after the SDK's start in its own process; the measurement engine it would start is not rebuilt. */
class SdkStartupHandler {
    fun onStartup() {
    }
}

class DeviceIdTimeRepository(private val application: Application?) {
    fun getDeviceIdTime(): String? = application?.let { SdkUtils.getResettableId(it) }
}

class SdkRegistry {
    var application: Application? = null
    var rightToBeForgottenApi: RightToBeForgottenApi? = null
    private val executor: Executor = Executors.newSingleThreadExecutor()
    private val configRepository = SdkConfigRepository()
    private val lifecycleListener = ApplicationLifecycleListener()

    fun configApi(): SdkConfigRepository = configRepository
    fun sdkConfigRepository(): SdkConfigRepository = configRepository
    fun backgroundExecutor(): Executor = executor
    fun deviceIdTimeRepository() = DeviceIdTimeRepository(application)
    fun deviceSdk() = DeviceSdk()
    fun lifecycleRegistry() = LifecycleActionRegistry()
    fun sdkStartupHandler() = SdkStartupHandler()
    fun processChecker() = ProcessChecker(application)
    fun applicationLifecycleListener(): ApplicationLifecycleListener = lifecycleListener
    fun sdkSettings() = SdkSettings()
}

object TaskQueue {
    fun postTaskAtFrontOfQueue(task: Runnable) = TaskRunner.postTaskAtFrontOfQueue(task)
}

object BundleHelper {
    const val EXECUTION_TYPE = "EXECUTION_TYPE"

    fun putExecutionType(bundle: Bundle, type: ExecutionType) = bundle.putString(EXECUTION_TYPE, type.name)
}

object DeviceTimeProvider {
    fun getTime(context: Context): Long = System.currentTimeMillis()
}

/** Hands the resettable id to the core SDK. */
class ResettableIdTask(private val context: Context, private val resettableId: String) : Runnable {
    override fun run() {
        CollectionState.resettableId = resettableId
    }
}

class RightToBeForgottenApi(val executor: Executor, val sdkConfigRepository: SdkConfigRepository)

/** A forget request needs the URL of the SDK's server from its configuration; without one none is sent. */
class ForgetResettableIdTask(
    private val api: RightToBeForgottenApi,
    private val deviceIdTime: String?,
    private val clientId: String,
    private val clientSecret: String,
    private val packageName: String,
    private val time: Long,
    private val url: String,
    private val listener: OnForgetResettableIdListener
) : Runnable {
    override fun run() {
        listener.onForgetResettableId(url.isNotBlank() && deviceIdTime != null)
    }
}

/** Runs the SDK's start in its own process and then reports completion. */
class InitialisationTask(
    private val registry: SdkRegistry,
    private val apiConfigSecret: String,
    private val onComplete: () -> Unit
) : Runnable {
    override fun run() {
        registry.application?.let { SdkUtils.storeApiKey(it, apiConfigSecret) }
        onComplete()
    }
}

/** Attaches the listener to the process lifecycle. */
class ProcessLifecycleObserver(
    private val lifecycleOwner: ProcessLifecycleOwner?,
    private val lifecycleListener: ApplicationLifecycleListener
) : () -> Unit {
    override fun invoke() {
        lifecycleOwner?.lifecycle?.addObserver(lifecycleListener)
    }
}
