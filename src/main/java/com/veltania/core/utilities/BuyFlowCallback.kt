/*
 * Launches the purchase screen for one product whose details were already loaded.
 * PurchaseManager.buy hands an instance to ensureConnected, which invokes it with a response code
 * once the client is connected. The flow params carry the current analytics account id, encrypted
 * by Helper.encrypt, so the purchase can later be tied back to that account.
 */
package com.veltania.core.utilities

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.utilities.Helper
import com.veltania.core.R
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo

internal class BuyFlowCallback(private val details: ProductDetails, private val manager: PurchaseManager, private val activity: Activity): (Int) -> Unit {
    fun launchFlow(status: Int) {
        val purchaseParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build()
                )
            )
            .setObfuscatedAccountId(Helper.encrypt(AnalyticsManager.accountId.toString()))
            .build()
        val result = manager._billingClient.launchBillingFlow(activity, purchaseParams)
        // ITEM_ALREADY_OWNED counts as success here, so it shows no message. The outcome of the
        // purchase itself arrives later through the PurchasesUpdatedListener that PurchaseManager
        // registers on the client.
        if (result.responseCode != BillingResponseCode.OK && result.responseCode != BillingResponseCode.ITEM_ALREADY_OWNED) {
            manager.dispatchMessage(
                MessageInfo(
                    IconType.ERROR,
                    CoreHelper.getString(R.string.error),
                    "${result.debugMessage} - Code: (${result.responseCode})",
                    arrayOf(R.string.ok),
                    true))
        }
    }

    override fun invoke(p1: Int) {
        launchFlow(p1)
    }
}
