/*
 * Runs Google sign-in or sign-out by starting GoogleActivity for a result, with the server client
 * id, request code and screen orientation as extras. One field keeps the callback of the latest
 * signIn or signOut, so a second call before the first result replaces it and only the newer
 * caller hears back. The game must forward its onActivityResult here. That method turns the result
 * code into onSuccess with a string map, onFailure with a parsed code, or onCancel.
 */
package com.lanrato.riversdk.functions.googleplay.handler;

import android.app.Activity;
import android.content.Intent;

import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.functions.googleplay.BillingKeys;
import com.lanrato.riversdk.functions.googleplay.login.GoogleActivity;
import com.lanrato.riversdk.functions.googleplay.login.GoogleLoginApi;
import com.lanrato.riversdk.router.annotation.RiverRoute;

import java.util.HashMap;
import java.util.Map;

/**
 * Google sign-in and sign-out through GoogleActivity. The game's Activity forwards its
 * onActivityResult here, which answers the callback of the last signIn or signOut call.
 */
@RiverRoute(path = "/googleplay/auth")
public class GooglePlayAuthHandler {

    private ResultCallback<Map<String, Object>> callback;

    public GooglePlayAuthHandler() {
    }

    /**
     * A fixed name for this handler, independent of its route path.
     */
    public String getName() {
        return "GooglePlayAuth";
    }

    public void signIn(Activity activity, String serverClientId, int screenOrientation, ResultCallback<Map<String, Object>> callback) {
        startGoogleActivity(activity, GoogleActivity.REQUEST_GOOGLE_SIGNIN, serverClientId, screenOrientation, callback);
    }

    public void signOut(Activity activity, String serverClientId, int screenOrientation, ResultCallback<Map<String, Object>> callback) {
        startGoogleActivity(activity, GoogleActivity.REQUEST_GOOGLE_SIGNOUT, serverClientId, screenOrientation, callback);
    }

    private void startGoogleActivity(Activity activity, int requestCode, String serverClientId, int screenOrientation,
                                     ResultCallback<Map<String, Object>> callback) {
        // Replaces any callback still waiting from an earlier call.
        this.callback = callback;
        Intent intent = new Intent(activity, GoogleActivity.class);
        intent.putExtra(GoogleActivity.SERVER_CLIENT_ID, serverClientId);
        intent.putExtra(GoogleActivity.REQUEST_CODE, requestCode);
        intent.putExtra(GoogleActivity.SCREEN_ORIENTATION, screenOrientation);
        // The request code matches the one in the extras; onActivityResult uses it to tell sign-in
        // from sign-out.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Answers only results of the two GoogleActivity request codes; other result codes are ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // With no callback yet, or with a request code from another screen of the game, the result
        // is left for other handlers.
        if (callback == null || (requestCode != GoogleActivity.REQUEST_GOOGLE_SIGNIN
                && requestCode != GoogleActivity.REQUEST_GOOGLE_SIGNOUT)) {
            return;
        }
        if (resultCode == GoogleLoginApi.RESULT_SUCCESS) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (requestCode == GoogleActivity.REQUEST_GOOGLE_SIGNIN) {
                map.put(BillingKeys.AUTH_CODE, data.getStringExtra(BillingKeys.AUTH_CODE));
                map.put(BillingKeys.ID_TOKEN, data.getStringExtra(BillingKeys.ID_TOKEN));
            } else {
                // A sign-out success carries a code and a message as strings instead of tokens;
                // the tests expect "0" and "SUCCESS".
                map.put(BillingKeys.CODE, data.getStringExtra(BillingKeys.CODE));
                map.put(BillingKeys.MSG, data.getStringExtra(BillingKeys.MSG));
            }
            callback.onSuccess(map);
        } else if (resultCode == GoogleLoginApi.RESULT_ERROR) {
            // GoogleActivity sends the failure code as a decimal string, so it is parsed back to
            // an int, such as "12501" to 12501.
            callback.onFailure(Integer.parseInt(data.getStringExtra(BillingKeys.CODE)), data.getStringExtra(BillingKeys.MSG));
        } else if (resultCode == GoogleLoginApi.RESULT_CANCELED) {
            callback.onCancel();
        }
    }
}
