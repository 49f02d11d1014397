/*
 * Public entry point that an app calls to initialise the SDK, start or stop data collection, read
 * the resettable id and running state, and ask for the resettable id to be forgotten. initialize
 * fetches a config for the client key. Depending on whether that config carries an api key, it
 * stores the client key either as apiKey or as apiConfigSecret, and these two fields then decide
 * the reported version and which init path runs. Most work is handed to the AnalyticsSDK from
 * SDKFactory, to SdkUtils and to the ServiceLocator registry. A broadcast receiver, registered for
 * one broadcast at a time, starts collection once initialisation reports success.
 */
package com.raltatia.sdk.domain

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.raltatia.BundleHelper
import com.raltatia.DeviceTimeProvider
import com.raltatia.ForgetResettableIdTask
import com.raltatia.ResettableIdTask
import com.raltatia.RightToBeForgottenApi
import com.raltatia.SdkConfig
import com.raltatia.SdkUtils
import com.raltatia.ServiceLocator
import com.raltatia.TaskQueue
import com.raltatia.sdk.data.rtbf.OnForgetResettableIdListener
import com.raltatia.sdk.data.task.ExecutionType
import com.raltatia.sdk.data.task.JobSchedulerTaskExecutorService
import com.raltatia.sdk.data.task.TaskSdkService
import com.raltatia.sdk.framework.AnalyticsSDK
import com.raltatia.sdk.framework.SDKFactory
import com.raltatia.sdk.framework.TUException
import java.util.Objects

@Suppress("TooGenericExceptionCaught")
object RaltatiaSdk {

    /**
     * Action and boolean extra of the broadcast that the receiver below listens for; only an extra
     * of true leads to collection being started.
     */
    const val INITIALIZATION_COMPLETE_ACTION = "SdkDeploymentKeyBroadcast"
    const val INITIALIZATION_COMPLETE_EXTRA = "SdkDeploymentKeyStatusExtra"

    private const val SDK_VERSION_CODE = "81.6.3"

    private val sdk: AnalyticsSDK = SDKFactory.getTheSDK()

    private val sdkUtils: SdkUtils = SdkUtils

    /**
     * Both fields are set together by initialize. When the fetched config has a non-blank api key,
     * apiKey holds the client key and apiConfigSecret holds the config's secret; otherwise apiKey
     * is null and apiConfigSecret holds the client key.
     */
    private var apiKey: String? = null
    private var apiConfigSecret: String? = null

    /**
     * Stops registerInitReceiver from registering the same receiver twice; unregisterInitReceiver
     * sets it back to false.
     */
    private var receiverRegistered: Boolean = false

