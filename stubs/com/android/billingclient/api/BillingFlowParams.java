// Stand-in for the Play Billing Library (com.android.billingclient): BillingFlowParams, what the BillingClient stand-in buys
// from the in-memory PlayStore stand-in; no real Play Store is reached.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String developerId;
    String oldSku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** The developer payload of the purchase. */
        public Builder setDeveloperId(String developerId) {
            params.developerId = developerId;
            return this;
        }

        /** The store keeps no accounts. */
        public Builder setAccountId(String accountId) {
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
