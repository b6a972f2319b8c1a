/*
 * Talks to the Play Store's billing service over an AIDL binder. startSetup must run first: its
 * connection callback stores mService and records whether subscriptions are supported, and every
 * later operation reads both. Queries, purchase launches and consumes pass through flagStartAsync
 * and flagEndAsync, which share mAsyncOperation so that only one runs. A purchase keeps that flag,
 * with the request code, listener and item type it saves, until the host passes its activity
 * result to handleActivityResult. Store JSON is parsed into Purchase and SkuDetails objects
 * collected in an Inventory.
 */
package com.lanrato.riversdk.functions.googleplay.billing.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.functions.googleplay.billing.manager.PurchaseVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing v3 helper: binds the Play Store's billing service and runs setup, queries,
 * purchase flows and consumes through it. Work runs in the calling thread and listeners are
 * called directly; one operation at a time, a purchase flow lasting until its
 * handleActivityResult. Purchases count only when their signature verifies with the public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The IABHELPER_ codes are this helper's own results; being negative, they stay apart from the
     * 0 and 3 store responses above, so listeners can tell local failures from store answers.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * The application context, so the helper never keeps an activity alive; activities are passed
     * per call instead.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    /**
     * False until a successful setup finds subscription billing supported; it gates every
     * subscription step of queryInventoryAsync.
     */
    private boolean mSubscriptionsSupported = false;
    /** Replaced by reflection (BillingManager.replaceServiceWithProxy): always call through it. */
    IInAppBillingService mService;
    /**
     * Null before startSetup and after disposeWhenFinished.
     */
    private ServiceConnection mServiceConn;
    /** The running operation, null when none. */
    private String mAsyncOperation;

    /**
     * These three describe the purchase flow in progress and are read back by
     * handleActivityResult; mRequestCode starts at 0, which is harmless because a null listener
     * already rejects the result.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Thrown by flagStartAsync before any work begins, so a refused call changes no state and
     * calls no listener.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Answers response 3 at once when no billing service binds; otherwise answers once the
     * service is connected, with the in-app billing support check's response.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                IabResult result;
                try {
                    // Subscription support is checked only when in-app billing is supported;
                    // otherwise mSubscriptionsSupported stays false and the in-app response itself
                    // is reported.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // For example, if in-app answers 0 and subscriptions answer non-zero,
                        // setup still reports success and later inventory queries skip
                        // subscriptions.
                        mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result.getMessage());
                // The listener is called from the connection callback rather than from startSetup,
                // unless binding fails below.
                listener.onIabSetupFinished(result);
            }
        };

        // The explicit package keeps the bind from reaching any other app that handles the same
        // action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // queryIntentServices is checked first so bindService is never tried when no service
        // handles the intent; either failure answers the listener at once without setting
        // mService.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
            || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Unbinds the billing service. Later operations are refused with IabAsyncInProgressException.
     */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        // The null check lets dispose run before setup, or twice, without calling unbindService
        // with no connection.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    /**
     * Fills an Inventory with the owned purchases and the details of the listed in-app and
     * subscription ids; subscriptions only when supported.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        Inventory inv = new Inventory();
        IabResult result;
        try {
            // Four steps run in order, each only if every earlier one answered OK, and the first
            // non-OK response becomes the result. For example, if the in-app details query fails,
            // subscription purchases and details are never fetched, and the listener still gets
            // the inventory holding the in-app purchases found so far.
            int response = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
            }
            if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                response = queryPurchases(inv, ITEM_TYPE_SUBS);
            }
            if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported && querySkuDetails) {
                response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
            }
            result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items / prices).");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        // The flag is cleared before the listener runs, so the listener may start the next
        // operation.
        flagEndAsync();
        listener.onQueryInventoryFinished(result, inv);
    }

    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        // Pages through owned purchases, passing each returned continuation token back until none
        // comes. For example, a first page with two purchases and a token, then a second with one
        // and no token, checks three purchases in two calls.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A non-OK page stops paging, and purchases from earlier pages stay in the
                // inventory.
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are parallel: entry i of one is signed by entry i of
            // the other.
            for (int i = 0; i < dataList.size(); i++) {
                if (verify(dataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(toPurchase(itemType, dataList.get(i), signatureList.get(i)));
                } else {
                    // An unverified purchase is only logged and left out, and the query still
                    // counts as OK.
                    LogHelper.w(TAG, "Purchase signature verification FAILED: " + dataList.get(i));
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
        // With no ids there is no remote call and the answer is OK, so querySkuDetails=true with
        // empty lists costs nothing.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the given List is copied into one.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                JSONObject o = new JSONObject(json);
                SkuDetails d = new SkuDetails();
                d.setItemType(itemType);
                // optString yields an empty string for a missing key, so absent fields never
                // become null here.
                d.setSku(o.optString("productId"));
                d.setType(o.optString("type"));
                d.setPrice(o.optString("price"));
                d.setPriceMicros(o.optString("price_amount_micros"));
                d.setCurrencyCode(o.optString("price_currency_code"));
                d.setTitle(o.optString("title"));
                d.setDescription(o.optString("description"));
                d.setJson(json);
                inv.addSkuDetails(d);
            }
        }
        // On a non-OK response nothing is added, and the response goes back to stop the caller's
        // step chain.
        return response;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // The two public variants differ only in the item type they fix, which
        // handleActivityResult later uses to label the purchase.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                               String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's buy intent for result; the answer comes through handleActivityResult.
     * The extra data goes to the store as developer payload.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // On OK, the flow's state is saved before the intent is sent, because the result can
            // only be matched against it; the method then returns with the operation flag still
            // set.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                // An empty fill-in Intent and zero flags send the PendingIntent unchanged.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path clears the listener and the flag, then answers with a null purchase;
        // mRequestCode may keep its new value, but the null listener makes handleActivityResult
        // ignore it.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Answers the waiting purchase flow with the store's result. Returns false when no purchase
     * flow waits for this request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results arriving when no flow waits, are left for
        // the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and the flag are cleared before any parsing, so a repeated result returns
        // false and the listener can start another operation.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Branch order matters: a null Intent is a bad response even when the user canceled, and a
        // RESULT_OK with no RESPONSE_CODE extra counts as OK through the default.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                purchase = toPurchase(mPurchasingItemType, purchaseData, signature);
                // A purchase that fails verification is still handed to the listener with result
                // VERIFICATION_FAILED, so the listener must check the result before acting on it.
                result = verify(purchaseData, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The service's own non-OK code is passed through.
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        // Consumes run synchronously on the calling thread, so the listener is called before
        // consumeAsync returns.
        IabResult result = consume(purchase);
        flagEndAsync();
        listener.onConsumeFinished(purchase, result);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        List<IabResult> results = new ArrayList<>();
        // Purchases are consumed in list order and a failure doesn't stop the rest; results[i]
        // belongs to purchases[i], and an empty list yields an empty result list.
        for (Purchase purchase : purchases) {
            results.add(consume(purchase));
        }
        flagEndAsync();
        listener.onConsumeMultiFinished(purchases, results);
    }

    private IabResult consume(Purchase purchase) {
        try {
            // The purchase token, not the order id, identifies what to consume.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
        } catch (RemoteException e) {
            // A remote failure is reported for this purchase only, so the multi-consume loop goes
            // on.
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /**
     * Missing keys get org.json defaults (empty string, 0), so a sparse purchase still parses;
     * text that can't be read as a JSON object throws JSONException.
     */
    private static Purchase toPurchase(String itemType, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        Purchase p = new Purchase();
        p.setItemType(itemType);
        p.setOrderId(o.optString("orderId"));
        p.setPackageName(o.optString("packageName"));
        p.setSku(o.optString("productId"));
        p.setPurchaseTime(o.optLong("purchaseTime"));
        p.setPurchaseState(o.optInt("purchaseState"));
        p.setDeveloperPayload(o.optString("developerPayload"));
        p.setToken(o.optString("purchaseToken"));
        // The original text and its signature are kept together so the purchase can be verified
        // again later.
        p.setOriginalJson(json);
        p.setSignature(signature);
        return p;
    }

    private boolean verify(String signedData, String signature) {
        try {
            return PurchaseVerifier.verify(mSignatureBase64, signedData, signature);
        } catch (IOException e) {
            LogHelper.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Refuses the operation while another runs, and when the service is not (or no longer) bound.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The bound check comes first, so a disposed helper reports itself unbound even if an
        // operation was still flagged.
        if (mService == null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                + ") because the billing service is not bound (setup failed or helper disposed).");
        }
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            LogHelper.d(TAG, msg);
        }
    }
}
