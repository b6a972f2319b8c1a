package com.lanrato.riversdk.functions.googleplay.billing.manager;

/**
 * A failed Play Billing answer: the response code, a plain message, and the code's constant name as detail.
 */
public class BillingError {
    private final int code;
    private final String message;
    private final String detail;

    public BillingError(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public static String messageOf(int responseCode) {
        return fromResponseCode(responseCode).getMessage();
    }

    /**
     * The catalog's error for this response code; UNKNOWN_ERROR for a code it lacks.
     */
    public static BillingError fromResponseCode(int responseCode) {
        for (BillingError error : BillingErrorCatalog.ALL) {
            if (error.code == responseCode) {
                return error;
            }
        }
        return BillingErrorCatalog.UNKNOWN_ERROR;
    }
}
