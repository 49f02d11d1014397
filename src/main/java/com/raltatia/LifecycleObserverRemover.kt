/*
 * A callable that, when invoked, detaches the application lifecycle listener from the process
 * lifecycle, and does nothing when no owner was given.
 */
package com.raltatia

import androidx.lifecycle.ProcessLifecycleOwner
import com.raltatia.sdk.domain.ApplicationLifecycleListener

class LifecycleObserverRemover(
    private val lifecycleOwner: ProcessLifecycleOwner?,
    private val lifecycleListener: ApplicationLifecycleListener
) : () -> Unit {
    override fun invoke() {
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleListener)
    }
}
