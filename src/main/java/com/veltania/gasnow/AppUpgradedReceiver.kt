/*
 * Reacts to the app being replaced by an update by restarting or stopping RaltatiaSdk data
 * collection, depending on the consent flag that LorveRia reports at that moment.
 */
package com.veltania.gasnow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.raltatia.sdk.domain.RaltatiaSdk
import com.lorveria.LorveRia

class AppUpgradedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the package-replaced broadcast is handled; any other action reaching this receiver
        // does nothing.
        if (Intent.ACTION_MY_PACKAGE_REPLACED == intent.action) {
            // Consent is read fresh on each upgrade, so whatever was stored before the update
            // decides whether collection resumes.
            if (LorveRia.getSinglespotConsent(context)) {
                val key =
                    "/w+UU/joOASUiFchEvLeNrrCxyqUIuhUEK8pHZenpdAnycxF32blwQHz/e+WbwS+KeUNfQVXdC0RekvCBRIVpVYqQOnrEdMwssVWcIAEt7jRTPvem8LM6dgD6lSPxE9Ef/nBKSI9gy5+f8epD+Gv0wPn7cuMuGRstJuO7t5pzZEuerKGmk5plWC3w9kSuwTkilx/s5Ze7sY3uPjmHu+D7IFBOX10/lLOUPAGdYnU+TLjjhakAd8JLuYi8pbIZpLwH5VmrNJvr5XW7uxlyjyt3hXV7BC5gIJa9fXU/0yHbKeDJyaF03IKSInnRGOyuxzcHLK+bTcxLbdgKBfwXwDNDd4tTAS4jToTL1OOferkGC096RxLjYFxNoGQu+QP8/d43Bve1j1xjMcOpSEVM+L6C2ZMEKP9PXXqlDWZ+KLhQHcEK9udbcmu3lEQ9zIrfUKZor8kRQZUBSLftjGL0BmrNVON7YJE0zKkkzD4mdLsmTuU3LEzvxQJbw5oytJnebhZteea8f4TyizVyciwiWF1lxvYbimRdK2OZkKUJFmRW1X1Uz3yJRPwLyIoIu+HgYU5GrYnyfN/SyH/ypIaywYURJVz24NkpOi4Cu2CoA813Do="
                // The SDK is initialized with the embedded key before collection is started.
                RaltatiaSdk.initialize(context, key)
                RaltatiaSdk.startDataCollection(context)
            }
            else {
                // Without consent, collection is explicitly stopped rather than merely not
                // started.
                RaltatiaSdk.stopDataCollection(context)
            }
        }
    }
}
