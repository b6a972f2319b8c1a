/*
 * Connects the SDK's generic purchase flow to Google Play in-app billing and is registered under a
 * router path. Each public operation converts SDK models (StorePurchaseData,
 * PurchaseProductDetails) into Play Billing objects, hands them to one shared BillingManager held
 * in a field, and converts the manager's asynchronous result back before invoking the caller's
 * ResultCallback. The conversion helpers keep Play's original JSON and signature inside the SDK
 * models, so a purchase or product that left through this handler can later be rebuilt for
 * consuming or for launching a purchase. initBilling gives the manager its context and key, and
 * dispose releases that same manager without clearing the field.
 */
package com.lanrato.riversdk.functions.googleplay.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.GsonUtils;
import com.lanrato.riversdk.common.utils.CheckUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.functions.googleplay.BillingErrorCodes;
import com.lanrato.riversdk.functions.googleplay.BillingKeys;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingManager;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingError;
import com.lanrato.riversdk.router.annotation.RiverRoute;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description Android设备交易GooglePlay商店处理类
 */
@RiverRoute(path = "/googleplay/purchasev9")
public class GooglePlayPurchaseHandlerV9 extends PurchaseHandler {
    /**
     * Adapts BillingManager to PurchaseHandler by converting between Purchase/SkuDetails
     * and the SDK models. Every manager callback passes failure, error and cancel through
     * unchanged, and only success results are converted.
     */
    private static final String TAG = "GooglePlayPurchaseHandlerV9";
    /**
     * Shared by every operation; accessed through getBillingManager so a missing instance is
     * rebuilt rather than dereferenced.
     */
    private BillingManager billingManager;

    public GooglePlayPurchaseHandlerV9() {
        // The manager is created eagerly, so getBillingManager normally returns this same instance
        // and no request ever sees a null field.
        billingManager = new BillingManager();
    }

    /**
     * Recreates the manager when the field is null. dispose() keeps the field: the destroyed
     * manager connects again on its next request.
     */
    private BillingManager getBillingManager() {
        if (billingManager == null) {
            billingManager = new BillingManager();
        }
        return billingManager;
    }

    @Override
    public String getName() {
        // Fixed label returned to the framework for identifying this handler; it is a plain string
        // and is not derived from any library version call.
        return "GooglePlayPurchase2.0.3";
    }

