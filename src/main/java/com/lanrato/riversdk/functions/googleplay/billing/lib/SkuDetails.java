/*
 * Holds one product listing as plain mutable fields with no checks; each stays null until its
 * setter runs, and the raw product JSON is kept beside them.
 */
package com.lanrato.riversdk.functions.googleplay.billing.lib;

/**
 * A product's details as the store lists them, with its item type ("inapp" or "subs") and the
 * product JSON itself (mJson).
 */
public class SkuDetails {
    private String mItemType;
    private String mSku;
    private String mType;
    /**
     * Display price as the store formats it, currency symbol included, such as "$0.99".
     */
    private String mPrice;
    /**
     * Price in millionths of the currency unit, kept as text: "990000" is 990000 / 1,000,000 =
     * 0.99 in mCurrencyCode.
     */
    private String mPriceMicros;
    private String mCurrencyCode;
    private String mTitle;
    private String mDescription;
    /**
     * Left as received, so callers can still read fields this class does not hold.
     */
    private String mJson;

    public String getItemType() { return mItemType; }
    public void setItemType(String itemType) { mItemType = itemType; }
    public String getSku() { return mSku; }
    public void setSku(String sku) { mSku = sku; }
    public String getType() { return mType; }
    public void setType(String type) { mType = type; }
    public String getPrice() { return mPrice; }
    public void setPrice(String price) { mPrice = price; }
    public String getPriceMicros() { return mPriceMicros; }
    public void setPriceMicros(String priceMicros) { mPriceMicros = priceMicros; }
    public String getCurrencyCode() { return mCurrencyCode; }
    public void setCurrencyCode(String currencyCode) { mCurrencyCode = currencyCode; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public String getJson() { return mJson; }
    public void setJson(String json) { mJson = json; }
}
