/* Stand-in for Play Billing's BillingClientStateListener (Play Billing needs the Play Store app,
 * which Robolectric lacks): the outcome of BillingClient.startConnection. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
