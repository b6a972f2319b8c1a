/*
 * Collects what one billing query found: product details keyed by SKU and the owned purchases in
 * the order they were added. Only code in this package can add to either.
 */
package com.lanrato.riversdk.functions.googleplay.billing.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that one IabHelper query found.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final List<Purchase> mPurchases = new ArrayList<>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public List<Purchase> getAllPurchases() { return mPurchases; }

    /**
     * A second details object with the same SKU replaces the first; getSkuDetails returns null for
     * a SKU never added.
     */
    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchases.add(p); }
}
