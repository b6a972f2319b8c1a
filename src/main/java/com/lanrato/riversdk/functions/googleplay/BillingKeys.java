package com.lanrato.riversdk.functions.googleplay;

/**
 * Map keys shared by the billing callbacks. A query result always carries SKU_DETAIL, and
 * PURCHASE_LIST as well when HAS_CONSUME is true.
 */
public class BillingKeys {
    public static final String CODE = "code";
    public static final String AUTH_CODE = "authCode";
    public static final String ID_TOKEN = "idToken";
    public static final String MSG = "msg";

    public static final String HAS_CONSUME = "hasConsume";
    public static final String PURCHASE_LIST = "purchase_list";
    public static final String PURCHASE = "purchase";

    public static final String SKU_DETAIL = "skuDetail";
    public static final String CONSUME_SUCC_LIST = "consume_succ_list";
    public static final String CONSUME_FAIL_MAP = "consume_fail_map";

}
