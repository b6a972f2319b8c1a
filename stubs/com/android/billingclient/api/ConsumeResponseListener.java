// Stand-in for the Play Billing Library (com.android.billingclient): ConsumeResponseListener, called by the BillingClient
// stand-in over the in-memory PlayStore stand-in; no real Play Store is reached.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
