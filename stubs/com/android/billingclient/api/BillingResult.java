// Stand-in for the Play Billing Library (com.android.billingclient): BillingResult, the answer code and debug message of
// the BillingClient stand-in over the in-memory PlayStore stand-in; no real Play Store is reached.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
