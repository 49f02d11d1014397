/*
 * Singleton that owns the Play Billing client for one-time premium purchases and turns each paid
 * purchase into a later premium expiration date. initialize must run first: it sets the
 * product-to-months map and the client, connects, reconciles purchases the user already owns,
 * restores the account id and then calls Listener.onInitialized. queryProducts and buy both go
 * through ensureConnected with callback objects. New purchases come back through
 * purchasesUpdatedListener, are acknowledged, credited once per token, logged and then consumed,
 * so the same product can be bought again. User messages go to onMessage when it is set, otherwise
 * to the listener.
 */
package com.veltania.core.utilities

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.entities.Account
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.entities.Info
import com.veltania.adnow.entities.LogInfo
import com.veltania.adnow.utilities.ApplicationException
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.core.CoreSettings
import com.veltania.core.R
import com.veltania.core.entities.CoreConsts
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.core.entities.Product
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PurchaseManager {
    interface Listener {
        fun onInitialized(purchaseManager: PurchaseManager, exception: Exception?)
        fun onMessage(messageInfo: MessageInfo)
    }
    companion object {
        /**
         * The JvmName renames the generated getter so it does not clash with the explicit
         * getInstance() below.
         */
        @get:JvmName("instanceValue")
        val instance = PurchaseManager()
        fun getInstance() = instance
        private val TAG = PurchaseManager::class.java.simpleName

        /**
         * Receives every purchase update from the client. Only PURCHASED items move on to
         * acknowledgement. PENDING ones only get an information message; a later initialize
         * acknowledges them if they are by then PURCHASED and still unacknowledged.
         */
        private fun handlePurchasesUpdated(
                    purchaseManager: PurchaseManager,
                    billingResult: BillingResult,
                    purchases: MutableList<Purchase>?) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // An OK result with a null list is ignored without any message.
                    purchases?.forEach {
                        Log.v(TAG, "onPurchasesUpdated: (${it.orderId} - ${it.products.first()}) - purchaseState: ${it.purchaseState}")
                        when (it.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> purchaseManager.acknowledge(it)
                            Purchase.PurchaseState.PENDING -> {
                                purchaseManager.dispatchMessage(MessageInfo(R.string.information, R.string.transaction_pending))
                            }
                            else -> {
                                purchaseManager.dispatchMessage(MessageInfo(IconType.ERROR, CoreHelper.getString(R.string.error),
                                        "${billingResult.debugMessage} - State: (${it.purchaseState})",
                                        arrayOf(R.string.ok), true))
                            }
                        }
                    }
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    purchaseManager.dispatchMessage(MessageInfo(R.string.information, R.string.transaction_cancelled))
                }
                BillingClient.BillingResponseCode.ERROR -> {
                    purchaseManager.dispatchMessage(MessageInfo(R.string.information, R.string.transaction_rejected))
                }
                else -> {
                    purchaseManager.dispatchMessage(MessageInfo(IconType.ERROR, CoreHelper.getString(R.string.error),
                            "${billingResult.debugMessage} - Code: (${billingResult.responseCode})", arrayOf(R.string.ok), true))
                }
            }
        }

        /**
         * Runs on the acknowledgement callback. A non-OK result changes nothing. The stored token
         * set makes crediting idempotent: a token already present is skipped, so the same purchase
         * never adds months twice.
         */
        private fun onAcknowledged(purchase: Purchase, purchaseManager: PurchaseManager, billingResult: BillingResult) {
            Log.v(TAG, "acknowledgePurchase: (${purchase.orderId} - ${purchase.products.first()}) - responseCode: ${billingResult.responseCode}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (!CoreSettings.purchaseTokens().contains(purchase.purchaseToken)) {
                    // The stored set is copied into a new HashSet and written back with
                    // setPurchaseTokens rather than changed in place.
                    val purchaseTokens = HashSet(CoreSettings.purchaseTokens())
                    purchaseTokens.add(purchase.purchaseToken)
                    CoreSettings.setPurchaseTokens(purchaseTokens)
                    // Months come from the map given to initialize. An unknown product adds 0
                    // months, but its token is still recorded.
                    val months = purchaseManager._productIdMonths[purchase.products.first()] ?: 0
                    val purchaseExpirationDate = AnalyticsSettings.premiumVersionExpirationDate
                    val now = Date(purchase.purchaseTime)
                    // Extends a still running premium period, otherwise starts from the purchase time
                    val initialDate = if (purchaseExpirationDate == null || purchaseExpirationDate.before(now))
                        now
                    else
                        purchaseExpirationDate
                    val expirationDate = Helper.addMonths(initialDate, months)
                    AnalyticsSettings.premiumVersionExpirationDate = expirationDate
                    AnalyticsManager.instance.logEvent("Buy for %d months".format(Locale.getDefault(), months))
                    val dateFormat = Info.getDateFormat()
                    // The logged value is "oldExpiry-newExpiry", or only the new expiry when there
                    // was none, both in Info's date format.
                    val from = if (purchaseExpirationDate == null)
                        ""
                    else
                        "%s-".format(dateFormat.format(purchaseExpirationDate))
                    val data = "$from${dateFormat.format(expirationDate)}"
                    val countryCode = AnalyticsSettings.locationInfo?.countryCode
                    val logInfo = LogInfo()
                    logInfo.platform = DevicePlatform.ANDROID
                    logInfo.countryCode = countryCode
                    logInfo.value = data
                    logInfo.data = purchaseManager.toPurchaseRecord(purchase)
                    AnalyticsManager.instance.logInfo(logInfo)
                    // Consuming comes only after the purchase has been credited and logged, and
                    // that lets the product be bought again. onConsumed only logs the consume
                    // outcome.
                    val consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    purchaseManager._billingClient.consumeAsync(consumeParams) { billingResult, _ -> onConsumed(purchase, billingResult, purchaseManager) }
                    // The thank-you text shows the stored expiration in the device's short date
                    // format. onUpdate then notifies the app.
                    purchaseManager.dispatchMessage(MessageInfo(IconType.INFORMATION, CoreHelper.getString(R.string.thank_you),
                            CoreHelper.getString(R.string.features_expiration, DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(AnalyticsSettings.premiumVersionExpirationDate!!)),
                            arrayOf(R.string.ok), true))
                    purchaseManager.onUpdate?.invoke()
                }
            }
        }

        private fun onConsumed(purchase: Purchase, consumeBillingResult: BillingResult, purchaseManager: PurchaseManager) {
            Log.v(TAG, "consumeAsync: (${purchase.orderId} - ${purchase.products.first()}) - responseCode: ${consumeBillingResult.responseCode}")
        }
    }
    /**
     * Registered on the client in initialize, and forwards every purchase update to the companion
     * handler together with this instance.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        handlePurchasesUpdated(this, billingResult, purchases)
    }
    private var listener: Listener? = null
    /**
     * Set only by initialize. Reading it earlier throws, which is why queryProducts checks
     * isInitialized first.
     */
    internal lateinit var _billingClient: BillingClient
    /**
     * Maps each product id to the number of premium months it grants. Its keys are also the full
     * list of products that ProductDetailsCallback queries.
     */
    internal lateinit var _productIdMonths: Map<String, Int>
    internal var productDetails: ProductDetails? = null
    var onUpdate: (() -> Unit)? = null
    var onMessage: ((MessageInfo) -> Unit)? = null

    private fun acknowledge(purchase: Purchase) {
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        _billingClient.acknowledgePurchase(acknowledgeParams) { billingResult -> onAcknowledged(purchase, this, billingResult) }
    }

    /**
     * Copies the fields of a billing Purchase into the app's own Purchase entity for the log. Only
     * the first product id is kept.
     */
    private fun toPurchaseRecord(inAppPurchaseData: Purchase): com.veltania.core.entities.Purchase {
        val purchase = com.veltania.core.entities.Purchase()
        purchase.packageName = inAppPurchaseData.packageName
        purchase.productId = inAppPurchaseData.products.first()
        purchase.orderId = inAppPurchaseData.orderId
        purchase.token = inAppPurchaseData.purchaseToken
        purchase.obfuscatedAccountId = inAppPurchaseData.accountIdentifiers?.obfuscatedAccountId
        purchase.time = inAppPurchaseData.purchaseTime
        purchase.state = inAppPurchaseData.purchaseState
        return purchase
    }

    // Tries the API URLs in turn; a failure moves on to the next one unless it came from the main URL
    private fun fetchPurchaseInfo(productId: String, purchaseToken: String): JSONObject {
        // Returns the result of the last attempt: the parsed server JSON on HTTP 200, otherwise an
        // object with status "Error" and a description. An empty object comes back only if the URL
        // list is empty. The calls block, so the caller runs this on Dispatchers.IO.
        var result: JSONObject? = null
        for (apiUrlString in CoreConsts.CORE_API_URLS) {
            // Each entry is a format pattern that takes the endpoint name and the product id. The
            // token is appended as the t query parameter.
            val url = "${apiUrlString.format("PurchaseInfo", productId)}&t=$purchaseToken"
            val connection = URL(url).openConnection() as HttpsURLConnection
            try {
                connection.sslSocketFactory = SSLHelper.getSslSocketFactory()
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Accept-Encoding", "gzip")
                connection.setRequestProperty("Content-Type", "application/json")
                // Reading responseCode sends the request, so the socket factory, timeouts and
                // headers must be set before this line.
                if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val contentEncoding = connection.getHeaderField("Content-Encoding")
                    val inputStream = if (contentEncoding != null && contentEncoding == "gzip")
                            GZIPInputStream(connection.inputStream)
                        else
                            connection.inputStream
                    val reader = inputStream.bufferedReader()
                    val text = reader.use { it.readText() }
                    inputStream.close()
                    result = JSONObject(text)
                    break
                }
                else {
                    result = JSONObject()
                    result.put("status", "Error")
                    result.put("description", "Invalid response code: ${connection.responseCode}")
                    // Both error paths stop at the main URL but go on to the next entry for any
                    // other URL, so the error returned comes from the last URL tried.
                    if (apiUrlString == CoreConsts.CORE_API_URL)
                        break
                }
            }
            catch (ex: Exception) {
                Log.v(TAG, ex.localizedMessage ?: "")
                result = JSONObject()
                result.put("status", "Error")
                result.put("description", ex)
                if (apiUrlString == CoreConsts.CORE_API_URL)
                    break
            }
            finally {
                // Runs on every path, including after a break.
                connection.disconnect()
            }
        }
        return result ?: JSONObject()
    }

    /**
     * When the client is already connected, the callback runs at once with OK. Otherwise a
     * connection is started and BillingSetupListener later passes on the setup code. Either way
     * the callback gets a code and must check it itself.
     */
    private fun ensureConnected(callback: (billingResult: Int) -> Unit) {
        if (_billingClient.connectionState != BillingClient.ConnectionState.CONNECTED)
            _billingClient.startConnection(BillingSetupListener(callback, this))
        else
            callback(BillingClient.BillingResponseCode.OK)
    }

    internal fun dispatchMessage(messageInfo: MessageInfo) {
        // onMessage takes priority, and the listener only hears messages while onMessage is null.
        // Until initialize's connection callback stores the listener, messages reach only
        // onMessage.
        onMessage?.invoke(messageInfo) ?: listener?.onMessage(messageInfo)
    }

    /**
     * Decrypts an account id taken from a purchase or from the server, and adopts it only if it
     * differs from the current one. UUID.fromString throws on text that is not a UUID; the server
     * path catches this and records it in Crashlytics.
     */
    private fun applyAccountId(account: Account, encryptedAccountId: String) {
        val accountId = Helper.decrypt(encryptedAccountId)
        if (!Helper.equals(account.id.toString(), accountId)) {
            account.id = UUID.fromString(accountId)
            account.anonymousCode = accountId
            AnalyticsSettings.account = account
        }
    }

    /**
     * Does nothing until queryProducts has loaded productDetails. Otherwise it connects if needed
     * and launches the flow through BuyFlowCallback.
     */
    fun buy(activity: Activity) {
        productDetails?.let {
            ensureConnected(BuyFlowCallback(it, this, activity))
        }
    }

    /**
     * Replaces the map and the client on every call. onInitialized is reported only after the
     * purchase reconciliation below has finished, and sometimes only after a server round trip.
     */
    fun initialize(context: Context, listener: Listener, productIdMonths: Map<String, Int>) {
        this._productIdMonths = productIdMonths
        _billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()

        ensureConnected { _ ->
            this.listener = listener
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            _billingClient.queryPurchasesAsync(queryPurchasesParams) { _, purchases ->
                var encryptedAccountId: String? = null
                // Already acknowledged purchases are consumed so they can be bought again, and
                // unacknowledged PURCHASED ones go through acknowledge, which credits them. The
                // account id kept is the one from the last purchase in the list.
                purchases.forEach {
                    Log.v(TAG, "queryPurchasesAsync: (${it.orderId} - $it)")
                    // An empty developerPayload, or one holding the literal text null, falls back
                    // to the account identifiers on the purchase.
                    encryptedAccountId = if (it.developerPayload.isNullOrEmpty() || it.developerPayload == "null")
                            it.accountIdentifiers?.obfuscatedAccountId
                        else
                            it.developerPayload
                    if (it.isAcknowledged) {
                        val consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(it.purchaseToken)
                                .build()
                        _billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                            Log.v(TAG, "consumeAsync: (${it.orderId} - ${it.products.first()}) - responseCode: ${billingResult.responseCode}")
                        }
                    }
                    else if (it.purchaseState == Purchase.PurchaseState.PURCHASED)
                        acknowledge(it)
                }
                val account = AnalyticsSettings.account
                Log.v(TAG, "account: ${account.id} - isTemporary: ${account.isTemporary}")
                // Only a temporary account is replaced. The id is looked up first on the current
                // purchases, then through the server using the first purchase history record. With
                // neither, the account is left unchanged.
                if (account.isTemporary)
                    if (encryptedAccountId != null) {
                        applyAccountId(account, encryptedAccountId!!)
                        listener.onInitialized(this, null)
                    }
                    else
                        _billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, list ->
                            val purchaseHistoryRecord = list?.firstOrNull()
                            if (purchaseHistoryRecord != null) {
                                Log.v(TAG, "queryPurchaseHistoryAsync -$purchaseHistoryRecord")
                                // The server call is blocking network I/O, so it runs on the IO
                                // dispatcher, and onInitialized is then called from that
                                // background thread.
                                CoroutineScope(Dispatchers.IO).launch {
                                    val result = fetchPurchaseInfo(purchaseHistoryRecord.products.first(), purchaseHistoryRecord.purchaseToken)
                                    // A status other than "OK" becomes an ApplicationException
                                    // passed to onInitialized. An OK reply whose id cannot be
                                    // applied is only recorded in Crashlytics and still reports a
                                    // null exception.
                                    val exception = if (result.getString("status") == "OK") {
                                        encryptedAccountId = result.getString("obfuscatedAccountId")
                                        encryptedAccountId?.let { aId ->
                                            try {
                                                applyAccountId(account, aId)
                                            }
                                            catch (ex: Exception) {
                                                FirebaseCrashlytics.getInstance().log(purchaseHistoryRecord.purchaseToken)
                                                FirebaseCrashlytics.getInstance().log(result.toString())
                                                FirebaseCrashlytics.getInstance().recordException(ex)
                                            }
                                        }
                                        null
                                    }
                                    else
                                        ApplicationException(result.getString("description"))
                                    listener.onInitialized(this@PurchaseManager, exception)
                                }
                            }
                            else
                                listener.onInitialized(this, null)
                        }
                else
                    listener.onInitialized(this, null)
            }
        }
    }

    /**
     * Returns false without querying when initialize has not run. True only means the query was
     * started; the product reaches the callback later.
     */
    fun queryProducts(callback: (product: Product?) -> Unit): Boolean {
        if (!::_billingClient.isInitialized)
            return false
        else {
            ensureConnected(ProductDetailsCallback(callback, this))
            return true
        }
    }

    fun terminate() {
        _billingClient.endConnection()
    }
}
