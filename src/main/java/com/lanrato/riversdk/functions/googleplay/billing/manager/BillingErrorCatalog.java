/*
 * Lists the fixed errors that BillingError.fromResponseCode chooses from: ALL holds the eleven
 * Play failure codes, and UNKNOWN_ERROR answers any code not in ALL. Each code appears at most
 * once, so the order of the linear scan never changes which error is found. The detail text of
 * each error repeats its constant's own name.
 */
package com.lanrato.riversdk.functions.googleplay.billing.manager;

import com.lanrato.riversdk.functions.googleplay.BillingErrorCodes;

/**
 * One BillingError per failing Play Billing response code, with that code as its code.
 */
public final class BillingErrorCatalog {
    /**
     * Codes -3 to -1 and 1 to 8 are covered; 0, the success code, has no entry, so
     * fromResponseCode(0) returns UNKNOWN_ERROR.
     */
    public static final BillingError SERVICE_TIMEOUT = new BillingError(-3,
            "Google Play did not answer in time.", "SERVICE_TIMEOUT");
    public static final BillingError FEATURE_NOT_SUPPORTED = new BillingError(-2,
            "This feature is not supported by Google Play on this device.", "FEATURE_NOT_SUPPORTED");
    public static final BillingError SERVICE_DISCONNECTED = new BillingError(-1,
            "The Google Play billing service is not connected.", "SERVICE_DISCONNECTED");
    public static final BillingError USER_CANCELED = new BillingError(1,
            "The user cancelled.", "USER_CANCELED");
    public static final BillingError SERVICE_UNAVAILABLE = new BillingError(2,
            "The Google Play billing service is unavailable.", "SERVICE_UNAVAILABLE");
    public static final BillingError BILLING_UNAVAILABLE = new BillingError(3,
            "Billing is not available on this device or for this account.", "BILLING_UNAVAILABLE");
    public static final BillingError ITEM_UNAVAILABLE = new BillingError(4,
            "The product is not available for purchase.", "ITEM_UNAVAILABLE");
    public static final BillingError DEVELOPER_ERROR = new BillingError(5,
            "The billing request was invalid.", "DEVELOPER_ERROR");
    public static final BillingError ERROR = new BillingError(6,
            "Google Play reported an error.", "ERROR");
    public static final BillingError ITEM_ALREADY_OWNED = new BillingError(7,
            "The item is already owned.", "ITEM_ALREADY_OWNED");
    /**
     * A new failure code needs both a constant here and a place in ALL, or fromResponseCode maps
     * it to UNKNOWN_ERROR.
     */
    public static final BillingError ITEM_NOT_OWNED = new BillingError(8,
            "The item is not owned.", "ITEM_NOT_OWNED");

    // No Play response code: its code only reaches callers through consume answers, so it is the consume error code.
    public static final BillingError UNKNOWN_ERROR = new BillingError(BillingErrorCodes.ERR_CONSUME,
            "Unknown billing error.", "UNKNOWN_ERROR");

    /**
     * UNKNOWN_ERROR is left out, so it is returned only by the fallback in fromResponseCode.
     */
    static final BillingError[] ALL = {SERVICE_TIMEOUT, FEATURE_NOT_SUPPORTED, SERVICE_DISCONNECTED, USER_CANCELED,
            SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR, ERROR, ITEM_ALREADY_OWNED,
            ITEM_NOT_OWNED};

    /**
     * Holds constants only and is never instantiated.
     */
    private BillingErrorCatalog() {
    }
}
