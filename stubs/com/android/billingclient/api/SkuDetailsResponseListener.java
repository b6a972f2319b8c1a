// Stand-in for the Play Billing Library (com.android.billingclient): SkuDetailsResponseListener, called by the BillingClient
// stand-in over the in-memory PlayStore stand-in; no real Play Store is reached.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
