// Stand-in for Google Play services' GoogleSignInResult: the status of the sign-in screen's answer
// and, on success, its account; no Google service is reached.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final Status status;
    private final GoogleSignInAccount account;

    public GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public Status getStatus() {
        return status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