    private val initialisationReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            // Starts collection only if the extra is true and the stored setting still has
            // collection on. It then unregisters in every case, so each registration handles a
            // single broadcast.
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getBooleanExtra(INITIALIZATION_COMPLETE_EXTRA, false)) {
                    if (isDataCollectionEnabled(context)) {
                        startDataCollectionIfNeeded(context)
                    }
                }
                unregisterInitReceiver(context)
            }
        }

    private fun initializeSdk(
        applicationContext: Context,
        key: String
    ) {
        // The receiver is registered before sdk.initialize is called, and the resettable id task
        // is posted last. A TUException from any step skips the steps after it and is caught here
        // without being rethrown.
        try {
            registerReceiverIfEnabled(applicationContext)
            sdk.initialize(applicationContext, key)
            postResettableIdTask(applicationContext)
        } catch (e: TUException) {
            e.exception
        }
    }

    private fun registerInitReceiver(applicationContext: Context) {
        if (!receiverRegistered) {
            receiverRegistered = true
            val filter = IntentFilter(INITIALIZATION_COMPLETE_ACTION)
            sdk.registerReceiver(applicationContext, initialisationReceiver, filter)
        }
    }

    private fun registerReceiverIfEnabled(applicationContext: Context) {
        val dataCollectionEnabled = sdk.isDataCollectionEnabled(applicationContext)
        // The receiver is only needed when the stored setting wants collection on but the SDK does
        // not yet report it enabled.
        if (!dataCollectionEnabled && isDataCollectionEnabled(applicationContext)) {
            registerInitReceiver(applicationContext)
        }
    }

    private fun postResettableIdTask(context: Context) {
        // Posting at the front puts this task ahead of any tasks already waiting in TaskQueue; it
        // carries the resettable id as read through SdkUtils at this moment.
        TaskQueue.postTaskAtFrontOfQueue(
            ResettableIdTask(context.applicationContext, getResettableId(context))
        )
    }

    @JvmStatic
    val version: String
        get() = when {
            hasApiKey() && !hasApiConfigSecret() -> SDK_VERSION_CODE
            hasApiConfigSecret() && !hasApiKey() -> AnalyticsSDK.VERSION_13
            hasApiKey() && hasApiConfigSecret() -> SDK_VERSION_CODE + "t"
            else -> "API KEY NOT INITIALIZED"
        }

    private fun startDataCollectionIfNeeded(context: Context) {
        val applicationContext = context.applicationContext
        // Collection is started only when the calling process is not the SDK process.
        if (isSdkProcess(applicationContext).not()) {
            sdk.startDataCollection(context.applicationContext)
        }
    }

    /**
     * Initializes the SDK with the given client key.
     *
     * @param context the application context
     * @param clientKey the client key
     */
    @JvmStatic
    fun initialize(context: Context, clientKey: String) {
        Objects.toString(context)
        // Any exception while fetching the config leaves sdkConfig null, and so does a context
        // whose applicationContext is not an Application; that null then makes clientKey the
        // secret.
        val sdkConfig: SdkConfig? = try {
            val registry = ServiceLocator.sdkRegistry
            val application = context.applicationContext as Application
            // Only the first Application seen is kept in the registry; later calls leave it
            // unchanged.
            if (registry.application == null) {
                registry.application = application
            }
            registry.configApi()
                .fetchConfig(clientKey)
                .config
        } catch (ex: Exception) {
            ex.localizedMessage
            null
        }
        // Example: if the fetch fails or the config's apiKey is blank, then apiKey = null and
        // apiConfigSecret = clientKey. If the config's apiKey is non-blank, then apiKey =
        // clientKey and apiConfigSecret = the config's secret, which may itself be null.
        val usingApiKey = sdkConfig != null && !sdkConfig.apiKey.isNullOrBlank()
        val apiKeyToUse: String? = if (usingApiKey) {
            clientKey
        } else {
            null
        }
        val apiConfigSecretToUse: String? = if (usingApiKey) {
            sdkConfig?.apiConfigSecret
        } else {
            clientKey
        }
        this.apiKey = apiKeyToUse
        this.apiConfigSecret = apiConfigSecretToUse
        val applicationContext = context.applicationContext
        val sdkProcess = isSdkProcess(applicationContext)
        // The api key is stored in every process, but the SDK is initialised with the secret only
        // outside the SDK process.
        if (hasApiKey()) {
            apiKey?.let { initLibrary(applicationContext, it) }
        }

        if (hasApiConfigSecret() && !sdkProcess) {
            apiConfigSecret?.let { initializeSdk(applicationContext, it) }
        }
    }

    private fun unregisterInitReceiver(context: Context) {
        sdk.unRegisterReceiver(context, initialisationReceiver)
        // Clearing the flag lets a later initialisation register the receiver again.
        receiverRegistered = false
    }

    /**
     * Clients can call this method to request to forget the current resettable id.
     *
     * @param context A valid address for the context of the application
     */
    @JvmStatic
    fun requestToForgetCurrentResettableId(
        context: Context,
        listener: OnForgetResettableIdListener?
    ) {
        // The wrapper lets callers pass a null listener, in which case the result is simply not
        // forwarded.
        val listenerContainer =
            object : OnForgetResettableIdListener {
                override fun onForgetResettableId(forgetResettableId: Boolean) {
                    listener?.onForgetResettableId(forgetResettableId)
                }
            }

        val applicationContext = context.applicationContext
        // When the SDK is not active, no request is sent and the listener gets true at once;
        // collection is still stopped at the end.
        if (SdkUtils.isSdkActive.not()) {
            listenerContainer.onForgetResettableId(true)
        } else {
            val application = applicationContext.applicationContext as Application
            val registry = ServiceLocator.sdkRegistry
            if (registry.application == null) {
                registry.application = application
            }
            val deviceIdTime = registry.deviceIdTimeRepository().getDeviceIdTime()
            val packageName = applicationContext.packageName
            val time = DeviceTimeProvider.getTime(applicationContext)
            // Created on first use and kept in the registry
            val rightToBeForgottenApi = registry.rightToBeForgottenApi
                ?: RightToBeForgottenApi(
                    registry.backgroundExecutor(),
                    registry.sdkConfigRepository()
                ).also { registry.rightToBeForgottenApi = it }
            val sdkConfig = rightToBeForgottenApi.sdkConfigRepository.getConfig()
            // Config values that are missing are passed on to the task as empty strings.
            val rightToBeForgottenUrl = sdkConfig?.rightToBeForgottenUrl ?: ""
            val clientId = sdkConfig?.clientId ?: ""
            val clientSecret = sdkConfig?.clientSecret ?: ""
            Objects.toString(listenerContainer)
            // The request runs on the API's executor, so the listener may be called later and from
            // another thread, after clearStoredState below has already run.
            rightToBeForgottenApi.executor.execute(
                ForgetResettableIdTask(
                    rightToBeForgottenApi,
                    deviceIdTime,
                    clientId,
                    clientSecret,
                    packageName,
                    time,
                    rightToBeForgottenUrl,
                    listenerContainer
                )
            )
            SdkUtils.clearStoredState(applicationContext)
        }
        // This runs on both branches, so every forget request ends by stopping SDK collection.
        stopSdkCollection(context.applicationContext)
    }

    @JvmStatic
    fun startDataCollection(context: Context) {
        val applicationContext = context.applicationContext
        // While the SDK is active and collection is not yet on, a SET_CONSENT task with
        // CONSENT_GIVEN set to true is sent first. It goes through JobScheduler where supported,
        // otherwise through TaskSdkService.
        if (SdkUtils.isSdkActive) {
            val registry = ServiceLocator.sdkRegistry
            val application = applicationContext.applicationContext as Application
            if (registry.application == null) {
                registry.application = application
            }
            RaltatiaSdkInternal.isSdkEnabled()
            if (SdkUtils.isDataCollectionOn(applicationContext).not()) {
                // Records the user's consent before collection starts
                val bundle = Bundle()
                BundleHelper.putExecutionType(bundle, ExecutionType.SET_CONSENT)
                bundle.putBoolean("CONSENT_GIVEN", true)
                val consentApplication = applicationContext.applicationContext as Application
                if (registry.application == null) {
                    registry.application = consentApplication
                }
                if (registry.deviceSdk().isJobSchedulerSupported()) {
                    JobSchedulerTaskExecutorService.schedule(applicationContext, bundle)
                } else {
                    applicationContext.startService(
                        TaskSdkService.createIntent(applicationContext, bundle)
                    )
                }
            }
        }
        // Runs whether or not a consent task was sent; it starts collection only outside the SDK
        // process.
        startDataCollectionIfNeeded(context)
    }

    @JvmStatic
    fun stopDataCollection(context: Context) {
        val applicationContext = context.applicationContext
        // Stored state is cleared before collection is stopped, the same order as in the forget
        // path.
        SdkUtils.clearStoredState(applicationContext)
        stopSdkCollection(context.applicationContext)
    }

    private fun initLibrary(applicationContext: Context, key: String) {
        // Only stores the key through SdkUtils; the SDK itself is not initialised here.
        sdkUtils.storeApiKey(applicationContext, key)
    }

    /**
     * Null and blank values both count as unset here and in hasApiConfigSecret.
     */
    private fun hasApiKey(): Boolean = !apiKey.isNullOrBlank()

    private fun hasApiConfigSecret(): Boolean = !apiConfigSecret.isNullOrBlank()

    @JvmStatic
    fun getResettableId(context: Context): String =
        SdkUtils.getResettableId(
            context.applicationContext
        )

    @JvmStatic
    fun getRunningState(context: Context): String =
        sdk.getRunningState(
            context.applicationContext
        )

    private fun stopSdkCollection(context: Context) {
        sdk.stopDataCollection(context)
    }

    @JvmStatic
    fun isDataCollectionEnabled(context: Context): Boolean {
        val applicationContext = context.applicationContext
        return SdkUtils.isDataCollectionOn(applicationContext)
    }

    @JvmStatic
    fun isSdkProcess(context: Context): Boolean {
        val applicationContext = context.applicationContext
        return SdkUtils.isSdkProcess(applicationContext)
    }
}
