/*
 * Mutable holder of one product's store data, tagged at construction with the platform it came
 * from. Every other field is a String filled through setters and is null until set, including
 * priceMicros, so numeric use needs parsing.
 */
package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.component.core.model.PlatformInfo;

/**
 * A store product, in store-neutral names.
 */
public class PurchaseProductDetails {
    /**
     * Final and set only by the constructor, so a product's platform is fixed for its lifetime;
     * there is no getter for it.
     */
    private final PlatformInfo.Platform platform;
    private String itemType;
    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;
    /**
     * The store's raw JSON for the product; the example prints this rather than the parsed fields.
     */
    private String jsonData;
    private String currencyCode;
    /**
     * Price in millionths of the currency unit, kept as text: "$0.99" pairs with 990000.
     */
    private String priceMicros;

    public PurchaseProductDetails(PlatformInfo.Platform platform) {
        this.platform = platform;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(String priceMicros) {
        this.priceMicros = priceMicros;
    }
}
