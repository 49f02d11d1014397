/*
 * Loads store details for the configured one-time products and hands the first one to the caller
 * as a Product, or null on failure. PurchaseManager.queryProducts passes an instance to
 * ensureConnected. When it is invoked with the connection result, queryDetails builds one INAPP
 * entry per key of _productIdMonths. The asynchronous answer lands in onDetailsLoaded, which also
 * stores the details on the manager, where buy needs them before it can launch a purchase flow.
 */
package com.veltania.core.utilities

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.veltania.core.R
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.core.entities.Product

internal class ProductDetailsCallback(private val callback: (product: Product?) -> Unit, private val manager: PurchaseManager): (Int) -> Unit {
    companion object {
        private fun onDetailsLoaded(purchaseManager: PurchaseManager, callback: (product: Product?) -> Unit, billingResult: BillingResult, productDetailsItems: MutableList<ProductDetails>) {
            when (billingResult.responseCode) {
                BillingResponseCode.OK -> {
                    // Only the first returned item is used, even when several product ids were
                    // queried. An empty list triggers no callback at all, but productDetails is
                    // still reset to null.
                    val productDetails = productDetailsItems.firstOrNull()
                    if (productDetails != null)
                        // A product without one-time offer details gets an empty price. An id
                        // missing from the map counts as 0 months.
                        callback(Product(
                            productDetails.productId,
                            productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: "",
                            purchaseManager._productIdMonths[productDetails.productId] ?: 0))
                    purchaseManager.productDetails = productDetails
                }
                // A dropped service connection and any other failure both show a message and
                // report null. productDetails keeps whatever value it had before.
                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    purchaseManager.dispatchMessage(MessageInfo(IconType.ERROR, CoreHelper.getString(R.string.error),
                            "Service disconnected!", arrayOf(R.string.ok), true))
                    callback(null)
                }
                else -> {
                    purchaseManager.dispatchMessage(MessageInfo(IconType.ERROR, CoreHelper.getString(R.string.error),
                            "${billingResult.debugMessage} - Code: (${billingResult.responseCode})", arrayOf(R.string.ok), true))
                    callback(null)
                }
            }
        }
    }

    fun queryDetails(status: Int) {
        // A failed connection skips the query and reports null straight away, without a message of
        // its own, because BillingSetupListener already showed one.
        if (status == BillingClient.BillingResponseCode.OK) {
            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            manager._productIdMonths.forEach {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it.key)
                        .setProductType(BillingClient.ProductType.INAPP).build())
            }
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
            manager._billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) { billingResult, productDetailsItems ->
                Companion.onDetailsLoaded(manager, callback, billingResult, productDetailsItems) }
        }
        else
            callback(null)
    }

    override fun invoke(p1: Int) {
        queryDetails(p1)
    }
}
