// Stand-in for Google Play services' Status: a status code and optional message of a sign-in or
// sign-out answer; no Google service is reached.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == CommonStatusCodes.SUCCESS;
    }

    // The stand-in offers no resolution screen.
    public PendingIntent getResolution() {
        return null;
    }

    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + CommonStatusCodes.getStatusCodeString(statusCode) + ", message=" + statusMessage + "}";
    }
}
