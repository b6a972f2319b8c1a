/*
 * Wraps an IabHelper to set up Google Play in-app billing, and turns its asynchronous listener
 * results into ResultCallback calls that carry BillingErrorCodes and, for queries and consumes,
 * maps keyed by BillingKeys. init, directly or through initAndQuerySkuDetails, must run first:
 * each query, purchase and consume method returns without any callback while no helper exists.
 * Each operation hands the helper a listener whose result a private handler or inline block
 * converts into exactly one callback. The helper's IabAsyncInProgressException becomes an
 * immediate onFailure on the calling thread. Purchase flows are launched with REQUEST_CODE, and
 * handleActivityResult forwards activity results to the helper.
 */
package com.lanrato.riversdk.functions.googleplay.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.CheckUtils;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.functions.googleplay.BillingErrorCodes;
import com.lanrato.riversdk.functions.googleplay.BillingKeys;
import com.lanrato.riversdk.functions.googleplay.billing.lib.IabHelper;
import com.lanrato.riversdk.functions.googleplay.billing.lib.IabResult;
import com.lanrato.riversdk.functions.googleplay.billing.lib.Inventory;
import com.lanrato.riversdk.functions.googleplay.billing.lib.Purchase;
import com.lanrato.riversdk.functions.googleplay.billing.lib.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GooglePlayBillingApi {

    public static final String  TAG              = "GooglePlayBillingApi";
    /**
     * Set only by a successful setup and reset by dispose. dispose checks it, so a helper whose
     * setup failed is never disposed.
     */
    private AtomicBoolean       setupDone        = new AtomicBoolean(false);
    /**
     * Assigned by init before setup completes, so it is non-null while setup is pending or after
     * setup failed. The null checks elsewhere only tell whether init has ever run.
     */
    private IabHelper           iabHelper        = null;

    /**
     * In-app and subscription flows both use this one request code, so results of both kinds
     * arrive under the same value.
     */
    public static final int     REQUEST_CODE     = 1888;

    /**
     * Throws IllegalArgumentException for an empty key or null callback. Each call disposes any
     * earlier IabHelper and builds a new one in its place. On failure the callback gets ERR_INIT
     * with "[response]:message", e.g. response 3 gives "[3]:" followed by the message.
     */
    public void init(Context context, String google_api_key, final ResultCallback<Integer> callback) {
        LogHelper.d(TAG, "init google_api_key = " + google_api_key);
        // Only the key and callback are checked. A null context fails at getApplicationContext
        // with a NullPointerException.
        if (CheckUtils.isEmpty(google_api_key) || callback == null) {
            throw new IllegalArgumentException("google api key or callback is null!");
        }

        // Only the application context goes to the helper and the listener, so neither holds on to
        // an Activity the caller passes in.
        final Context appContext = context.getApplicationContext();

        // Releases a helper from an earlier successful setup before the field is overwritten, and
        // resets setupDone so this new setup can set it again.
        dispose();
        iabHelper = new IabHelper(appContext, google_api_key);
        iabHelper.enableDebugLogging(true);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A null result counts as a setup failure; the message is the string resource
                // looked up by the name r1_gp_init_exception.
                if (result == null) {
                    String msg = ResourceUtils.getString(appContext, "r1_gp_init_exception");
                    callback.onFailure(BillingErrorCodes.ERR_INIT, msg);
                } else if (result.isFailure()) {
                    LogHelper.d(TAG, "onIabSetupFinished code = " + result.getResponse() + " msg = " + result.getMessage());
                    String msg = "[" + result.getResponse() + "]:" + result.getMessage();
                    callback.onFailure(BillingErrorCodes.ERR_INIT, msg);
                } else {
                    // compareAndSet leaves the flag true when an earlier setup has already set
                    // it.
                    setupDone.compareAndSet(false, true);
                    callback.onSuccess(BillingErrorCodes.INIT_SUCCESS_CODE);
                }
            }
        });
    }

    public void queryInventory(Context context, final String productId, final ResultCallback<Map<String, Object>> callback) {
        // This return comes before the argument check, so with no helper even an empty productId
        // produces neither an exception nor a callback.
        if (iabHelper == null) {
            return;
        }

        LogHelper.d(TAG, "queryInventory productId = " + productId);
        if (CheckUtils.isEmpty(productId) || callback == null) {
            throw new IllegalArgumentException("product id or callback is null!");
        }

        final Context appContext = context.getApplicationContext();

        // The one product goes in the in-app sku list. The subscription list is null, which is the
        // reverse of querySubscriptionInventory.
        List<String> moreSkus = new ArrayList<>();
        moreSkus.add(productId);

        try {
            iabHelper.queryInventoryAsync(true, moreSkus, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    handleInventoryResult(appContext, productId, result, inventory, callback);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "queryInventory IabAsyncInProgressException e:" + e.getMessage());
            callback.onFailure(BillingErrorCodes.ERR_QUERY, e.getMessage());
        }
    }


    /**
     * Checks run in order: null result, then failed result or missing inventory, then unknown
     * product, and only then the success map is built. Each path makes exactly one callback call.
     */
    private void handleInventoryResult(Context context, String productId, IabResult result, Inventory inventory,
                                       final ResultCallback<Map<String, Object>> callback) {
        if (result == null) {
            LogHelper.e(TAG, "onQueryInventoryFinished result is null!");
            final String msg = ResourceUtils.getString(context, "r1_gp_query_exception");
            callback.onFailure(BillingErrorCodes.ERR_QUERY, msg);

        } else if (result.isFailure() || inventory == null) {
            LogHelper.d(TAG, "onQueryInventoryFinished result response = " + result.getResponse() + " msg = " + result.getMessage());
            final String msg = "[" + result.getResponse() + "]:" + result.getMessage();
            callback.onFailure(BillingErrorCodes.ERR_QUERY, msg);
        } else if (inventory.getSkuDetails(productId) == null) {
            final String msg = ResourceUtils.getString(context, "r1_gp_product_id_not_exists");
            callback.onFailure(BillingErrorCodes.ERR_QUERY, msg);
        } else {
            // All owned purchases come back, not only those for productId. For example, owning
            // in-app items A and B while querying A puts both in PURCHASE_LIST. Purchases of any
            // other item type are dropped by the filter below.
            List<Purchase> purchasedList = inventory.getAllPurchases();
            List<Purchase> purchaseList = new ArrayList<>();
            Map<String, Object> purchaseData = new HashMap<>();
            // A null or empty list leaves purchaseList empty, which selects HAS_CONSUME false and
            // omits PURCHASE_LIST.
            if (purchasedList != null && purchasedList.size() > 0) {
                LogHelper.d(TAG, "onQueryInventoryFinished purchasedList size = " + purchasedList.size());
                for (int i = 0; i < purchasedList.size(); i++) {
                    Purchase purchase = purchasedList.get(i);
                    if ("inapp".equals(purchase.getItemType())) {
                        purchaseList.add(purchase);
                    }
                }
            }
            // Owned in-app purchases are added when any exist. SKU_DETAIL is always set, since the
            // product was found.
            if (purchaseList.size() > 0) {
                purchaseData.put(BillingKeys.HAS_CONSUME, true);
                purchaseData.put(BillingKeys.PURCHASE_LIST, purchaseList);
            } else {
                purchaseData.put(BillingKeys.HAS_CONSUME, false);
            }
            purchaseData.put(BillingKeys.SKU_DETAIL, inventory.getSkuDetails(productId));

            callback.onSuccess(purchaseData);
        }
    }

    public void launchPurchaseFlow(Activity activity, final String purchaseSku, String orderId, final ResultCallback<Purchase> listener) {
        if (iabHelper == null) {
            return;
        }

        LogHelper.d(TAG, "launchPurchaseFlow purchaseSku = " + purchaseSku + " orderId = " + orderId);
        // Unlike the query methods, bad arguments here only log a warning: no exception and no
        // callback, so a caller waiting on listener hears nothing.
        if (CheckUtils.isEmpty(purchaseSku) || listener == null) {
            LogHelper.w(TAG, "launchPurchaseFlow purchaseSku or callback is null!");
            return;
        }

        // An order id is required. It is passed through as the helper call's last argument.
        if (CheckUtils.isEmpty(orderId)) {
            LogHelper.w(TAG, "launchPurchaseFlow orderId is null!");
            return;
        }

        // The application context is kept only for the resource lookups in handlePurchaseResult.
        final Context appContext = activity.getApplicationContext();
        try {
            // The outcome goes through handlePurchaseResult, which the subscription flow shares,
            // so both map failures the same way.
            iabHelper.launchPurchaseFlow(activity, purchaseSku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    handlePurchaseResult(appContext, result, purchase, listener);
                }
            }, orderId);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "launchPurchaseFlow IabAsyncInProgressException e : " + e.getMessage());
            // A flow already in progress in the helper ends this call with ERR_PURCHASE and the
            // exception message.
            listener.onFailure(BillingErrorCodes.ERR_PURCHASE, e.getMessage());
        }
    }

    /**
     * Maps a purchase outcome to one listener call. A null result gives ERR_PURCHASE with
     * localized text, and success passes the Purchase through. A cancellation carries the bare
     * message. Any other failure is prefixed, e.g. response 7 with message "m" gives ERR_PURCHASE
     * "[7]:m".
     */
    private void handlePurchaseResult(Context context, IabResult result, Purchase purchase, final ResultCallback<Purchase> listener) {
        if (result == null) {
            final String msg = ResourceUtils.getString(context, "r1_gp_billing_exception");
            listener.onFailure(BillingErrorCodes.ERR_PURCHASE, msg);
        } else if (result.isFailure()) {
            // responses 1 and -1005 are reported as a cancelled purchase
            if (result.getResponse() == 1
                || result.getResponse() == -1005) {
                listener.onFailure(BillingErrorCodes.ERR_CANCELLED, result.getMessage());
            } else {
                final String msg = "[" + result.getResponse() + "]:" + result.getMessage();
                listener.onFailure(BillingErrorCodes.ERR_PURCHASE, msg);
            }
        } else {
            // The purchase is handed on as the helper supplied it; it is not checked for null
            // here.
            listener.onSuccess(purchase);
        }
    }

    public void consumePurchases(Context context, final List<Purchase> purchaseList, final ResultCallback<Map<String, Object>> listener) {
        // No helper means no consume and no callback.
        if (iabHelper == null) {
            return;
        }

        LogHelper.d(TAG, "consumeAsync purchaseList size = " + CheckUtils.getSize(purchaseList));
        // A null or empty list, or a null listener, ends the call with only a log line.
        if (purchaseList == null || purchaseList.size() == 0 || listener == null) {
            LogHelper.d(TAG, "consumeAsync purchaseList or callback is null!");
            return;
        }

        final Context appContext = context.getApplicationContext();
        try {
            iabHelper.consumeAsync(purchaseList, new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    // A missing or empty result list is the only ERR_CONSUME reported from the
                    // listener. Any non-empty list goes to onSuccess, even when every consume
                    // failed.
                    if (results == null || results.size() == 0) {
                        String msg = ResourceUtils.getString(appContext, "r1_gp_consume_exception");
                        listener.onFailure(BillingErrorCodes.ERR_CONSUME, msg);
                    } else {
                        // Failed purchases are map keys with their IabResult as value. Keys use
                        // Purchase's equals and hashCode, so two equal purchases share one entry.
                        Map<Object, Object> failurePurchaseMap = new HashMap<>();
                        List<Purchase> consumePurchaseList = new ArrayList<>();
                        // Each result is paired with the purchase at the same index, so purchases
                        // must be index-aligned with results and at least as long.
                        int len = results.size();
                        for (int i = 0; i < len; i++) {
                            IabResult result = results.get(i);
                            Purchase purchase = purchases.get(i);
                            if (result.isFailure()) {
                                LogHelper.w(TAG, "consumeAsync onConsumeMultiFinished fail purchase = " + purchase.toString());
                                LogHelper.w(TAG, "consumeAsync onConsumeMultiFinished fail code = " + result.getResponse() + " msg = " + result.getMessage());
                                failurePurchaseMap.put(purchase, result);
                            } else {
                                consumePurchaseList.add(purchase);
                            }
                        }
                        // For example, three purchases where only the second fails give
                        // CONSUME_SUCC_LIST [p1, p3] and CONSUME_FAIL_MAP {p2: its result}.
                        Map<String, Object> consumeData = new HashMap<>();
                        consumeData.put(BillingKeys.CONSUME_FAIL_MAP, failurePurchaseMap);
                        consumeData.put(BillingKeys.CONSUME_SUCC_LIST, consumePurchaseList);
                        listener.onSuccess(consumeData);
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "consumeAsync IabAsyncInProgressException e:" + e.getMessage());
            // An operation already in progress gives ERR_CONSUME with the exception message, and
            // the batch is not attempted.
            listener.onFailure(BillingErrorCodes.ERR_CONSUME, e.getMessage());
        }
    }

    public void consumePurchase(Context context, final Purchase purchase, final ResultCallback<Purchase> listener) {
        if (iabHelper == null) {
            return;
        }

        // A null purchase or listener ends the call with only a log line, and no callback is made.
        if (purchase == null || listener == null) {
            LogHelper.d(TAG, "consumeAsync purchase or callback is null!");
            return;
        }

        final Context appContext = context.getApplicationContext();
        try {
            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    // Either a null result or a null purchase from the helper gives the localized
                    // r1_gp_consume_exception message.
                    if ((result == null) || (purchase == null)) {
                        String msg = ResourceUtils.getString(appContext, "r1_gp_consume_exception");
                        listener.onFailure(BillingErrorCodes.ERR_CONSUME, msg);
                    } else {
                        if (result.isFailure()) {
                            LogHelper.w(TAG, "consumeAsync onConsumeFinished code = " + result.getResponse()
                                + " msg = " + result.getMessage());
                            String msg = "[" + result.getResponse() + "]:" + result.getMessage();
                            listener.onFailure(BillingErrorCodes.ERR_CONSUME, msg);
                        } else {
                            // This purchase is the listener's parameter, which shadows the
                            // method's own purchase argument, so the helper's instance is what the
                            // caller receives.
                            listener.onSuccess(purchase);
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "consumeAsync IabAsyncInProgressException e:" + e.getMessage());
            listener.onFailure(BillingErrorCodes.ERR_CONSUME, e.getMessage());
        }
    }

    /**
     * Every activity result goes to the helper without filtering on REQUEST_CODE here. The
     * activity argument is unused. Before init this does nothing.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispose() {
        // While setup is pending or has failed, the helper is left untouched and the field keeps
        // its reference.
        if (null != iabHelper && setupDone.get()) {
            iabHelper.disposeWhenFinished();
            setupDone.set(false);
        }
    }


    /**
     * Runs init and then querySkuDetails with the same listener. Init failures are forwarded
     * unchanged, and the Integer success code is dropped. An empty key or a null listener still
     * makes init throw IllegalArgumentException before any asynchronous work starts.
     */
    public void initAndQuerySkuDetails(final Context context, String google_api_key, final List<String> skuList,
                                       final ResultCallback<JSONObject> listener) {
        final Context appContext = context.getApplicationContext();
        init(appContext, google_api_key, new ResultCallback<Integer>() {
            @Override
            public void onError(int errorCode, String error, Map<String, Object> extraMessage) {
                listener.onError(errorCode, error, extraMessage);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                listener.onFailure(errorCode, error);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            // The sku query starts only after setup succeeds, so it runs against the helper this
            // init just created.
            @Override
            public void onSuccess(Integer response) {
                querySkuDetails(appContext, skuList, listener);
            }
        });
    }

    /**
     * On success, returns a JSON object keyed by sku that holds each found item's raw JSON from
     * getJson. Unknown skus are logged and left out, so an empty object means none matched.
     * Failures carry only the result message, without the "[response]" prefix used elsewhere.
     */
    public void querySkuDetails(final Context context, final List<String> skuArray, final ResultCallback<JSONObject> listener) {
        // No helper means no query and no callback, even if skuArray is empty.
        if (iabHelper == null) {
            return;
        }

        try {
            final Context appContext = context.getApplicationContext();
            // skuArray goes in as the in-app list, and the subscription list is null. The same
            // list is read again in the loop below.
            iabHelper.queryInventoryAsync(true, skuArray, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // A null result or inventory is checked before isFailure here, so both give
                    // the localized message rather than a response code.
                    if ((result == null) || (inv == null)) {
                        String msg = ResourceUtils.getString(appContext, "r1_gp_query_exception");
                        listener.onFailure(BillingErrorCodes.ERR_QUERY, msg);
                    } else {
                        if (result.isFailure()) {
                            LogHelper.d(TAG, "---onQueryInventoryFinished---result:" + result.getMessage());
                            listener.onFailure(BillingErrorCodes.ERR_QUERY, result.getMessage());
                        } else {
                            JSONObject returnObj = new JSONObject();
                            // Each requested sku is looked up in turn. A sku listed twice is
                            // written twice to the same key, and the later put replaces the
                            // earlier one.
                            for (int m = 0; m < skuArray.size(); m++) {
                                String sku = skuArray.get(m);
                                SkuDetails skudetails = inv.getSkuDetails(sku);

                                if (skudetails == null) {
                                    LogHelper.e(TAG, "---onQueryInventoryFinished---sku=" + sku + " skuDetails is null!!!!\uff0ccheck your skuid");
                                } else {
                                    // If put throws, the exception is printed and that sku is
                                    // skipped, so the result can lack a found sku without any
                                    // failure callback.
                                    try {
                                        returnObj.put(sku, skudetails.getJson());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            listener.onSuccess(returnObj);
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            listener.onFailure(BillingErrorCodes.ERR_QUERY, e.getMessage());
        }
    }

    /**
     * Returns false with no helper; otherwise the method defers to the helper, whatever the setup
     * state.
     */
    public boolean isSubscriptionsSupported() {
        if (iabHelper != null) {
            return iabHelper.subscriptionsSupported();
        } else {
            return false;
        }
    }

    /**
     * True once a setup has succeeded, until dispose.
     */
    public boolean isReady() {
        return setupDone.get();
    }

    /**
     * Works like queryInventory, but the product goes in the subscription sku list and the in-app
     * list is null.
     */
    public void querySubscriptionInventory(Context context, final String productId, final ResultCallback<Map<String, Object>> callback) {
        if (iabHelper == null) {
            return;
        }

        LogHelper.d(TAG, "querySubscriptionInventory productId = " + productId);
        if (CheckUtils.isEmpty(productId) || callback == null) {
            // As in queryInventory, this throw is reached only after a helper exists.
            throw new IllegalArgumentException("product id or callback is null!");
        }

        final Context appContext = context.getApplicationContext();

        List<String> moreSkus = new ArrayList<>();
        moreSkus.add(productId);

        try {
            iabHelper.queryInventoryAsync(true, null, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    handleSubscriptionInventoryResult(appContext, productId, result, inventory, callback);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "querySubscriptionInventory IabAsyncInProgressException e:" + e.getMessage());
            callback.onFailure(BillingErrorCodes.ERR_QUERY, e.getMessage());
        }
    }

    /**
     * Applies the same checks and failure messages as handleInventoryResult. On success the map
     * always has HAS_CONSUME false and no PURCHASE_LIST, whether or not the subscription is owned.
     */
    private void handleSubscriptionInventoryResult(Context context, String productId, IabResult result, Inventory inventory, final ResultCallback<Map<String, Object>> callback) {
        if (result == null) {
            LogHelper.e(TAG, "onQuerySubscriptionInventoryFinished result is null!");
            final String msg = ResourceUtils.getString(context, "r1_gp_query_exception");
            callback.onFailure(BillingErrorCodes.ERR_QUERY, msg);
        } else if (result.isFailure() || inventory == null) {
            LogHelper.d(TAG, "onQuerySubscriptionInventoryFinished result response = " + result.getResponse() + " msg = " + result.getMessage());
            final String msg = "[" + result.getResponse() + "]:" + result.getMessage();
            callback.onFailure(BillingErrorCodes.ERR_QUERY, msg);
        } else if (inventory.getSkuDetails(productId) == null) {
            final String msg = ResourceUtils.getString(context, "r1_gp_product_id_not_exists");
            callback.onFailure(BillingErrorCodes.ERR_QUERY, msg);
        } else {

            Map<String, Object> purchaseData = new HashMap<>();
            purchaseData.put(BillingKeys.HAS_CONSUME, false);
            purchaseData.put(BillingKeys.SKU_DETAIL, inventory.getSkuDetails(productId));

            callback.onSuccess(purchaseData);
        }
    }

    /**
     * Applies the same argument checks and silent returns as launchPurchaseFlow, but starts the
     * helper's subscription flow. Its outcome goes through handlePurchaseResult, so cancellations
     * and failures map the same way.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, final String subscriptionId, String orderId, final ResultCallback<Purchase> listener) {
        if (iabHelper == null) {
            return;
        }

        LogHelper.d(TAG, "launchSubscriptionPurchaseFlow purchaseSku = " + subscriptionId + " orderId = " + orderId);
        if (CheckUtils.isEmpty(subscriptionId) || listener == null) {
            LogHelper.w(TAG, "launchSubscriptionPurchaseFlow purchaseSku or callback is null!");
            return;
        }

        if (CheckUtils.isEmpty(orderId)) {
            LogHelper.w(TAG, "launchSubscriptionPurchaseFlow orderId is null!");
            return;
        }

        final Context appContext = activity.getApplicationContext();
        try {
            // The same REQUEST_CODE as in-app purchases is used, so handleActivityResult treats
            // both flows alike.
            iabHelper.launchSubscriptionPurchaseFlow(activity, subscriptionId, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    handlePurchaseResult(appContext, result, purchase, listener);
                }
            }, orderId);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "launchSubscriptionPurchaseFlow IabAsyncInProgressException e : " + e.getMessage());
            listener.onFailure(BillingErrorCodes.ERR_PURCHASE, e.getMessage());
        }
    }

}
