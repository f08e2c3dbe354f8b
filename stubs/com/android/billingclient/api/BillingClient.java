// Stand-in for Google Play Billing's client library, which no registry here serves: only what
// com.ixrivio.lift3d.Licence calls. See BillingClient for how the stand-in answers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

// The store answers unpaid: it connects, owns no purchase, has the details of any product asked
// for, and its purchase flow ends as cancelled by the user. Only a test adds to owned.
public class BillingClient {

    public static final class ProductType { public static final String INAPP = "inapp"; }

    public static final class BillingResponseCode { public static final int OK = 0, USER_CANCELED = 1; }

    public static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener l) {
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        if (ProductType.INAPP.equals(p.productType)) list.addAll(owned);
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (int i = 0; i < p.products.size(); i++) list.add(new ProductDetails());
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    // The flow "shows" and the user backs out of it: the listener hears so afterwards.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
            new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled by the user"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void endConnection() {}
}
