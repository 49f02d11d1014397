/* Stand-in for Play Billing's PurchaseHistoryRecord (Play Billing needs the Play Store app, which
 * Robolectric lacks): a past purchase (the stand-in history is always empty). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryRecord {
    List<String> getProducts();

    String getPurchaseToken();
}
