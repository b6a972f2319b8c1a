package com.lanrato.riversdk.functions.googleplay.billing.manager;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.CheckUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.functions.googleplay.BillingErrorCodes;
import com.lanrato.riversdk.functions.googleplay.BillingKeys;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient
 * and caches temporary states/data if needed.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String LOG_TAG = "BillingManager";
    private String publicKey = "";

    private static final int SUCCESS_CODE = 1;

    private static final String INIT_TASK = "INIT_TASK";
    private static final String QUERY_PURCHASE_TASK = "QUERY_PURCHASE_TASK";
    private static final String QUERY_PRODUCT_TASK = "QUERY_PRODUCT_TASK";
    private static final String QUERY_PRODUCT_LIST_TASK = "QUERY_PRODUCT_LIST_TASK";
    private static final String LAUNCH_FLOW_TASK = "LAUNCH_FLOW_TASK";
    private static final String CONSUME_TASK = "CONSUME_TASK";


    // We need to keep {Task-ResponseCode} pairs to ensure don't retry more than specified times !!!
    private final Map<Pair<String,Integer>, Integer> retryCounts = new HashMap<>();

    // Context
    private Context appContext;

    // Purchase Callback
    private ResultCallback<Purchase> purchaseCallback;

    // The Google Play Billing Library code
    BillingClient billingClient;

    // Status of service connection.
    private boolean serviceConnected;

    // The current SkuDetail for this in-app purchase flow
    private SkuDetails currentSkuDetails;

    public BillingManager() {

    }

    public void init(final Context context, String pubKey, final ResultCallback<Integer> callback) {
        // Check whether if it is necessary to re-initialize the billing manager.
        if (billingClient != null && serviceConnected && billingClient.isReady()) {
            LogHelper.d(LOG_TAG, "Already setup.");
            callback.onSuccess(SUCCESS_CODE);
            return;
        }

        LogHelper.d(LOG_TAG, "Creating Billing client.");
        final Context applicationContext = context.getApplicationContext();
        publicKey = pubKey;
        billingClient = BillingClient.newBuilder(applicationContext)
                .enablePendingPurchases()
                .setListener(this).build();

        LogHelper.d(LOG_TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Task(INIT_TASK) {
            @Override
            public void run() {
                if (null == params) {
                    LogHelper.e(LOG_TAG, "startServiceConnection billingResult is null!!!");
                    callback.onFailure(BillingErrorCodes.ERR_INIT,
                            ResourceUtils.getString(applicationContext, "r1_gp_init_exception"));
                    return;
                }

                BillingResult billingResult = (BillingResult) params;
                if (isSuccess(billingResult)) {
                    LogHelper.e(LOG_TAG, "startServiceConnection success!!!");
                    callback.onSuccess(SUCCESS_CODE);
                } else {
                    String errorMsg = BillingError.messageOf(billingResult.getResponseCode());
                    errorMsg = "[" + billingResult.getResponseCode() + "]:" + errorMsg;
                    LogHelper.e(LOG_TAG, "startServiceConnection failed!!! msg=" + errorMsg);
                    callback.onFailure(BillingErrorCodes.ERR_INIT, errorMsg);
                }
            }
        });
    }

    private void startServiceConnection(final Task task) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogHelper.d(LOG_TAG, "Setup finished. Response code: "
                        + (billingResult == null ? "null" : billingResult.getResponseCode()));
                LogHelper.d(LOG_TAG, "Setup finished. Response debugMsg: "
                        + (billingResult == null ? "null" : billingResult.getDebugMessage()));
                if (isSuccess(billingResult)) {
                    LogHelper.d(LOG_TAG, "Setup successful. Continue the next step.");
                    // Update flag to know state of the service later.
                    serviceConnected = true;
                }
                if (null != task) {
                    LogHelper.d(LOG_TAG, "Setup finished. the next task is " + task.getTag());
                    task.setParams(billingResult);
                    task.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                serviceConnected = false;
            }
        });
    }

    /*
     * Handle the result of a purchase flow and report it to the purchase callback.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult, @Nullable List<Purchase> purchases) {
        LogHelper.d(LOG_TAG, "Purchase Updated. Response code: "
                + (billingResult == null ? "null" : billingResult.getResponseCode()));
        LogHelper.d(LOG_TAG, "Purchase Updated. Response msg: "
                +  (billingResult == null ? "null" : billingResult.getDebugMessage()));
        LogHelper.d(LOG_TAG, "Purchase Updated. purchases list: "
                + CheckUtils.toLogString(purchases));

        if (null == purchaseCallback) {
            return;
        }

        if (null == billingResult) {
            LogHelper.w(LOG_TAG, "Purchase Updated. billingResult is null!!!");
            purchaseCallback.onFailure(BillingErrorCodes.ERR_PURCHASE,
                    ResourceUtils.getString(appContext, "r1_gp_billing_exception"));
            return;
        }

        if (!isSuccess(billingResult)) {
            String errorMsg ;
            if (CheckUtils.isNotEmpty(billingResult.getDebugMessage())) {
                errorMsg = billingResult.getDebugMessage();
            } else {
                errorMsg = BillingError.messageOf(billingResult.getResponseCode());
            }

            errorMsg = "[" + billingResult.getResponseCode() + "]:" + errorMsg;
            LogHelper.w(LOG_TAG, "Purchase Updated. billingResult is failed!!! msg=" + errorMsg);
            purchaseCallback.onFailure(BillingErrorCodes.ERR_PURCHASE, errorMsg);
            return;
        }

        if (null == purchases || purchases.size() == 0) {
            LogHelper.w(LOG_TAG, "Purchase Updated. billingResult is failed!!! purchases list is empty!!!");
            purchaseCallback.onFailure(BillingErrorCodes.ERR_PURCHASE,
                    ResourceUtils.getString(appContext, "r1_gp_billing_exception"));
            return;
        }

        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }

    }

    /**
     * Check the purchase against the current SKU and verify its signature <BR>
     * @param purchase the purchase to handle
     */
    private void handlePurchase(Purchase purchase) {
        // ignore purchases of other SKUs than the one being bought
        if (!purchase.getSku().equals(currentSkuDetails.getSku())) {
            LogHelper.w(LOG_TAG, "handlePurchase purchase reult purcaseSku not equals query sku!!!");
            return;
        }

        if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            String msg =  "Got a purchase: " + purchase.toString() + "; but signature is bad; "
                    + "please rechecked your RSA_KEY!!!";
            LogHelper.w(LOG_TAG, msg);
            if (null != purchaseCallback) {
                purchaseCallback.onFailure(BillingErrorCodes.ERR_PURCHASE, msg);
            }
            return;
        }

        // The report to user.
        if (null != purchaseCallback) {
            LogHelper.i(LOG_TAG, "Purchase Updated. onSuccess!!!");
            purchaseCallback.onSuccess(purchase);
        }
    }

    /**
     * Query purchase list for inapp items.
     */
    public void queryInAppPurchases(Context context, final ResultCallback<List<Purchase>> callback) {
        queryPurchases(context, BillingClient.SkuType.INAPP, callback);
    }

    /**
     * Query purchase lists for subscription items.
     */
    public void querySubsPurchases(Context context, final ResultCallback<List<Purchase>> callback) {
        queryPurchases(context, BillingClient.SkuType.SUBS, callback);
    }

    private void queryPurchases(Context context, final @BillingClient.SkuType String itemType, final ResultCallback<List<Purchase>> callback) {
        LogHelper.i(LOG_TAG, context, itemType, callback);
        final Context applicationContext = context.getApplicationContext();
        executeServiceRequest(context, new Task(QUERY_PURCHASE_TASK) {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                Purchase.PurchasesResult result = billingClient.queryPurchases(itemType);
                LogHelper.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                onQueryPurchasesFinished(applicationContext, this, result, callback);
            }
        });
    }

    private void onQueryPurchasesFinished(Context ctx, Task task, Purchase.PurchasesResult result, ResultCallback<List<Purchase>> callback) {
        LogHelper.i(LOG_TAG, "onQueryPurchasesFinished result=" + CheckUtils.toLogString(result));

        if (null != result && null != result.getBillingResult()) {

            LogHelper.d(LOG_TAG, "Query Purchases Finished "
                    + "Response code:" + result.getBillingResult().getResponseCode());
            LogHelper.d(LOG_TAG, "Query Purchases Finished "
                    + "Response msg:" + result.getBillingResult().getDebugMessage());
            LogHelper.d(LOG_TAG, "Query Purchases Finished "
                    + "purchases:" + CheckUtils.toLogString(result.getPurchasesList()));

            if (retryIfNeeded(task, result.getBillingResult())) {
                return;
            }

            if (!isSuccess(result.getBillingResult())) {
                String errorMsg;
                if (CheckUtils.isNotEmpty(result.getBillingResult().getDebugMessage())) {
                    errorMsg = result.getBillingResult().getDebugMessage();
                } else {
                    errorMsg = BillingError.messageOf(result.getBillingResult().getResponseCode());
                }
                errorMsg = "[" + result.getBillingResult().getResponseCode() + "]:" + errorMsg;
                LogHelper.w(LOG_TAG, "onQueryPurchasesFinished failed!!!" + "msg=" + errorMsg);
                callback.onFailure(BillingErrorCodes.ERR_QUERY,
                        errorMsg);
                return;
            }

            LogHelper.d(LOG_TAG, "Query purchases was successful.");
            List<Purchase> purchaseDataList = result.getPurchasesList();
            LogHelper.d(LOG_TAG, "query purchases finished unConsume purchaseDataList:" + CheckUtils.toLogString(purchaseDataList));
            if (null != purchaseDataList && purchaseDataList.size() > 0) {
                callback.onSuccess(purchaseDataList);
            } else {
                callback.onSuccess(new ArrayList<Purchase>());
            }


        } else {
            LogHelper.e(LOG_TAG, "onQueryPurchasesFinished result is null!");
            callback.onFailure(BillingErrorCodes.ERR_QUERY,
                    ResourceUtils.getString(ctx, "r1_gp_query_exception"));
        }
    }


    public void querySkuDetailsInApp(Context ctx, List<String> skuList, final ResultCallback<List<SkuDetails>> callback) {
        querySkuDetails(ctx, skuList, BillingClient.SkuType.INAPP, callback);
    }

    public void querySkuDetailsSubs(Context ctx, List<String> skuList, final ResultCallback<List<SkuDetails>> callback) {
        querySkuDetails(ctx, skuList, BillingClient.SkuType.SUBS, callback);
    }

    private void querySkuDetails(final Context ctx, final List<String> skuList, final String itemType, final ResultCallback<List<SkuDetails>> callback) {
        LogHelper.i(LOG_TAG, ctx, skuList, itemType, callback);

        final Context applicationContext = ctx.getApplicationContext();
        executeServiceRequest(ctx, new Task(QUERY_PRODUCT_TASK) {
            @Override
            public void run() {
                final Task task = this;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        BillingManager.this.onSkuDetailsResponse(applicationContext, task, skuList, itemType, billingResult, skuDetailsList, callback);
                    }
                });
            }
        });
    }

    private void onSkuDetailsResponse(Context context, Task task, List<String> skuList, String itemType, BillingResult billingResult, List<SkuDetails> skuDetailsList, ResultCallback<List<SkuDetails>> callback) {
        LogHelper.d(LOG_TAG, "Query SkuDetails finished. Response code: "
                + (billingResult == null ? "null" : billingResult.getResponseCode()));
        LogHelper.d(LOG_TAG, "Query SkuDetails finished. Response msg: "
                +  (billingResult == null ? "null" : billingResult.getDebugMessage()));
        LogHelper.d(LOG_TAG, "Query SkuDetails finished. skuDetailsList: "
                + (null == skuDetailsList ? "null" : skuDetailsList.toString()));

        if (null == callback) {
            return;
        }

        if (null == billingResult) {
            LogHelper.e(LOG_TAG, "onSkuDetailsResponse result is null!");
            callback.onFailure(BillingErrorCodes.ERR_QUERY,
                    ResourceUtils.getString(context, "r1_gp_query_exception"));
            return;
        }

        if (retryIfNeeded(task, billingResult)) {
            return;
        }

        if (!isSuccess(billingResult)) {

            String errorMsg ;
            if (CheckUtils.isNotEmpty(billingResult.getDebugMessage())) {
                errorMsg = billingResult.getDebugMessage();
            } else {
                errorMsg = BillingError.messageOf(billingResult.getResponseCode());
            }
            errorMsg = "[" + billingResult.getResponseCode() + "]:" + errorMsg;

            LogHelper.e(LOG_TAG, "querySkuDetails failed!!!" + "msg=" + errorMsg);
            callback.onFailure(BillingErrorCodes.ERR_QUERY,
                    errorMsg);
            return;
        }

        if (skuDetailsList == null || skuDetailsList.size() == 0) {
            // not found the productId in store.
            String errorMsg = ResourceUtils.getString(context, "r1_gp_product_id_not_exists");
            LogHelper.e(LOG_TAG, "querySkuDetails success!! but not found the productIds！！！");
            LogHelper.e(LOG_TAG, "querySkuDetails itemType=" + itemType);
            LogHelper.e(LOG_TAG, "querySkuDetails skuList=" + CheckUtils.toLogString(skuList));
            callback.onFailure(BillingErrorCodes.ERR_QUERY,
                    errorMsg);
            return;
        } else {
            callback.onSuccess(skuDetailsList);
        }


    }

    /**
     * Start a purchase flow
     */
    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, String orderId,
                                   String gpAccountId, final ResultCallback<Purchase> callback) {
        launchPurchaseFlow(activity, skuDetails, null, orderId, gpAccountId, callback);
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails, final String oldSku,
                                   final String orderId, final String gpAccountId, final ResultCallback<Purchase> callback) {
        LogHelper.d(LOG_TAG, "Start launching in-app purchase flow.............");
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. activity:" + activity);
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. SkuDetails:" + CheckUtils.toLogString(skuDetails));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. oldSku:" + CheckUtils.toLogString(oldSku));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. orderId:" + CheckUtils.toLogString(orderId));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. accountId:" + CheckUtils.toLogString(gpAccountId));
        LogHelper.d(LOG_TAG, "Launching in-app purchase flow. listener:" + callback);

        appContext = activity.getApplicationContext();
        purchaseCallback = callback;
        currentSkuDetails = skuDetails;

        Task launchTask = new Task(LAUNCH_FLOW_TASK) {
            @Override
            public void run() {
                LogHelper.d(LOG_TAG, "Launching in-app purchase flow. "
                        + "Replace old SKU? " + (oldSku != null));
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setDeveloperId(orderId)
                        .setAccountId(gpAccountId)
                        .setOldSku(oldSku)
                        .build();

                billingClient.launchBillingFlow(activity, flowParams);
            }
        };

        executeServiceRequest(appContext, launchTask);
    }

    /**
     * Consume a list of purchases.
     *
     * @param purchases The purchases to consume.
     * @param callback  Receives, once the last purchase is handled, a map holding the failed purchases
     *                  under "consume_fail_map" and the consumed ones under "consume_succ_list".
     */

    public void consumePurchases(Context context, List<Purchase> purchases,
                                 final ResultCallback<Map<String,Object>> callback) {

        LogHelper.i(LOG_TAG, context, purchases, callback);
        final HashMap<Purchase, BillingError> failsMap = new HashMap<>();
        final ArrayList<Purchase> succList = new ArrayList<>();
        final HashMap<String, Object> resultMap = new HashMap<>();

        for (int i = 0; i < purchases.size(); ++i) {
            boolean isLast = (i == purchases.size() - 1);
            final Purchase purchase = purchases.get(i);
            consumePurchaseWithMaps(context, purchase, failsMap, succList, resultMap, isLast, callback);
        }

    }

    private void consumePurchaseWithMaps(Context context, final Purchase purchase, final HashMap<Purchase,BillingError> failsMap,
                                         final ArrayList<Purchase> succList, final HashMap<String, Object> resultMap,
                                         final boolean isLast, final ResultCallback<Map<String, Object>> callback) {
        LogHelper.d(LOG_TAG, "Start consume purchase flow.............");
        LogHelper.d(LOG_TAG, "Consume purchase flow. purchase:" + CheckUtils.toLogString(purchase));

        if (null == purchase) {
            LogHelper.d(LOG_TAG, "Consume purchase flow. purchase is null!!!!");
            onConsumeFinishedWithMaps(null, null, null, failsMap, succList, resultMap, isLast, callback);

        } else {

            executeServiceRequest(context, new Task(CONSUME_TASK) {
                @Override
                public void run() {
                    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                    if (CheckUtils.isNotEmpty(purchase.getDeveloperPayload())) {
                        consumeParams.setDeveloperPayload(purchase.getDeveloperPayload());
                    }

                    final Task task = this;
                    billingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            LogHelper.d(LOG_TAG, "Consume Purchase：" + purchase.getOriginalJson());
                            LogHelper.d(LOG_TAG, "Consume Purchase finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
                            LogHelper.d(LOG_TAG, "Consume Purchase finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
                            onConsumeFinishedWithMaps(billingResult, task, purchase, failsMap, succList, resultMap, isLast, callback);
                        }
                    });
                }
            });

        }
    }

    final void onConsumeFinishedWithMaps(BillingResult billingResult, Task task,
                                        Purchase purchase, HashMap<Purchase,BillingError> failsMap,
                                        ArrayList<Purchase> succList, HashMap<String, Object> resultMap,
                                        boolean isLast, ResultCallback<Map<String,Object>> callback) {

        LogHelper.i(LOG_TAG, billingResult, purchase, failsMap, succList, resultMap, isLast, callback);
        if (null == purchase || null == billingResult) { // Consume failed
            LogHelper.e(LOG_TAG, "Consume purchase failed!!!! the BillingResult or Purchase is null!!!");
            failsMap.put(purchase, BillingErrorCatalog.UNKNOWN_ERROR);
        } else {

            if (retryIfNeeded(task, billingResult)) {
                return;
            }

            if (isSuccess(billingResult)) {
                succList.add(purchase);
            } else {
                failsMap.put(purchase, BillingError.fromResponseCode(billingResult.getResponseCode()));
            }

        }

        if (isLast) {
            resultMap.put(BillingKeys.CONSUME_FAIL_MAP, failsMap);
            resultMap.put(BillingKeys.CONSUME_SUCC_LIST, succList);
            callback.onSuccess(resultMap);
        }
    }

    /**
     * Consume a purchase.
     * @param purchase The purchase to consume.
     * @param callback The callback to indicate the consume result.
     */
    public void consumePurchase(Context context, Purchase purchase, final ResultCallback<Purchase> callback) {

        LogHelper.d(LOG_TAG, "Start consume purchase flow.............");
        LogHelper.d(LOG_TAG, "Consume purchase flow. purchase:" + CheckUtils.toLogString(purchase));

        if (null == purchase) {
            LogHelper.d(LOG_TAG, "Consume purchase flow. purchase is null!!!!");
            onConsumeFinished(null, null, null, callback);

        } else {

            executeServiceRequest(context, new Task(CONSUME_TASK) {
                @Override
                public void run() {
                    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                    if (CheckUtils.isNotEmpty(purchase.getDeveloperPayload())) {
                        consumeParams.setDeveloperPayload(purchase.getDeveloperPayload());
                    }

                    final Task task = this;
                    billingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            LogHelper.d(LOG_TAG, "Consume Purchase：" + purchase.getOriginalJson());
                            LogHelper.d(LOG_TAG, "Consume Purchase finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
                            LogHelper.d(LOG_TAG, "Consume Purchase finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
                            onConsumeFinished(billingResult, task, purchase, callback);
                        }
                    });
                }
            });

        }
    }

    private void onConsumeFinished(BillingResult billingResult, Task task, Purchase purchase, ResultCallback<Purchase> callback) {
        LogHelper.i(LOG_TAG, billingResult, purchase, callback);
        if (null == purchase || null == billingResult) { // Consume failed
            LogHelper.e(LOG_TAG, "Consume purchase failed!!!! the BillingResult or Purchase is null!!!");
            callback.onFailure(BillingErrorCatalog.UNKNOWN_ERROR.getCode(), BillingErrorCatalog.UNKNOWN_ERROR.getMessage());
        } else if (isSuccess(billingResult)) { // Consume succeeded
            callback.onSuccess(purchase);
        } else {
            if (retryIfNeeded(task, billingResult)) {
                return;
            }
            BillingError error = BillingError.fromResponseCode(billingResult.getResponseCode());
            callback.onFailure(error.getCode(), error.getMessage());
        }

    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        if (null == billingClient) {
            return false;
        }
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogHelper.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void queryProductList(final Context context, final @BillingClient.SkuType String itemType, final List<String> skuList,
                                       final ResultCallback<List<SkuDetails>> callback) {

        executeServiceRequest(context, new Task(QUERY_PRODUCT_LIST_TASK) {
            @Override
            public void run() {
                querySkuDetails(context, skuList, itemType, callback);
            }
        });
    }

    private void executeServiceRequest(Context context, Task task) {
        LogHelper.i(LOG_TAG, "executeServiceRequest context = " + context
                + " isServiceConnected = " + serviceConnected + " billingClient.isReady = "
                    + (billingClient == null ? "false" : String.valueOf(billingClient.isReady())));
        LogHelper.i(LOG_TAG, "executeServiceRequest runnable = " + (task == null ? "NULL" : task.getTag()));
        if (serviceConnected  && null != billingClient && billingClient.isReady()) {
            task.run();
        } else {
            // Not connected: (re)connect to the billing service, then run the task
            if (null == billingClient) {
                billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
            }
            startServiceConnection(task);
        }
    }

    /**
     * Verify the signature of the purchase data; passes when no public key is set<BR>
     * @return boolean
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (CheckUtils.isEmpty(publicKey)) {
            return true;
        }
        try {
            return PurchaseVerifier.verify(publicKey, signedData, signature);
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.e(LOG_TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public void destroy() {
        LogHelper.d(LOG_TAG, "Destroying the manager.");

        retryCounts.clear();
        serviceConnected = false;
        publicKey = "";
        currentSkuDetails = null;
        purchaseCallback = null;

        if (null != billingClient && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public boolean isReady() {
        return serviceConnected && null != billingClient && billingClient.isReady();
    }

    public boolean isSuccess(BillingResult billingResult) {
        return null != billingResult
                && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private boolean isServiceDisconnected(BillingResult billingResult) {
        boolean disconnected = false;
        if (null != billingResult) {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    disconnected = true;
                    break;
            }
        }
        return disconnected;
    }

    /**
     * Record the retry counts.
     */
    private void recordRetry(String taskTag,int responseCode) {
        Pair<String, Integer> key = new Pair<>(taskTag, responseCode);
        if (!retryCounts.containsKey(key)) {
            retryCounts.put(key, 1);
        } else {
            int count = retryCounts.get(key);
            retryCounts.put(key, ++count);
        }
    }

    private boolean shouldRetry(BillingResult billingResult, String taskTag) {
        boolean shouldRetry = false;
        if (null != billingResult) {
            Pair<String, Integer> key = new Pair<>(taskTag, billingResult.getResponseCode());
            shouldRetry = isServiceDisconnected(billingResult)
                    && (!retryCounts.containsKey(key)
                            || retryCounts.get(key) < 1);
        }
        return shouldRetry;
    }

    private boolean retryIfNeeded(Task task, BillingResult billingResult) {
        boolean needRetry = false;
        if (null != task) {
            if (shouldRetry(billingResult, task.getTag())) {
                recordRetry(task.getTag(), billingResult.getResponseCode());
                LogHelper.w(LOG_TAG, "[" + task.getTag() + "] meet " + billingResult.getDebugMessage() +
                        " error! , retry 1 time.");
                // It will connect to GP service and process request again!
                executeServiceRequest(appContext, task);
                needRetry = true;
            }
        }
        return needRetry;
    }

    @Deprecated
    public void replaceServiceWithProxy(Object obj, final String sku) {
        Class<?> clazz = obj.getClass();
        try {
            Field serviceField = clazz.getDeclaredField("mService");
            serviceField.setAccessible(true);
            final Object mService = serviceField.get(obj);
            Object proxyInstance = Proxy.newProxyInstance(IInAppBillingService.class.getClassLoader(), new Class<?>[]{IInAppBillingService.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if ("getBuyIntent".equals(name)) {
                        Object[] newArgs = copyArgs(args);
                        newArgs[4] = sku;
                        return invokeWithFallback(proxy, method, args, newArgs);
                    } else if ("getBuyIntentExtraParams".equals(name)) {
                        Object[] newArgs = copyArgs(args);
                        newArgs[4] = sku;
                        return invokeWithFallback(proxy, method, args, newArgs);
                    } else if ("getBuyIntentToReplaceSkus".equals(name)) {
                        Object[] repSkuArgs = copyArgs(args);
                        repSkuArgs[5] = sku;
                        return invokeWithFallback(proxy, method, args, repSkuArgs);
                    } else {
                        return method.invoke(mService, args);
                    }
                }

                /**
                 * 尝试使用替换后的参数数组调用，出错时回退到原始参数数组
                 */
                private Object invokeWithFallback(Object proxy, Method method, Object[] originArgs, Object[] replacedArgs) throws Throwable {
                    try {
                        return method.invoke(mService, replacedArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return method.invoke(mService, originArgs);
                }

                /**
                 * 复制原始数组，避免修改原数组
                 */
                private Object[] copyArgs(Object[] args) {
                    if (args == null || args.length == 0) {
                        return args;
                    }
                    return Arrays.copyOf(args, args.length);
                }
            });
            serviceField.set(obj, proxyInstance);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract class Task {
        private String tag;
        public Object params;

        public Task(String tag) {
            this.tag = tag;
        }
        public String getTag(){
            return this.tag;
        }
        public void setParams(Object params) {
            this.params = params;
        }
        abstract public void run();
    }
}
