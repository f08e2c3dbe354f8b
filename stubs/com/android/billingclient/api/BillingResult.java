// Stand-in for Google Play Billing's client library, which no registry here serves: only what
// com.ixrivio.lift3d.Licence calls. See BillingClient for how the stand-in answers.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String message;

    BillingResult(int code, String message) { this.code = code; this.message = message; }

    public int getResponseCode() { return code; }
    public String getDebugMessage() { return message; }
}
