/*
 * Runs a Google sign-in or sign-out as its own untitled activity and returns the outcome to the
 * caller through the activity result. The launching intent supplies the server client ID, the
 * request code that picks the flow, and an orientation code. The activity creates a GoogleLoginApi
 * in onCreate and registers itself as that client's connection callbacks. It connects in onStart,
 * disconnects in onStop and releases in onDestroy. Once the client is connected, onConnected
 * starts the chosen flow, and forwarded activity results and connection errors let GoogleLoginApi
 * set the result and finish the activity.
 */
package com.lanrato.riversdk.functions.googleplay.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.WindowUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleActivity extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = GoogleActivity.class.getSimpleName();
    public static final String SERVER_CLIENT_ID = "SERVER_CLIENT_ID";
    public static final String REQUEST_CODE = "REQUEST_CODE";
    public static final String SCREEN_ORIENTATION = "SCREEN_ORIENTATION";

    //请求码 登录
    public static final int REQUEST_GOOGLE_SIGNIN = 80000;
    //请求码 登出
    public static final int REQUEST_GOOGLE_SIGNOUT = 80001;

    private GoogleLoginApi googleLoginApi = null;
    /**
     * Guards onConnected so the flow starts at most once, even when the client reconnects after an
     * onStop/onStart cycle.
     */
    private AtomicBoolean resolveStatus = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.i(TAG, "onCreate");
        // Window features have to be requested before any content is added, so this comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowUtils.setupWindow(this);

        super.onCreate(savedInstanceState);

        // When the extra is missing, the default is SCREEN_ORIENTATION_PORTRAIT, which is 1.
        // setScreenOrientation has no case for 1, so it falls to the default branch and requests
        // sensor landscape.
        int screenOrientation = getIntent().getIntExtra(SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setScreenOrientation(screenOrientation);
        String serverClientId = getIntent().getStringExtra(SERVER_CLIENT_ID);
        //获取GoogleLogin对象
        googleLoginApi = new GoogleLoginApi();
        //初始化
        googleLoginApi.initGoogleApi(this, serverClientId, this, this);
    }

    @Override
    protected void onStart() {
        LogHelper.i(TAG, "onStart");

        super.onStart();
        if (null != googleLoginApi) {
            //Connect方法
            googleLoginApi.connectClient();
        }
    }

    @Override
    protected void onStop() {
        LogHelper.i(TAG, "onStop");

        super.onStop();

        if (null != googleLoginApi) {
            //Disconnect
            googleLoginApi.disconnectClient();
        }
    }

    @Override
    protected void onDestroy() {
        LogHelper.i(TAG, "onDestroy");

        super.onDestroy();

        if (null != googleLoginApi) {
            //释放
            googleLoginApi.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.i(TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
        if (null != googleLoginApi) {
            // GoogleLoginApi acts only on its own sign-in request code; results for any other
            // request code are ignored.
            googleLoginApi.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // connected the google api
        // start the sign-in or sign-out flow given by REQUEST_CODE, only once
        if (resolveStatus.compareAndSet(false, true) && null != googleLoginApi) {
            // An absent extra means sign-in. A code other than the two known ones starts neither
            // flow.
            int requestCode = getIntent().getIntExtra(REQUEST_CODE, REQUEST_GOOGLE_SIGNIN);
            if (requestCode == REQUEST_GOOGLE_SIGNIN) {
                googleLoginApi.startSignIn(this);
            } else if (requestCode == REQUEST_GOOGLE_SIGNOUT) {
                googleLoginApi.signOut(this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (null != googleLoginApi) {
            // A null ConnectionResult tells handleConnectionFailed that the int is a suspension
            // cause and not a connection error code.
            googleLoginApi.handleConnectionFailed(this, cause, null);
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        LogHelper.i(TAG, "onConnectionFailed");

        if (null != googleLoginApi) {
            googleLoginApi.handleConnectionFailed(this, result.getErrorCode(), result);
        }
    }

    // maps the SDK's orientation codes; -1 keeps the current orientation
    protected void setScreenOrientation(int screenOrientation) {
        // Codes 0, 2 and 3 map to unspecified, sensor portrait and sensor. Any other value except
        // -1 falls to sensor landscape, so both 1 and 4 give landscape.
        switch (screenOrientation) {
            case -1:
                break;
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }
}
