/* Stand-in for Play Billing's AcknowledgePurchaseResponseListener (Play Billing needs the Play
 * Store app, which Robolectric lacks): the answer of BillingClient.acknowledgePurchase. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
