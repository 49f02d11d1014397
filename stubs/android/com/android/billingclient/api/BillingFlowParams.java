/* Stand-in for Play Billing's BillingFlowParams (Play Billing needs the Play Store app, which
 * Robolectric lacks): the product to buy and the obfuscated account id the purchase is to carry. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final ProductDetails productDetails;
    final String obfuscatedAccountId;

    private BillingFlowParams(ProductDetails productDetails, String obfuscatedAccountId) {
        this.productDetails = productDetails;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private ProductDetails productDetails;
        private String obfuscatedAccountId;

        private Builder() {}

        /** The stand-in flow buys one product: the first of the list. */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            productDetails = list.get(0).productDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) { this.obfuscatedAccountId = obfuscatedAccountId; return this; }

        public BillingFlowParams build() {
            if (productDetails == null) throw new IllegalArgumentException("Details of the products must be provided.");
            return new BillingFlowParams(productDetails, obfuscatedAccountId);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;

            private Builder() {}

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }
}
