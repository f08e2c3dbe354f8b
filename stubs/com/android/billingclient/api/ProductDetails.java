// Stand-in for Google Play Billing's client library, which no registry here serves: only what
// com.ixrivio.lift3d.Licence calls. See BillingClient for how the stand-in answers.
package com.android.billingclient.api;

public final class ProductDetails {
    ProductDetails() {}
}
