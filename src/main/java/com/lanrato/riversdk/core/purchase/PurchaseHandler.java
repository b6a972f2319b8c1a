/*
 * Defines what a store handler provides: a name, init and onActivityResult must be implemented,
 * while two store method sets, the legacy billing v3 set and the Play Billing Library set, default
 * to doing nothing and never calling back. A handler overrides only the set it serves, so a caller
 * using the other set on it gets no answer at all. Both readiness checks report false unless
 * overridden.
 */
package com.lanrato.riversdk.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.callback.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Base of the store purchase handlers. Each store method is a no-op here; a handler overrides its own set.
 */
public abstract class PurchaseHandler {

    public abstract String getName();

    public abstract void init(Context context);

    /**
     * Activity results reach a handler only through this method, so a flow that opens a store
     * screen finishes only if the caller forwards them.
     */
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    // Legacy (billing v3) set

    public void setup(Context context, PlatformInfo.PlatformConfig config, PurchaseCallback<Integer> callback) {
    }

    public void queryPurchases(Context context, String itemType, PurchaseCallback<List<StorePurchaseData>> callback) {
    }

    public void queryProductDetails(Context context, String skuKey, PurchaseCallback<PurchaseProductDetails> callback) {
    }

    public void purchase(Activity activity, PurchaseRequest request, PurchaseCallback<StorePurchaseData> callback) {
    }

    public void consumePurchases(Context context, List<StorePurchaseData> purchases, PurchaseCallback<Map<String, Object>> callback) {
    }

    /**
     * The only store method here declared to throw, so its callers must handle Exception.
     */
    public void processPurchase(Context context, StorePurchaseData storePurchase, PurchaseCallback<StorePurchaseData> callback) throws Exception {
    }

    public void queryPurchaseDetails(Context context, List<String> productIdList, PurchaseCallback<JSONObject> callback) {
    }

    public boolean isServiceReady() {
        return false;
    }

    public void queryProductInfo(Context context, String skuKey, PurchaseCallback<PurchaseProductDetails> callback) {
    }

    public void purchaseSubscription(Activity activity, PurchaseRequest request, PurchaseCallback<StorePurchaseData> callback) {
    }

    public void release(Context context) {
    }

    // Play Billing Library (V9) set

    public void initBilling(Context context, PlatformInfo.PlatformConfig config, ResultCallback<Integer> resultCallback) {
    }

    /**
     * Shares its name and first parameters with the legacy queryPurchases; because
     * PurchaseCallback extends ResultCallback, an argument typed as PurchaseCallback selects the
     * legacy overload, and a caller must hold the callback as a ResultCallback to reach this one.
     */
    public void queryPurchases(Context context, String skuType, ResultCallback<List<StorePurchaseData>> callback) {
    }

    public void queryProductDetails(Context context, String productId, ResultCallback<PurchaseProductDetails> callback) {
    }

    public void launchPurchase(Activity context, PurchaseRequest purchaseInfo, ResultCallback<StorePurchaseData> resultCallback) {
    }

    public void consumePurchaseList(Context context, List<StorePurchaseData> storePurchaseDataList, ResultCallback<Map<String, Object>> resultCallback) {
    }

    public void consumePurchase(Context context, StorePurchaseData storePurchaseData, ResultCallback<StorePurchaseData> resultCallback) {
    }

    public void querySkuDetailsInApp(Context context, List<String> productIdList, ResultCallback<JSONObject> resultCallback) {
    }

    public void querySkuDetails(Context context, int purchaseType, List<String> productIdList, ResultCallback<JSONObject> resultCallback) {
    }

    public boolean isBillingReady() {
        return false;
    }

    public void queryProductDetailsSafe(Context context, String productId, ResultCallback<PurchaseProductDetails> callback) {
    }

    /**
     * The same overload rule applies here: an argument typed as PurchaseCallback selects the
     * legacy purchase above instead.
     */
    public void purchase(Activity activity, PurchaseRequest payRequestBase, ResultCallback<StorePurchaseData> rc) {
    }

    public void dispose(Context context) {
    }
}
