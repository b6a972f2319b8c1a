// Stand-in for the Play Billing Library (com.android.billingclient): BillingClient, over the in-memory PlayStore stand-in;
// no real Play Store is reached. Listeners are called synchronously, in the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing in this stub. In the library, build() throws IllegalArgumentException
         * unless pending purchases are enabled and a listener is set; this stub's build() checks
         * neither.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Ready when the device has the Play Store's billing service, else BILLING_UNAVAILABLE. */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ready = !context.getPackageManager().queryIntentServices(bind, 0).isEmpty();
        listener.onBillingSetupFinished(ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Null when a call may go on; SERVICE_DISCONNECTED when not ready or the store disconnects (PlayStore.disconnectOnce()). */
    private BillingResult disconnected() {
        if (ready && PlayStore.get().takeDisconnect()) {
            ready = false;
            stateListener.onBillingServiceDisconnected();
        }
        return ready ? null : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = disconnected();
        if (result != null) {
            return new Purchase.PurchasesResult(result, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        for (String[] purchase : PlayStore.get().purchases(skuType)) {
            purchases.add(purchase(purchase[1], purchase[2]));
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = disconnected();
        if (result != null) {
            listener.onSkuDetailsResponse(result, null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String json : PlayStore.get().skuDetails(params.type, params.skus)) {
                details.add(new SkuDetails(json));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /** Runs the store's purchase flow; its outcome (and a flow that could not start) goes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = disconnected();
        if (result == null) {
            result = new BillingResult(PlayStore.get().buy(context.getPackageName(), params.skuDetails.getSku(),
                    params.skuDetails.getType(), params.developerId, params.oldSku), "");
        }
        if (result.getResponseCode() != BillingResponseCode.OK) {
            listener.onPurchasesUpdated(result, null);
            return result;
        }
        // The activity argument is never used: the answer is taken straight from PlayStore,
        // whereas the library starts the store's purchase screen from that activity.
        Intent answer = PlayStore.get().answerPurchase();
        int code = answer.getIntExtra("RESPONSE_CODE", BillingResponseCode.ERROR);
        listener.onPurchasesUpdated(new BillingResult(code, ""), code != BillingResponseCode.OK ? null
                : Collections.singletonList(purchase(answer.getStringExtra("INAPP_PURCHASE_DATA"),
                        answer.getStringExtra("INAPP_DATA_SIGNATURE"))));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = disconnected();
        listener.onConsumeResponse(result != null ? result
                : new BillingResult(PlayStore.get().consume(params.purchaseToken), ""), params.purchaseToken);
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        }
        // Only the subscriptions feature counts as supported here; the library asks the store
        // about each feature type.
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    private static Purchase purchase(String json, String signature) {
        try {
            return new Purchase(json, signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
