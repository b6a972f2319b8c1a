// Stand-in for the Play Billing Library (com.android.billingclient): ConsumeParams, the purchase token the BillingClient
// stand-in consumes in the in-memory PlayStore stand-in; no real Play Store is reached.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /** The store consumes by token only. */
        public Builder setDeveloperPayload(String developerPayload) {
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
