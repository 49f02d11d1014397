/* Stand-in for Play Billing's PurchaseHistoryResponseListener (Play Billing needs the Play Store
 * app, which Robolectric lacks): the answer of BillingClient.queryPurchaseHistoryAsync. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records);
}
