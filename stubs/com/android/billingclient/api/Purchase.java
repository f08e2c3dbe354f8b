// Stand-in for Google Play Billing's client library, which no registry here serves: only what
// com.ixrivio.lift3d.Licence calls. See BillingClient for how the stand-in answers.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState { public static final int PURCHASED = 1, PENDING = 2; }

    private final String product;
    private final int state;

    // For tests: a purchase of one product in the given PurchaseState.
    public Purchase(String product, int state) { this.product = product; this.state = state; }

    public List<String> getProducts() { return Collections.singletonList(product); }
    public int getPurchaseState() { return state; }
}
