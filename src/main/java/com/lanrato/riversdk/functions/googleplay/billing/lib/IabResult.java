package com.lanrato.riversdk.functions.googleplay.billing.lib;

/**
 * The outcome of an IabHelper operation: a billing v3 response (0 is success) or one of the
 * helper's own negative codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
}
