/*
 * Wraps a GoogleApiClient set up for Google sign-in and turns each outcome into an activity result
 * on the FragmentActivity it is given, then finishes that activity. The caller runs initGoogleApi
 * first, then connectClient. Once connected, it runs either startSignIn, whose answer comes back
 * through handleActivityResult, or signOut, whose answer arrives in an asynchronous callback.
 * Every ending path sets one of RESULT_SUCCESS, RESULT_ERROR or RESULT_CANCELED together with
 * optional code and message extras. Connection failures and suspensions end the activity with
 * RESULT_ERROR. release disconnects the client and drops it, so every later call does nothing.
 */
package com.lanrato.riversdk.functions.googleplay.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.CheckUtils;
import com.lanrato.riversdk.functions.googleplay.BillingErrorCodes;
import com.lanrato.riversdk.functions.googleplay.BillingKeys;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * google API 链接类，实现Login的认证
 */

public class GoogleLoginApi {
    public static final String LOG_TAG = "GoogleLoginApi";

    public static final int UNUSED_REQUEST_CODE = 55332;
    // 登陆的请求码
    public static final int REQUEST_SIGN_IN = 9003;

    /**
     * These values are set as activity result codes for whoever started the hosting activity; they
     * are not Google status codes.
     */
    public static final int RESULT_ERROR = 30002;
    public static final int RESULT_SUCCESS = 30003;
    public static final int RESULT_CANCELED = 30004;


    private GoogleApiClient apiClient;
    // 是否开始本地登陆流程
    private boolean signInInProgress = false;
    /**
     * signInInProgress is set in startSignIn and cleared in handleSignInResult, which keeps a
     * second sign-in intent from being launched while one is still pending.
     */
    private AtomicBoolean resolveStatus;

    public boolean isPlayServicesAvailable(Context context) {
        // Only ConnectionResult.SUCCESS counts as available; any other availability status is
        // treated as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext()) == ConnectionResult.SUCCESS;
    }

