/*
 * Runs SDK start-up and collection control in whichever process calls it. Work is sent as Bundles
 * tagged with an ExecutionType, either to JobScheduler or to TaskSdkService. initialiseInternal
 * branches by process: in the main app process it schedules an INITIALISE_SDK task and registers
 * lifecycle observers. In the SDK process it runs InitialisationTask once on the background
 * executor, after which onSdkStartup starts collection if it is switched on. The ServiceLocator
 * registry is the shared state throughout, and several methods first store the Application in it
 * when none is set yet.
 */
package com.raltatia.sdk.domain

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.raltatia.BundleHelper
import com.raltatia.InitialisationTask
import com.raltatia.LifecycleObserverRemover
import com.raltatia.ProcessLifecycleObserver
import com.raltatia.SdkUtils
import com.raltatia.ServiceLocator
import com.raltatia.sdk.data.task.ExecutionType
import com.raltatia.sdk.data.task.JobSchedulerTaskExecutorService
import com.raltatia.sdk.data.task.TaskSdkService
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("TooGenericExceptionCaught")
object RaltatiaSdkInternal {

    /**
     * compareAndSet flips this once, so InitialisationTask is queued at most once even if
     * initialiseInternal is called again or from several threads.
     */
    private val initialisationStarted = AtomicBoolean(false)

    private fun registerLifecycleObservers(
        applicationLifecycleListener: ApplicationLifecycleListener
    ) {
        // Only Error is caught here, so exceptions from the lookup or the registration reach the
        // caller. Both observers are built on the same listener.
        try {
            val lifecycleOwner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
            val registry = ServiceLocator.sdkRegistry
            registry.lifecycleRegistry().register(
                LifecycleObserverRemover(
                    lifecycleOwner,
                    applicationLifecycleListener
                )
            )
            registry.lifecycleRegistry().register(
                ProcessLifecycleObserver(
                    lifecycleOwner,
                    applicationLifecycleListener
                )
            )
        } catch (error: Error) {
            error.localizedMessage
        }
    }

    /**
     * Passed as the completion callback of InitialisationTask. Collection is started, only if the
     * stored setting has it on, before the startup handler is notified.
     */
    internal fun onSdkStartup(context: Context) {
        Objects.toString(context)
        if (SdkUtils.isDataCollectionOn(context)) {
            startDataCollection(context)
        }
        ServiceLocator.sdkRegistry.sdkStartupHandler().onStartup()
    }

    private fun registerProcessObserver(
        applicationLifecycleListener: ApplicationLifecycleListener
    ) {
        // Registers only the LifecycleObserverRemover, whereas registerLifecycleObservers also
        // adds a ProcessLifecycleObserver; this is called after a stop task is sent.
        try {
            val lifecycleOwner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
            val registry = ServiceLocator.sdkRegistry
            registry.lifecycleRegistry().register(
                LifecycleObserverRemover(
                    lifecycleOwner,
                    applicationLifecycleListener
                )
            )
        } catch (error: Error) {
            error.localizedMessage
        }
    }

    fun initialiseInternal(context: Context, apiConfigSecret: String) {
        val application = context.applicationContext as Application

        val registry = ServiceLocator.sdkRegistry
        if (registry.application == null) {
            registry.application = application
        }

        // When the process checker reports that it is disabled, nothing at all runs.
        if (registry.processChecker().isEnabled().not()) {
            return
        }

        // The main process hands the secret to a task under API_KEY, and the SDK process runs
        // initialisation directly; any other process does nothing.
        if (isAppProcess()) {
            val bundle = Bundle()
            BundleHelper.putExecutionType(bundle, ExecutionType.INITIALISE_SDK)
            bundle.putString("API_KEY", apiConfigSecret)
            val taskApplication = context.applicationContext as Application
            if (registry.application == null) {
                registry.application = taskApplication
            }
            // Run the task through JobScheduler where supported, else through the task service
            if (registry.deviceSdk().isJobSchedulerSupported()) {
                JobSchedulerTaskExecutorService.schedule(context, bundle)
            } else {
                context.startService(TaskSdkService.createIntent(context, bundle))
            }
            registerLifecycleObservers(registry.applicationLifecycleListener())
        } else if (SdkUtils.isSdkProcess(context) &&
            initialisationStarted.compareAndSet(false, true)
        ) {
            // The lambda captures the context so that InitialisationTask can call onSdkStartup for
            // this process when it finishes.
            val initialisationComplete = { onSdkStartup(context) }
            // Submitting while holding the registry's monitor orders this against other code that
            // locks the same registry object.
            synchronized(registry) {
                registry.backgroundExecutor().execute(
                    InitialisationTask(
                        registry,
                        apiConfigSecret,
                        initialisationComplete
                    )
                )
            }
        }
    }

    fun isAppProcess(): Boolean {
        val processChecker = ServiceLocator.sdkRegistry.processChecker()
        // Compares the current process name with the main process name reported by the same
        // checker.
        return processChecker.currentProcessName() == processChecker.mainProcessName()
    }

    fun startDataCollection(context: Context) {
        // Nothing is scheduled while sdkSettings reports the SDK disabled.
        if (isSdkEnabled()) {
            val registry = ServiceLocator.sdkRegistry
            val bundle = Bundle()
            BundleHelper.putExecutionType(bundle, ExecutionType.INITIALISE_TASKS)
            val application = context.applicationContext as Application
            if (registry.application == null) {
                registry.application = application
            }
            if (registry.deviceSdk().isJobSchedulerSupported()) {
                JobSchedulerTaskExecutorService.schedule(context, bundle)
            } else {
                context.startService(TaskSdkService.createIntent(context, bundle))
            }
        }
    }

    /**
     * Unlike startDataCollection, the STOP_MONITORING task is sent without checking isSdkEnabled.
     */
    fun stopDataCollection(context: Context) {
        val registry = ServiceLocator.sdkRegistry
        val bundle = Bundle()
        BundleHelper.putExecutionType(bundle, ExecutionType.STOP_MONITORING)
        val application = context.applicationContext as Application
        if (registry.application == null) {
            registry.application = application
        }
        if (registry.deviceSdk().isJobSchedulerSupported()) {
            JobSchedulerTaskExecutorService.schedule(context, bundle)
        } else {
            context.startService(TaskSdkService.createIntent(context, bundle))
        }
        registerProcessObserver(registry.applicationLifecycleListener())
    }

    fun isSdkEnabled(): Boolean {
        val registry = ServiceLocator.sdkRegistry
        return registry.sdkSettings().isEnabled()
    }
}
