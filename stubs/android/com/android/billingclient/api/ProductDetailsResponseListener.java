/* Stand-in for Play Billing's ProductDetailsResponseListener (Play Billing needs the Play Store
 * app, which Robolectric lacks): the answer of BillingClient.queryProductDetailsAsync. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> details);
}
