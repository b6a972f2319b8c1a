// Stand-in for the Play Billing Library (com.android.billingclient): BillingClientStateListener, called by the BillingClient
// stand-in over the in-memory PlayStore stand-in; no real Play Store is reached.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
