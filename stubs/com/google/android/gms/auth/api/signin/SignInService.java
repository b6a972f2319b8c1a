// Stand-in for the device's Google sign-in service (the Play services app and its sign-in screen):
// the example or a test sets here what the device has and answers; the other stand-ins read it.
// No Google service is reached. Settings hold until changed or reset().
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;

public final class SignInService {
    public static final String PACKAGE = "com.google.android.gms";
    public static final String SIGN_IN_ACTION = "com.google.android.gms.stand_in.SIGN_IN";
    public static final String STATUS_CODE = "signInStatusCode";
    public static final String STATUS_MESSAGE = "signInStatusMessage";
    public static final String AUTH_CODE = "signInAuthCode";
    public static final String ID_TOKEN = "signInIdToken";

    private static boolean playServicesInstalled;
    private static ConnectionResult connectionFailure;
    private static int suspendCause;
    private static GoogleSignInAccount account;
    private static int refusalCode;
    private static String refusalMessage;

    static {
        reset();
    }

    // Play services installed; connections succeed; the sign-in screen is closed by the user (CANCELED).
    public static void reset() {
        playServicesInstalled = true;
        connects();
        refusesSignIn(CommonStatusCodes.CANCELED, null);
    }

    public static void setPlayServicesInstalled(boolean installed) {
        playServicesInstalled = installed;
    }

    public static boolean isPlayServicesInstalled() {
        return playServicesInstalled;
    }

    // Connecting calls onConnected.
    public static void connects() {
        connectionFailure = null;
        suspendCause = 0;
    }

    // Connecting calls onConnectionFailed(new ConnectionResult(errorCode, errorMessage)).
    public static void failsToConnect(int errorCode, String errorMessage) {
        connects();
        connectionFailure = new ConnectionResult(errorCode, errorMessage);
    }

    // Connecting calls onConnectionSuspended(cause); cause is not 0.
    public static void suspendsConnection(int cause) {
        connects();
        suspendCause = cause;
    }

    public static ConnectionResult connectionFailure() {
        return connectionFailure;
    }

    public static int suspendCause() {
        return suspendCause;
    }

    // The sign-in screen answers with this account.
    public static void signsIn(String authCode, String idToken) {
        account = new GoogleSignInAccount(authCode, idToken);
    }

    // The sign-in screen refuses with this status code and message (may be null).
    public static void refusesSignIn(int statusCode, String message) {
        account = null;
        refusalCode = statusCode;
        refusalMessage = message;
    }

    // The sign-in screen's result Intent, to hand to onActivityResult(9003, RESULT_OK, it).
    public static Intent answerSignIn() {
        Intent answer = new Intent();
        if (account != null) {
            answer.putExtra(STATUS_CODE, CommonStatusCodes.SUCCESS);
            answer.putExtra(AUTH_CODE, account.getServerAuthCode());
            answer.putExtra(ID_TOKEN, account.getIdToken());
        } else {
            answer.putExtra(STATUS_CODE, refusalCode);
            answer.putExtra(STATUS_MESSAGE, refusalMessage);
        }
        return answer;
    }
}
