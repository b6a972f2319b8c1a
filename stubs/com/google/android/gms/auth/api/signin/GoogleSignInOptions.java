// Stand-in for Google Play services' GoogleSignInOptions: the builder accepts the options the SDK
// asks for; the sign-in stand-in answers the same whatever they are; no Google service is reached.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestServerAuthCode(String serverClientId) {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestScopes(Scope... scopes) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
