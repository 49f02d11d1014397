/* Stand-in for Play Billing's PurchasesUpdatedListener (Play Billing needs the Play Store app,
 * which Robolectric lacks): purchases made or failed in a purchase flow (purchases null when there
 * are none). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
