/* Stand-in for Play Billing's BillingClient (Play Billing needs the Play Store app, which
 * Robolectric lacks). It answers unpaid: it connects at once, lists each product asked for at one
 * stand-in price, has no purchases and no purchase history, and a purchase flow ends as cancelled
 * by the user. Only a test's own call to setPurchaseForTest makes the next purchase flow for that
 * product end in a purchase. Callbacks come on the main looper. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    /** The price every product is listed at: 1.99 EUR. */
    static final long PRICE_MICROS = 1_990_000L;
    static final String PRICE_CURRENCY = "EUR";

    private static Purchase purchaseForTest;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> ownedTokens = new HashSet<>();
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /** For tests only: the next purchase flow for this purchase's product ends with it (null: none). */
    public static synchronized void setPurchaseForTest(Purchase purchase) { purchaseForTest = purchase; }

    private static synchronized Purchase takePurchaseForTest(String productId) {
        Purchase purchase = purchaseForTest;
        if (purchase == null || !purchase.getProducts().contains(productId)) return null;
        purchaseForTest = null;
        return purchase;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public int getConnectionState() { return connectionState; }

    public void startConnection(BillingClientStateListener stateListener) {
        connectionState = ConnectionState.CONNECTED;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { connectionState = ConnectionState.CLOSED; }

    /**
     * Always answers OK with an empty list, whether or not connected and even after a purchase
     * flow has ended in a purchase; Play Billing lists the purchases the user owns.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    /**
     * Every product asked for is listed, whatever its id or type; Play Billing leaves out products
     * it does not know.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(PRICE_CURRENCY));
        String formattedPrice = format.format(PRICE_MICROS / 1_000_000.0);
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            details.add(new ProductDetails(product.productId, new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice)));
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** The flow "opens"; it then ends as cancelled, or with the test's purchase for this product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown.
        if (connectionState != ConnectionState.CONNECTED) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        Purchase purchase = takePurchaseForTest(params.productDetails.getProductId());
        mainHandler.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                purchase.accountIdentifiers = new AccountIdentifiers(params.obfuscatedAccountId);
                ownedTokens.add(purchase.getPurchaseToken());
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), new ArrayList<>(Collections.singletonList(purchase)));
            }
        });
        return result(BillingResponseCode.OK);
    }

    /**
     * Only answers; the Purchase's isAcknowledged stays false here, while Play Billing reports an
     * acknowledged purchase as acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean owned = ownedTokens.contains(params.purchaseToken);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(
                result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned = ownedTokens.remove(params.purchaseToken);
        mainHandler.post(() -> responseListener.onConsumeResponse(
                result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "Stand-in billing: code " + responseCode);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * Does nothing, and build never checks that it was called; Play Billing's build throws
         * without it.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