    public void initGoogleApi(
            FragmentActivity activity,
            String serverClientId,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // On this early return apiClient stays null, which makes startSignIn, signOut,
        // connectClient and disconnectClient no-ops.
        if (!isPlayServicesAvailable(activity.getApplicationContext())) {
            activity.setResult(RESULT_CANCELED);
            activity.finish();
            return;
        }
        LogHelper.d(LOG_TAG, "initGoogleApi serverClientId = " + serverClientId);
        // 获取登陆配置
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(serverClientId)
                .requestIdToken(serverClientId)
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestEmail()
                .build();
        // 新建GoogleConnection
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public void startSignIn(FragmentActivity activity) {
        // Requires a connected client; if it is not connected, or a sign-in is already pending,
        // the call quietly does nothing.
        if (!signInInProgress && null != apiClient && apiClient.isConnected()) {
            signInInProgress = true;
            activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), REQUEST_SIGN_IN);
        }
    }

    public void signOut(final FragmentActivity activity) {
        LogHelper.d(LOG_TAG, "logout");
        if (null != apiClient && apiClient.isConnected()) {
            // The sign-out result arrives later through this callback. If the client is not
            // connected, nothing is sent and the activity is not finished here.
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    handleLogoutResult(activity, status);
                }
            });
        }
    }

    private void handleLogoutResult(FragmentActivity activity, Status status) {
        LogHelper.i(LOG_TAG, "logout status:" + CheckUtils.describe(status));

        // A null status ends with RESULT_CANCELED and no extras. Otherwise the CODE extra carries
        // the numeric status code as a string.
        if (null != status) {
            // 登出成功则设置RESULT_SUCCESS
            if (status.isSuccess()) {
                int statusCode = status.getStatusCode();

                String msg;
                // A non-empty status message wins; otherwise the library's name for the code is
                // used, so status code 0 gives "SUCCESS".
                if (!TextUtils.isEmpty(status.getStatusMessage())) {
                    msg = status.getStatusMessage();
                } else {
                    msg = CommonStatusCodes.getStatusCodeString(status.getStatusCode());
                }

                Intent intent = new Intent();
                intent.putExtra(BillingKeys.CODE, String.valueOf(statusCode));
                intent.putExtra(BillingKeys.MSG, msg);
                activity.setResult(RESULT_SUCCESS, intent);
            } else {
                // 失败设置RESULT_ERROR
                Intent intent = new Intent();
                int errorCode = status.getStatusCode();
                intent.putExtra(BillingKeys.CODE, String.valueOf(errorCode));
                String msg;
                if (!TextUtils.isEmpty(status.getStatusMessage())) {
                    msg = status.getStatusMessage();
                } else {
                    msg = CommonStatusCodes.getStatusCodeString(errorCode);
                }
                LogHelper.w(LOG_TAG, "logout failed msg:" + msg);
                intent.putExtra(BillingKeys.MSG, msg);
                activity.setResult(RESULT_ERROR, intent);
            }
        } else {
            activity.setResult(RESULT_CANCELED);
        }
        // Every branch above ends here, so the hosting activity always closes once the sign-out
        // callback runs.
        activity.finish();
    }

    public void connectClient() {
        // connect is skipped while the client is already connected or connecting, so a repeated
        // onStart does not start a second connection.
        if (null != apiClient && !apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    public void disconnectClient() {
        if (null != apiClient && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    public void release() {
        disconnectClient();
        // After release, apiClient is null, and the null checks in the other methods turn later
        // lifecycle callbacks into no-ops.
        apiClient = null;
    }

    public void handleActivityResult(FragmentActivity activity, int requestCode, int responseCode,
                                     Intent intent) {
        // Only REQUEST_SIGN_IN is handled here; results for any other request code leave the
        // activity open.
        if (requestCode == REQUEST_SIGN_IN) {
            handleSignInResult(activity, requestCode, responseCode, intent);
        }
    }

    private void handleSignInResult(FragmentActivity activity, int requestCode, int responseCode,
                                    Intent intent) {

        // The flag is cleared before any check, so even a canceled or failed attempt allows a
        // later startSignIn.
        signInInProgress = false;
        // A result with no intent data is reported as RESULT_CANCELED with no extras.
        if (null == intent) {
            LogHelper.w(LOG_TAG, "handleActivityResultByLogin intent data is null!");
            activity.setResult(RESULT_CANCELED);
            activity.finish();
            return;
        }
        // 获取登录结果
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        if (null == result) {
            LogHelper.w(LOG_TAG, "handleActivityResultByLogin GoogleSignInResult is null!");
            activity.setResult(RESULT_CANCELED);
            activity.finish();
            return;
        }
        LogHelper.i(LOG_TAG, "handleActivityResultByLogin GoogleSignInResult isSuccess = "
                + result.isSuccess()
                + " status = " + result.getStatus().toString()
                + " signInAccount = " + result.getSignInAccount());
        // 认证是否成功
        if (result.isSuccess()) {
            handleSignInSuccess(activity, result);
        } else {
            handleAuthFail(activity, result.getStatus());
        }
    }

    // 登陆成功
    private void handleSignInSuccess(Activity activity, GoogleSignInResult signInResult) {
        //获取登录用户
        GoogleSignInAccount signInAccount = signInResult.getSignInAccount();
        // Either value may be null, as the log line shows; both are put into the result unchanged
        // under AUTH_CODE and ID_TOKEN.
        String serverAuthCode = signInAccount.getServerAuthCode();
        String idToken = signInAccount.getIdToken();
        LogHelper.d(LOG_TAG, "Auth success authCode present:" + (serverAuthCode != null)
                + " idToken present:" + (idToken != null));
        Intent intent = new Intent();
        intent.putExtra(BillingKeys.AUTH_CODE, serverAuthCode);
        intent.putExtra(BillingKeys.ID_TOKEN, idToken);
        activity.setResult(RESULT_SUCCESS, intent);
        activity.finish();
    }

    // 登陆失败
    private void handleAuthFail(Activity activity, Status status) {
        Intent intent = new Intent();
        // A null status is reported with code ERR_GP_LOGIN_FAIL and takes the status-code-string
        // fallback for its message.
        int errorCode = (null == status) ? BillingErrorCodes.ERR_GP_LOGIN_FAIL : status.getStatusCode();
        intent.putExtra(BillingKeys.CODE, String.valueOf(errorCode));
        String msg;
        // The null check gives an empty string, so a null status never has its message read and
        // goes to the fallback.
        if (!TextUtils.isEmpty(null == status ? "" : status.getStatusMessage())) {
            msg = status.getStatusMessage();
        } else {
            msg = CommonStatusCodes.getStatusCodeString(errorCode);
        }
        LogHelper.i(LOG_TAG, "handleAuthFail msg = " + msg);
        if (null != status) {
            LogHelper.i(LOG_TAG,"handleAuthFail status getResolution:" + status.getResolution()
                             + " getStatusCode=" + status.getStatusCode() + " getStatus=" + status.getStatus()
                             + " msg = " + status.getStatusMessage());
        }
        // getStatusCodeString produces text containing "unknown status code" for codes it has no
        // name for, so such a message is replaced with the localized string resource
        // r1_gp_login_fail.
        if (msg.contains("unknown status code")) {
            msg = ResourceUtils.getString(activity, "r1_gp_login_fail");
        }
        intent.putExtra(BillingKeys.MSG, msg);
        activity.setResult(RESULT_ERROR, intent);
        activity.finish();
    }

    /**
     * There are two callers. onConnectionFailed passes a ConnectionResult, while
     * onConnectionSuspended passes null and a suspension cause as statusCode.
     */
    public void handleConnectionFailed(FragmentActivity activity, int statusCode, ConnectionResult result) {
        LogHelper.d(LOG_TAG, "onConnectionFailed code:" + statusCode + " result:" + CheckUtils.describe(result));
        if (null != result) {
            handleConnectionError(activity, result);
        } else {
            // Cause mapping: CAUSE_NETWORK_LOST gives ERR_NETWORK_LOST, CAUSE_SERVICE_DISCONNECTED
            // gives ERR_GP_SERVICE_DISCONNECTED, and any other cause keeps
            // ERR_GP_CONNECTION_SUSPENDED. This path sets no MSG extra.
            int errorCode = BillingErrorCodes.ERR_GP_CONNECTION_SUSPENDED;
            if (statusCode == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                errorCode = BillingErrorCodes.ERR_NETWORK_LOST;
            } else if (statusCode == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                errorCode = BillingErrorCodes.ERR_GP_SERVICE_DISCONNECTED;
            }
            Intent intent = new Intent();
            intent.putExtra(BillingKeys.CODE, String.valueOf(errorCode));
            activity.setResult(RESULT_ERROR, intent);
            activity.finish();
        }
    }

    private void handleConnectionError(Activity activity, ConnectionResult result) {
        Intent intent = new Intent();
        // The message and the error code are both taken from the ConnectionResult, and the code is
        // stored as a string like the other paths.
        intent.putExtra(BillingKeys.MSG, result.getErrorMessage());
        intent.putExtra(BillingKeys.CODE, String.valueOf(result.getErrorCode()));
        activity.setResult(RESULT_ERROR, intent);
        activity.finish();
    }
}
