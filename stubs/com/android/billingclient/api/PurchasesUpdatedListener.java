// Stand-in for the Play Billing Library (com.android.billingclient): PurchasesUpdatedListener, called by the BillingClient
// stand-in with the outcome of the in-memory PlayStore stand-in's purchase flow; no real Play Store is reached.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
