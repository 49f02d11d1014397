/* Stand-in for Play Billing's ConsumeResponseListener (Play Billing needs the Play Store app,
 * which Robolectric lacks): the answer of BillingClient.consumeAsync. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
