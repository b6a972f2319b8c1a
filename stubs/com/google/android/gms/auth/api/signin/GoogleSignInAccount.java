// Stand-in for Google Play services' GoogleSignInAccount: the auth code and id token read back from
// the sign-in screen's answer; no Google service is reached.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String serverAuthCode;
    private final String idToken;

    public GoogleSignInAccount(String serverAuthCode, String idToken) {
        this.serverAuthCode = serverAuthCode;
        this.idToken = idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public String getIdToken() {
        return idToken;
    }
}
