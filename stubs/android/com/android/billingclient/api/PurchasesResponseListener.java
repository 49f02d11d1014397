/* Stand-in for Play Billing's PurchasesResponseListener (Play Billing needs the Play Store app,
 * which Robolectric lacks): the answer of BillingClient.queryPurchasesAsync. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
