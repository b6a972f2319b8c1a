// Stand-in for the Play Billing Library (com.android.billingclient): Purchase, a purchase read from the in-memory
// PlayStore stand-in's signed purchase JSON; no real Play Store is reached.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    /**
     * Returns the JSON purchaseState as stored, so 0 for this store's purchases, whereas the Play
     * Billing Library maps it to a Purchase.PurchaseState constant, PURCHASED for anything but a
     * pending state.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
