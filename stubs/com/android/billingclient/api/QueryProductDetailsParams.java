// Stand-in for Google Play Billing's client library, which no registry here serves: only what
// com.ixrivio.lift3d.Licence calls. See BillingClient for how the stand-in answers.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products = List.of();
        public Builder setProductList(List<Product> list) { products = list; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        private Product() {}

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setProductId(String id) { return this; }
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(); }
        }
    }
}
