/*
 * Answers the page's licence messages from the billing client. handle creates one Licence per
 * message, and its constructor connects to the store. When setup finishes, a status request
 * queries owned in-app purchases; a buy request first fetches the product's details and then
 * launches the purchase flow, whose end comes back through onPurchasesUpdated. Every outcome,
 * including setup failure, a failed query and a disconnect, goes through answer, which lets only
 * the first through, closes the connection and hands the JSON reply to done.
 */
package com.ixrivio.lift3d;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

// The licence is one in-app product, owned through the store. Each licence message gets its own
// connection to the store and exactly one answer, {licensed, error?}.
final class Licence implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * The one product id that the buy query asks for and that owns accepts; the test builds its
     * purchases from it.
     */
    static final String PRODUCT = "lift3d_licence";

    private final Activity activity;
    private final boolean buy;
    private final Consumer<JSONObject> done;
    private final BillingClient client;
    /**
     * Set by the first answer, so later callbacks, such as a disconnect after the reply, are
     * dropped.
     */
    private boolean answered;

    // {op:"status"} answers from the owned purchases; {op:"buy"} runs the purchase flow first.
    static void handle(Activity activity, JSONObject m, Consumer<JSONObject> done) {
        // Only an op of exactly "buy" buys; any other op, or none (optString then gives an empty
        // string), is a status request.
        new Licence(activity, "buy".equals(m.optString("op")), done);
    }

    private Licence(Activity activity, boolean buy, Consumer<JSONObject> done) {
        this.activity = activity;
        this.buy = buy;
        this.done = done;
        // The client reports purchase-flow results to this object, so the flow's end reaches
        // onPurchasesUpdated and not the query callbacks.
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Connecting comes last because setup may finish inside this call, as the BillingClient
        // shown here does, and then every field must already be set.
        client.startConnection(this);
    }

    @Override public void onBillingSetupFinished(BillingResult r) {
        if (r.getResponseCode() != BillingResponseCode.OK) { answer(false, "store: " + r.getDebugMessage()); return; }
        if (!buy) {
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(),
                (q, owned) -> {
                    if (q.getResponseCode() == BillingResponseCode.OK) answer(owns(owned), null);
                    else answer(false, "store: " + q.getDebugMessage());
                });
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT).setProductType(ProductType.INAPP).build();
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
            (q, details) -> {
                // A null or empty details list means the store does not know PRODUCT, and without
                // details no flow can be built.
                if (q.getResponseCode() != BillingResponseCode.OK || details == null || details.isEmpty()) {
                    answer(false, "store: no product " + PRODUCT);
                    return;
                }
                BillingFlowParams flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details.get(0)).build())).build();
                // The flow's end arrives in onPurchasesUpdated.
                BillingResult f = client.launchBillingFlow(activity, flow);
                // On OK nothing is answered yet; the reply waits for onPurchasesUpdated.
                if (f.getResponseCode() != BillingResponseCode.OK) answer(false, "store: " + f.getDebugMessage());
            });
    }

    @Override public void onBillingServiceDisconnected() {
        answer(false, "store: disconnected");
    }

    @Override public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        // USER_CANCELED becomes the bare error "cancelled"; every other failure gets the "store: "
        // prefix used on the other paths.
        int code = r.getResponseCode();
        // OK with only a pending purchase still answers false, with no error.
        if (code == BillingResponseCode.OK) answer(owns(purchases), null);
        else answer(false, code == BillingResponseCode.USER_CANCELED ? "cancelled" : "store: " + r.getDebugMessage());
    }

    // Licensed only by a purchase that is complete, not pending, and holds this app's product.
    private static boolean owns(List<Purchase> purchases) {
        if (purchases != null)
            for (Purchase p : purchases)
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.getProducts().contains(PRODUCT))
                    return true;
        return false;
    }

    /**
     * Synchronized so that checking and setting answered happen together and two callbacks cannot
     * both reply; done also runs under this lock.
     */
    private synchronized void answer(boolean licensed, String error) {
        if (answered) return;
        answered = true;
        client.endConnection();
        JSONObject r = new JSONObject();
        try {
            r.put("licensed", licensed);
            // putOpt leaves out a null error, so a successful status reply is just
            // {"licensed":false} or {"licensed":true}.
            r.putOpt("error", error);
        } catch (Exception ignored) {}
        done.accept(r);
    }
}