    /**
     * Nothing is prepared here; manager setup is done by initBilling, which also receives the
     * platform config.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public void initBilling(Context context, PlatformInfo.PlatformConfig config, ResultCallback<Integer> resultCallback) {
        LogHelper.i(TAG, "PlatformConfig : " + CheckUtils.stringify(config));
        // With a null config the manager is never initialised and resultCallback is never invoked,
        // so a caller waiting on it gets no answer.
        if (config != null) {
            // The platform config's API key is passed to the manager as the billing public key.
            String publicKey = config.getApiKey();
            getBillingManager().init(context, publicKey, resultCallback);
        }
    }

    @Override
    public void queryPurchases(Context context, String skuType, final ResultCallback<List<StorePurchaseData>> callback) {
        // The skuType argument is not forwarded; the manager's in-app query is always used here.
        getBillingManager().queryInAppPurchases(context, new ResultCallback<List<Purchase>>() {
            @Override
            public void onFailure(int result, String message) {
                callback.onFailure(result, message);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(int resultCode, String message, Map<String, Object> ext) {
                callback.onError(resultCode, message, ext);
            }

            @Override
            public void onSuccess(List<Purchase> purchases) {
                // A fresh list is always delivered, so a null or empty result from the manager
                // reaches the caller as an empty list rather than as null or a failure.
                List<StorePurchaseData> storePurchaseDataList = new ArrayList<>();
                if (purchases != null && purchases.size() > 0) {
                    for (Purchase p : purchases) {
                        LogHelper.e(TAG, "queryPurchases :" + p.toString());
                        // Each Purchase is copied field by field and keeps its original JSON and
                        // signature, which later lets toPurchase rebuild it for consuming.
                        storePurchaseDataList.add(toStorePurchaseData(p));
                    }
                }
                callback.onSuccess(storePurchaseDataList);
            }
        });
    }

    @Override
    public void queryProductDetails(Context context, final String productId, final ResultCallback<PurchaseProductDetails> callback) {
        // The single id is wrapped in a one-element list because the manager's query takes a list
        // of ids.
        List<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        getBillingManager().querySkuDetailsInApp(context, productIdList, new ResultCallback<List<SkuDetails>>() {
            @Override
            public void onFailure(int result, String message) {
                callback.onFailure(result, message);
            }

            @Override
            public void onError(int resultCode, String message, Map<String, Object> ext) {
                callback.onError(resultCode, message, ext);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                SkuDetails targetSkuDetails = null;
                // The manager may return entries for other ids, so the first entry whose sku
                // equals productId is chosen; for example, asking for "coin_10" and getting
                // ["coin_5", "coin_10"] picks the second.
                for (SkuDetails sk : skuDetailsList) {
                    if (productId.equals(sk.getSku())) {
                        targetSkuDetails = sk;
                        break;
                    }
                }
                if (targetSkuDetails != null) {
                    callback.onSuccess(toProductDetails(targetSkuDetails));
                } else {
                    // A missing match still ends in onSuccess, with an empty GOOGLEPLAY details
                    // object, so callers must check the product id or fields rather than rely on
                    // onFailure.
                    callback.onSuccess(new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY));
                }
            }
        });
    }

    @Override
    public void launchPurchase(Activity activity, PurchaseRequest request, final ResultCallback<StorePurchaseData> resultCallback) {
        // The SkuDetails is rebuilt from the request's stored jsonData, and account and profile
        // ids are passed to the manager unchanged alongside it.
        getBillingManager().launchPurchaseFlow(activity, toSkuDetails(request.getProductDetails()), request.getAccountId(), request.getProfileId(), new ResultCallback<Purchase>() {
            @Override
            public void onFailure(int result, String message) {
                resultCallback.onFailure(result, message);
            }

            @Override
            public void onError(int resultCode, String message, Map<String, Object> ext) {
                resultCallback.onError(resultCode, message, ext);
            }

            @Override
            public void onCancel() {
                resultCallback.onCancel();
            }

            @Override
            public void onSuccess(Purchase purchase) {
                // The Purchase from the finished flow is converted with its original JSON and
                // signature, which later consume calls need to rebuild it.
                resultCallback.onSuccess(toStorePurchaseData(purchase));

            }
        });
    }

    @Override
    public void consumePurchaseList(Context context, List<StorePurchaseData> storePurchaseDataList, final ResultCallback<Map<String, Object>> resultCallback) {
        // Each StorePurchaseData is turned back into a Play Purchase; a null input list becomes an
        // empty list before it reaches the manager.
        getBillingManager().consumePurchases(context, toPurchases(storePurchaseDataList), new ResultCallback<Map<String, Object>>() {
            @Override
            public void onFailure(int result, String message) {
                resultCallback.onFailure(result, message);
            }

            @Override
            public void onError(int resultCode, String message, Map<String, Object> ext) {
                resultCallback.onError(resultCode, message, ext);
            }

            @Override
            public void onCancel() {
                resultCallback.onCancel();
            }

            @Override
            public void onSuccess(Map<String, Object> extMap) {
                // Success carries two collections keyed by the manager's own names, which are
                // re-keyed and converted before the caller sees them.
                handleConsumeResult(extMap, resultCallback);
            }
        });
    }

    /**
     * Reads the manager's lower-case keys and republishes the same data under upper-case keys with
     * SDK model types. Callers must read CONSUME_FAIL_MAP and CONSUME_SUCCESS_LIST.
     */
    private void handleConsumeResult(Map<String, Object> consumeResult, ResultCallback<Map<String, Object>> resultCallback) {
        Map<String, Object> retMap = new HashMap<String, Object>();

        // Unchecked cast: the manager is expected to store a Purchase-to-BillingError map under
        // this key; a different type would fail with ClassCastException when iterated.
        Map<Purchase, BillingError> map = (Map<Purchase, BillingError>) consumeResult.get(BillingKeys.CONSUME_FAIL_MAP);
        Map<StorePurchaseData, PurchaseInfo> infoMap = new HashMap<StorePurchaseData, PurchaseInfo>();
        // The failed purchases become StorePurchaseData keys with a PurchaseInfo holding the
        // error's code, message and detail.
        infoMap.putAll(toPurchaseInfoMap(map));
        retMap.put("CONSUME_FAIL_MAP", infoMap);

        // Unchecked cast as above; a null success list is tolerated because toStorePurchases turns
        // it into an empty list.
        List<Purchase> purchaseList = (List<Purchase>) consumeResult.get(BillingKeys.CONSUME_SUCC_LIST);
        List<StorePurchaseData> storePurchaseDataList = new ArrayList<>();

        storePurchaseDataList.addAll(toStorePurchases(purchaseList));
        retMap.put("CONSUME_SUCCESS_LIST", storePurchaseDataList);
        resultCallback.onSuccess(retMap);
    }

