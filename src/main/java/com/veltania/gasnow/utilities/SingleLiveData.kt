/*
 * Turns MutableLiveData into a one-shot event channel. setValue raises the pending flag, and each
 * observer passed to observe is wrapped. The first wrapper to run clears the flag with
 * compareAndSet and forwards the value, so later wrappers and redeliveries of the same value find
 * the flag down and skip it.
 */
package com.veltania.gasnow.utilities

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveData<T> : MutableLiveData<T>() {

    companion object {
        private val tag: String = SingleLiveData::class.java.simpleName
    }

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Log.w(tag, "Multiple observers registered but only one will be notified of changes.")
        }

        // Deliver each value only once
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    fun call() {
        // This still goes through setValue, so the flag is raised and observers receive one null
        // as the event.
        value = null
    }
}
