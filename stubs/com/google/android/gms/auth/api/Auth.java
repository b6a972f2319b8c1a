// Stand-in for Google Play services' Auth entry point: the sign-in screen's intent, sign-out, and
// reading the sign-in screen's answer built by SignInService.answerSignIn(); no Google service is reached.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInService;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(SignInService.SIGN_IN_ACTION).setPackage(SignInService.PACKAGE);
        }

        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS, null));
        }

        // Null for an intent that is not the sign-in screen's answer.
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(SignInService.STATUS_CODE)) {
                return null;
            }
            Status status = new Status(data.getIntExtra(SignInService.STATUS_CODE, CommonStatusCodes.ERROR),
                    data.getStringExtra(SignInService.STATUS_MESSAGE));
            GoogleSignInAccount account = status.isSuccess() ? new GoogleSignInAccount(
                    data.getStringExtra(SignInService.AUTH_CODE), data.getStringExtra(SignInService.ID_TOKEN)) : null;
            return new GoogleSignInResult(status, account);
        }
    }
}