    @Override
    public void consumePurchase(Context context, StorePurchaseData storePurchaseData, final ResultCallback<StorePurchaseData> resultCallback) {
        // toPurchase returns null for missing data or unreadable JSON, and that null is what
        // reaches the manager in such cases.
        getBillingManager().consumePurchase(context, toPurchase(storePurchaseData), new ResultCallback<Purchase>() {
            @Override
            public void onFailure(int result, String message) {
                resultCallback.onFailure(result, message);
            }

            @Override
            public void onError(int resultCode, String message, Map<String, Object> ext) {
                resultCallback.onError(resultCode, message, ext);
            }

            @Override
            public void onCancel() {
                resultCallback.onCancel();
            }

            @Override
            public void onSuccess(Purchase purchase) {
                // The consumed Purchase reported by the manager is converted back, so the caller
                // receives the manager's object rather than the one it passed in.
                resultCallback.onSuccess(toStorePurchaseData(purchase));
            }
        });
    }

    @Override
    public void querySkuDetailsInApp(Context context, List<String> productIdList, final ResultCallback<JSONObject> resultCallback) {
        // 1 = in-app purchase type
        querySkuDetails(context, 1, productIdList, resultCallback);
    }

    @Override
    public void querySkuDetails(final Context context, int purchaseType, List<String> productIdList, final ResultCallback<JSONObject> resultCallback) {
        // The application context is kept for the resource lookup in the failure branch, which
        // runs later inside the callback.
        final Context appContext = context.getApplicationContext();
        // Any purchaseType other than 2 falls back to "inapp"; for example 1 gives "inapp", 2
        // gives "subs" and 3 also gives "inapp".
        String skuType = "inapp";
        // 2 = subscription purchase type
        if (purchaseType == 2) {
            skuType = "subs";
        }
        getBillingManager().queryProductList(context, skuType, productIdList, new ResultCallback<List<SkuDetails>>() {
            @Override
            public void onFailure(int result, String message) {
                resultCallback.onFailure(result, message);
            }

            @Override
            public void onCancel() {
                resultCallback.onCancel();
            }

            @Override
            public void onError(int resultCode, String message, Map<String, Object> ext) {
                resultCallback.onError(resultCode, message, ext);
            }

            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                // An empty or null result is reported as failure code ERR_QUERY, not as success with
                // an empty object.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    convertSkuDetailsToJson(skuDetailsList, resultCallback);
                } else {
                    resultCallback.onFailure(BillingErrorCodes.ERR_QUERY,
                            ResourceUtils.getString(appContext, "r1_gp_query_exception"));
                }
            }
        });
    }

    /**
     * Builds one JSON object keyed by product id, where each value is the Gson string of a
     * PurchaseProductDetails, not a nested JSON object.
     */
    private void convertSkuDetailsToJson(List<SkuDetails> skuDetailsList, ResultCallback<JSONObject> resultCallback) {
        JSONObject jsonObj = new JSONObject();
        Gson gson = GsonUtils.getGson();
        for (int i = 0; i < skuDetailsList.size(); i++) {
            // A failure while converting or adding one entry is printed and that entry is skipped,
            // so the others are still returned.
            try {
                PurchaseProductDetails p = toProductDetails(skuDetailsList.get(i));
                // JSONObject.put replaces an existing key, so if two entries share a product id
                // only the later one remains.
                jsonObj.put(p.getProductId(), gson.toJson(p));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Success is reported even if every entry was skipped, in which case the caller receives
        // an empty object.
        resultCallback.onSuccess(jsonObj);
    }

    @Override
    public boolean isBillingReady() {
        // Asking for readiness also creates a manager when the field is empty, so this call never
        // reports on a null manager.
        billingManager = getBillingManager();
        if (billingManager != null) {
            // The answer comes straight from the manager's own readiness state; no connection
            // attempt is made here.
            return billingManager.isReady();
        }
        return false;
    }

    @Override
    public void queryProductDetailsSafe(Context context, final String productId, final ResultCallback<PurchaseProductDetails> callback) {
        // The manager is fetched through getBillingManager, so the null check that follows always
        // sees a real instance.
        this.billingManager = getBillingManager();
        if (this.billingManager != null) {
            List<String> productIdList = new ArrayList<String>();
            productIdList.add(productId);
            // Unlike queryProductDetails, this goes through the generic product-list query with
            // the type fixed to "inapp".
            this.billingManager.queryProductList(context, "inapp", productIdList, new ResultCallback<List<SkuDetails>>() {
                @Override
                public void onFailure(int result, String message) {
                    callback.onFailure(result, message);
                }

                @Override
                public void onError(int resultCode, String message, Map<String, Object> ext) {
                    callback.onError(resultCode, message, ext);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void onSuccess(List<SkuDetails> skuDetailsList) {
                    SkuDetails targetSku = null;
                    // Same matching rule as queryProductDetails: the first entry whose sku equals
                    // productId wins and the remaining entries are ignored.
                    for (SkuDetails sk : skuDetailsList) {
                        if (productId.equals(sk.getSku())) {
                            targetSku = sk;
                            break;
                        }
                    }

                    if (targetSku != null) {
                        callback.onSuccess(toProductDetails(targetSku));
                    } else {
                        // A missing match is still a success carrying an empty GOOGLEPLAY details
                        // object, not a call to onFailure.
                        callback.onSuccess(new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY));
                    }
                }
            });
        }
    }

    /**
     * Purchases go straight through launchPurchase. onActivityResult is empty because results
     * arrive through the manager callback.
     */
    @Override
    public void purchase(Activity activity, PurchaseRequest request, ResultCallback<StorePurchaseData> resultCallback) {
        // The same request and callback are handed on without any extra checks or conversion.
        launchPurchase(activity, request, resultCallback);
    }

    /**
     * Left empty because Play Billing returns purchase results through the manager's callback
     * rather than through the activity result.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    /**
     * Only releases an existing manager and never creates one just to dispose it.
     */
    @Override
    public void dispose(Context context) {
        // The field is left set after destroy, so getBillingManager keeps returning this destroyed
        // instance afterwards.
        if (this.billingManager != null) {
            this.billingManager.destroy();
        }
    }

// 自定义Model与Google Model互相转换

    public Map<StorePurchaseData, PurchaseInfo> toPurchaseInfoMap(Map<Purchase, BillingError> failMap) {
        // A new map is built with one entry per failed purchase; the keys are fresh
        // StorePurchaseData objects, not the caller's originals.
        Map<StorePurchaseData, PurchaseInfo> ret = new HashMap<>();
        for (Map.Entry<Purchase, BillingError> entry : failMap.entrySet()) {
            Purchase purchase = entry.getKey();
            BillingError error = entry.getValue();
            ret.put(toStorePurchaseData(purchase), toPurchaseInfo(error));
        }
        return ret;
    }

    /**
     * Copies a manager error into the SDK's info model; a null error yields a PurchaseInfo with
     * only its default field values.
     */
    public PurchaseInfo toPurchaseInfo(BillingError error) {
        PurchaseInfo ret = new PurchaseInfo();
        if (error != null) {
            ret.setCode(error.getCode());
            ret.setMessage(error.getMessage());
            ret.setDetail(error.getDetail());
        }
        return ret;
    }

    /**
     * Order follows the input list, and an entry that fails to rebuild stays in place as null
     * rather than being removed.
     */
    public List<Purchase> toPurchases(List<StorePurchaseData> storePurchaseDataList) {
        List<Purchase> purchases = new ArrayList<>();
        if (storePurchaseDataList != null && storePurchaseDataList.size() > 0) {
            for (StorePurchaseData sp : storePurchaseDataList) {
                purchases.add(toPurchase(sp));
            }
        }
        return purchases;
    }

    /**
     * A null or empty input gives an empty list, which is why handleConsumeResult can accept a
     * missing success list.
     */
    public List<StorePurchaseData> toStorePurchases(List<Purchase> purchases) {
        List<StorePurchaseData> storePurchaseDataList = new ArrayList<>();
        if (purchases != null && purchases.size() > 0) {
            for (Purchase p : purchases) {
                storePurchaseDataList.add(toStorePurchaseData(p));
            }
        }
        return storePurchaseDataList;
    }

    /**
     * Each element goes through toSkuDetails, so details with missing or bad jsonData appear as
     * null entries.
     */
    public List<SkuDetails> toSkuDetailsList(List<PurchaseProductDetails> detailsList) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        if (detailsList != null && detailsList.size() > 0) {
            for (PurchaseProductDetails dt : detailsList) {
                skuDetailsList.add(toSkuDetails(dt));
            }
        }
        return skuDetailsList;
    }

    /**
     * A null or empty input gives an empty list; each SkuDetails is copied through
     * toProductDetails in input order.
     */
    public List<PurchaseProductDetails> toProductDetailsList(List<SkuDetails> skuDetailsList) {
        List<PurchaseProductDetails> detailsList = new ArrayList<>();
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            for (SkuDetails sd : skuDetailsList) {
                detailsList.add(toProductDetails(sd));
            }
        }
        return detailsList;
    }

    /**
     * Always returns an object tagged GOOGLEPLAY; a null input leaves every other field at its
     * default value.
     */
    public PurchaseProductDetails toProductDetails(SkuDetails skuDetails) {
        PurchaseProductDetails details = new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY);
        if (skuDetails != null) {
            // The Play type string is written to both itemType and type, so the two fields always
            // match after conversion.
            details.setItemType(skuDetails.getType());
            details.setProductId(skuDetails.getSku());
            details.setType(skuDetails.getType());
            details.setPrice(skuDetails.getPrice());
            details.setTitle(skuDetails.getTitle());
            details.setDescription(skuDetails.getDescription());
            // The original JSON is kept so toSkuDetails can rebuild an equivalent SkuDetails for
            // launching a purchase.
            details.setJsonData(skuDetails.getOriginalJson());
            details.setCurrencyCode(skuDetails.getPriceCurrencyCode());
            // Micros are millionths of the currency unit, kept as text; for example a price of
            // 0.99 is 990000 micros and is stored as "990000".
            details.setPriceMicros(String.valueOf(skuDetails.getPriceAmountMicros()));
        }
        return details;
    }

    /**
     * Rebuilds SkuDetails only from the stored jsonData, not the separate price and title fields.
     * Returns null for null details or bad JSON, and launchPurchase then hands that null to
     * launchPurchaseFlow.
     */
    public SkuDetails toSkuDetails(PurchaseProductDetails details) {
        SkuDetails skuDetails = null;
        if (details != null) {
            try {
                skuDetails = new SkuDetails(details.getJsonData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return skuDetails;
    }

    public StorePurchaseData toStorePurchaseData(Purchase p) {
        StorePurchaseData purchaseData = new StorePurchaseData(PlatformInfo.Platform.GOOGLEPLAY);
        if (p != null) {
            purchaseData.setOrderId(p.getOrderId());
            purchaseData.setPackageName(p.getPackageName());
            purchaseData.setProductId(p.getSku());
            // The purchase time in epoch milliseconds is stored as its decimal string, for example
            // 1600000000000 becomes "1600000000000".
            purchaseData.setPurchaseTime(String.valueOf(p.getPurchaseTime()));
            purchaseData.setPurchaseState(p.getPurchaseState());
            purchaseData.setDeveloperPayload(p.getDeveloperPayload());
            purchaseData.setPurchaseToken(p.getPurchaseToken());
            purchaseData.setSignature(p.getSignature());
            // The raw JSON and the signature set just above must be kept together, since
            // toPurchase needs both to rebuild the Play object.
            purchaseData.setOriginPurchaseData(p.getOriginalJson());
        }
        return purchaseData;
    }

    /**
     * Rebuilds a Play Purchase from the original JSON and signature saved by toStorePurchaseData,
     * so both fields must survive unchanged. Returns null for null input or unparsable JSON, so
     * toPurchases and consumePurchase can pass null purchases to the manager.
     */
    public Purchase toPurchase(StorePurchaseData storePurchaseData) {
        Purchase purchase = null;
        if (storePurchaseData != null) {
            try {
                purchase = new Purchase(storePurchaseData.getOriginPurchaseData(), storePurchaseData.getSignature());
            } catch (JSONException e) {
                LogHelper.e(TAG, "toPurchase storePurchaseData:" + CheckUtils.stringify(storePurchaseData));
                e.printStackTrace();
            }
        }
        return purchase;
    }

}
