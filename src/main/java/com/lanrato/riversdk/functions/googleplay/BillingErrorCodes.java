/*
 * Holds the integer codes passed to billing callbacks. INIT_SUCCESS_CODE is the value init passes
 * to onSuccess. The 10000 range holds billing failures such as cancelled, init, query, purchase
 * and consume. The 80000 range holds sign-in failures.
 */
package com.lanrato.riversdk.functions.googleplay;

public final class BillingErrorCodes {

    public static final int INIT_SUCCESS_CODE           = 1;
    /**
     * Sign-in failed without a status.
     */
    public static final int ERR_GP_LOGIN_FAIL           = 80002;
    public static final int ERR_GP_80003                = 80003;
    public static final int ERR_GP_80004                = 80004;
    public static final int ERR_GP_80005                = 80005;
    /**
     * Both report a suspended sign-in connection: its service disconnected, or any other cause
     * but a lost network (ERR_NETWORK_LOST).
     */
    public static final int ERR_GP_CONNECTION_SUSPENDED = 80006;
    /**
     * Shares 80006 with ERR_GP_CONNECTION_SUSPENDED, so a receiver can't tell the two apart by
     * code, and a switch can't list both as case labels.
     */
    public static final int ERR_GP_SERVICE_DISCONNECTED = 80006;
    public static final int ERR_GP_80007                = 80007;

    public static final int ERR_CANCELLED               = 10000;
    public static final int ERR_NETWORK_LOST            = 10001;
    public static final int ERR_10002                   = 10002;
    public static final int ERR_INIT                    = 10003;

    public static final int ERR_QUERY                   = 10004;
    public static final int ERR_PURCHASE                = 10005;
    public static final int ERR_CONSUME                 = 10006;

    public static final int ERR_10007                   = 10007;
}
