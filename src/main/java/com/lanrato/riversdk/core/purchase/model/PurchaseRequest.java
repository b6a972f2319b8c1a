/*
 * Mutable description of one purchase: the product id, an optional payload and account fields, and
 * optionally the product's details as fetched earlier. All fields start null and are independent,
 * so productId and productDetails can disagree unless the caller keeps them matched.
 */
package com.lanrato.riversdk.core.purchase.model;

/**
 * What to buy, and for whom.
 */
public class PurchaseRequest {
    private String productId;
    private String developerPayload;
    /**
     * May be null when no details query answered before the request was built, as can happen in
     * the example.
     */
    private PurchaseProductDetails productDetails;
    private String accountId;
    private String profileId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public PurchaseProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(PurchaseProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
