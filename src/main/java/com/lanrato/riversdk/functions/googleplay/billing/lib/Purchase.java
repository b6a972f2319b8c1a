/*
 * Holds one purchase as plain mutable fields with no checks, filled one at a time through the
 * setters. Every field stays null or 0 until set, and the received JSON and its signature are kept
 * beside the parsed values.
 */
package com.lanrato.riversdk.functions.googleplay.billing.lib;

/**
 * An in-app billing purchase: the fields of the store's purchase JSON, its item type ("inapp" or
 * "subs"), the JSON itself and its signature.
 */
public class Purchase {
    private String mItemType;
    private String mOrderId;
    private String mPackageName;
    private String mSku;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    /**
     * The store's purchase token; PurchaseRouteTest expects the same token back from a consume and
     * from a later purchase query.
     */
    private String mToken;
    /**
     * Kept exactly as received: a signature check such as PurchaseVerifier.verify runs over its
     * UTF-8 bytes, so JSON rebuilt from the other fields would not match mSignature.
     */
    private String mOriginalJson;
    private String mSignature;

    public String getItemType() { return mItemType; }
    public void setItemType(String itemType) { mItemType = itemType; }
    public String getOrderId() { return mOrderId; }
    public void setOrderId(String orderId) { mOrderId = orderId; }
    public String getPackageName() { return mPackageName; }
    public void setPackageName(String packageName) { mPackageName = packageName; }
    public String getSku() { return mSku; }
    public void setSku(String sku) { mSku = sku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public void setPurchaseTime(long purchaseTime) { mPurchaseTime = purchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public void setPurchaseState(int purchaseState) { mPurchaseState = purchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public void setDeveloperPayload(String developerPayload) { mDeveloperPayload = developerPayload; }
    public String getToken() { return mToken; }
    public void setToken(String token) { mToken = token; }
    public String getOriginalJson() { return mOriginalJson; }
    public void setOriginalJson(String originalJson) { mOriginalJson = originalJson; }
    public String getSignature() { return mSignature; }
    public void setSignature(String signature) { mSignature = signature; }
}
