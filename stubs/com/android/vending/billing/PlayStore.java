// Stand-in for the Play Store app's billing: one in-memory store (products listed by the publisher, owned purchases signed
// SHA1withRSA with the store's own key pair) behind both stand-in faces, the v3 service IInAppBillingService (getBinder()) and
// the Play Billing Library's BillingClient. A purchase flow answers unpaid (cancelled by the user) unless approveNextPurchase()
// was called. No real Play Store is reached.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStore {
    private static PlayStore store;

    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    // purchase token -> {type, productId, purchase JSON, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final KeyPair keyPair;
    private IBinder binder;
    private Intent pending;
    private boolean approved;
    private boolean disconnect;
    private int orders;

    private PlayStore() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PlayStore get() {
        if (store == null) {
            store = new PlayStore();
        }
        return store;
    }

    public static void reset() {
        store = new PlayStore();
    }

    public void addProduct(String productId, String type, String price, long priceMicros, String currencyCode,
                           String title, String description) {
        try {
            products.put(productId, new JSONObject().put("productId", productId).put("type", type).put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
                    .put("title", title).put("description", description));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void approveNextPurchase() {
        approved = true;
    }

    public void disconnectOnce() {
        disconnect = true;
    }

    /** True once after disconnectOnce(). */
    public boolean takeDisconnect() {
        boolean once = disconnect;
        disconnect = false;
        return once;
    }

    /** Product JSON of the asked ids that exist with the asked type. */
    public ArrayList<String> skuDetails(String type, List<String> ids) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            JSONObject product = products.get(id);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        return details;
    }

    /** Owned purchases of the type, each {productId, purchase JSON, signature}. */
    public List<String[]> purchases(String type) {
        List<String[]> list = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                list.add(Arrays.copyOfRange(purchase, 1, 4));
            }
        }
        return list;
    }

    /** 0 frees an owned token, else 8 (ITEM_NOT_OWNED). */
    public int consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * Starts a purchase flow: 4 (ITEM_UNAVAILABLE) for a sku not listed with that type, 7 (ITEM_ALREADY_OWNED) for an owned
     * in-app sku, else 0 and the buy waits for answerPurchase(). oldSku (or null): the owned sku the new one replaces.
     */
    public int buy(String packageName, String sku, String type, String developerPayload, String oldSku) {
        JSONObject product = products.get(sku);
        if (product == null || !product.optString("type").equals(type)) {
            return 4;
        }
        for (String[] purchase : purchases(type)) {
            if ("inapp".equals(type) && purchase[0].equals(sku)) {
                return 7;
            }
        }
        pending = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload).putExtra("oldSku", oldSku);
        return 0;
    }

    /**
     * The purchase screen's answer for the pending buy: RESPONSE_CODE 1 (unpaid) unless approveNextPurchase() was called,
     * then 0 with the new owned purchase's INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. No pending buy: RESPONSE_CODE 6.
     */
    public Intent answerPurchase() {
        Intent answer = new Intent();
        Intent buy = pending;
        if (buy == null) {
            return answer.putExtra("RESPONSE_CODE", 6);
        }
        pending = null;
        if (!approved) {
            return answer.putExtra("RESPONSE_CODE", 1);
        }
        approved = false;
        String type = buy.getStringExtra("type");
        String sku = buy.getStringExtra("sku");
        String oldSku = buy.getStringExtra("oldSku");
        String payload = buy.getStringExtra("developerPayload");
        owned.values().removeIf(purchase -> purchase[0].equals(type) && purchase[1].equals(oldSku));
        try {
            String token = UUID.randomUUID().toString();
            // Order ids here are GPA. plus a per-store counter (GPA.1, GPA.2, and so on), unlike
            // the longer dotted order numbers Google Play issues; reset() makes a new store, so
            // the count starts again.
            String json = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName", buy.getStringExtra("packageName"))
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(token, new String[] {type, sku, json, signature});
            return answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The v3 billing service over this store, for the device to serve on the bind intent. */
    public IBinder getBinder() {
        if (binder == null) {
            binder = new IInAppBillingService.Stub() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    // Ignores apiVersion and packageName and answers 0 for inapp and subs at any
                    // version, while the real v3 service answers 3 (BILLING_UNAVAILABLE) for an
                    // API version it does not support.
                    return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle out = new Bundle();
                    out.putInt("RESPONSE_CODE", 0);
                    out.putStringArrayList("DETAILS_LIST", skuDetails(type, skusBundle.getStringArrayList("ITEM_ID_LIST")));
                    return out;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle out = new Bundle();
                    int code = buy(packageName, sku, type, developerPayload, null);
                    out.putInt("RESPONSE_CODE", code);
                    if (code == 0) {
                        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, pending,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    return out;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    ArrayList<String> items = new ArrayList<>();
                    ArrayList<String> data = new ArrayList<>();
                    ArrayList<String> signatures = new ArrayList<>();
                    for (String[] purchase : purchases(type)) {
                        items.add(purchase[0]);
                        data.add(purchase[1]);
                        signatures.add(purchase[2]);
                    }
                    Bundle out = new Bundle();
                    out.putInt("RESPONSE_CODE", 0);
                    out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                    out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                    out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    // continuationToken is ignored: every owned purchase of the type comes back in
                    // one page with a null continuation token, while the real service may split a
                    // long list over several pages.
                    out.putString("INAPP_CONTINUATION_TOKEN", null);
                    return out;
                }

                @Override
                public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                    return consume(purchaseToken);
                }
            };
        }
        return binder;
    }
}
