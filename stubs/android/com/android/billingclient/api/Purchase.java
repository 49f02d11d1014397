/* Stand-in for Play Billing's Purchase (Play Billing needs the Play Store app, which Robolectric
 * lacks). The stand-in BillingClient never makes one: only a test constructs it and hands it to
 * BillingClient.setPurchaseForTest. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final String packageName;
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    AccountIdentifiers accountIdentifiers;

    /**
     * Built from separate fields here; Play Billing builds a Purchase from the purchase's JSON and
     * signature.
     */
    public Purchase(String packageName, String productId, String orderId, String purchaseToken, long purchaseTime, int purchaseState) {
        this.packageName = packageName;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public String getPackageName() { return packageName; }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public String getOrderId() { return orderId; }

    public String getPurchaseToken() { return purchaseToken; }

    public long getPurchaseTime() { return purchaseTime; }

    public int getPurchaseState() { return purchaseState; }

    /** The account id the purchase flow was given, once the flow has ended with this purchase. */
    public AccountIdentifiers getAccountIdentifiers() { return accountIdentifiers; }

    public String getDeveloperPayload() { return ""; }

    /**
     * Always false here, even after acknowledgePurchase has answered OK.
     */
    public boolean isAcknowledged() { return false; }

    @Override public String toString() { return "Purchase{" + productId + ", order " + orderId + ", state " + purchaseState + "}"; }
}
