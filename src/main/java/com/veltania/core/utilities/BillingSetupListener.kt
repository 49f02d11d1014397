/*
 * Turns the result of a Play Billing connection attempt into a plain response code for a waiting
 * callback. When setup did not succeed, it first shows an error message through PurchaseManager.
 * PurchaseManager.ensureConnected hands an instance to startConnection, so the callback runs once
 * setup finishes, whatever the outcome.
 */
package com.veltania.core.utilities

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.veltania.core.R
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo

class BillingSetupListener(private val callback: (billingResult: Int) -> Unit, private val manager: PurchaseManager) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Every branch forwards the raw response code, so the callback decides for itself whether
        // to go on. Only OK skips the error message, and BILLING_UNAVAILABLE gets a fixed text
        // instead of the library's debug message.
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> callback(billingResult.responseCode)
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                manager.dispatchMessage(MessageInfo(IconType.ERROR, CoreHelper.getString(R.string.error),
                        "Billing unavailable!", arrayOf(R.string.ok), true))
                callback(billingResult.responseCode)
            }
            else -> {
                manager.dispatchMessage(MessageInfo(IconType.ERROR, CoreHelper.getString(R.string.error),
                        "${billingResult.debugMessage} - Code: (${billingResult.responseCode})", arrayOf(R.string.ok), true))
                callback(billingResult.responseCode)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
