// Stand-in for Google Play services' CommonStatusCodes: the status codes the sign-in stand-in
// knows and their names; no Google service is reached.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int ERROR = 13;
    public static final int INTERRUPTED = 14;
    public static final int TIMEOUT = 15;
    public static final int CANCELED = 16;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case ERROR:
                return "ERROR";
            case INTERRUPTED:
                return "INTERRUPTED";
            case TIMEOUT:
                return "TIMEOUT";
            case CANCELED:
                return "CANCELED";
            // Only the eight codes above get a name here; Google Play services' class names more
            // codes, which this stub reports as unknown.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
