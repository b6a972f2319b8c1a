/*
 * Mutable holder of one completed purchase, tagged with its platform at construction, with every
 * other field set afterwards. The store's own JSON and its signature are kept beside the parsed
 * fields. As IabHelper's verify shows, verification runs over the exact original text, not over
 * values rebuilt from those fields.
 */
package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.component.core.model.PlatformInfo;

/**
 * A store purchase, in store-neutral names; originPurchaseData is the store's own purchase JSON.
 */
public class StorePurchaseData {
    private final PlatformInfo.Platform platform;
    private String itemType;
    private String orderId;
    private String packageName;
    private String productId;
    /**
     * Held as text, unlike the long purchase time IabHelper parses into Purchase, so converting
     * between them falls to whoever fills this.
     */
    private String purchaseTime;
    /**
     * A plain int with 0 as its unset default, so an unset state can't be told from a stored 0.
     */
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;
    private String signature;
    /**
     * Must stay exactly as received for its signature to verify.
     */
    private String originPurchaseData;

    public StorePurchaseData(PlatformInfo.Platform platform) {
        this.platform = platform;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOriginPurchaseData() {
        return originPurchaseData;
    }

    public void setOriginPurchaseData(String originPurchaseData) {
        this.originPurchaseData = originPurchaseData;
    }
}
