/*
 * Drives GooglePlayAuthHandler end to end under Robolectric. The handler comes from the router,
 * GoogleActivity is built from the intent the handler started, and SignInService settings decide
 * what the sign-in screen answers. Each test checks the result code GoogleActivity finishes with
 * and the single callback the handler then makes. SignInService is configured through static
 * calls, so setUp resets it before each test.
 */
package com.lanrato.riversdk.functions.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.google.android.gms.auth.api.signin.SignInService;
import com.lanrato.riversdk.Host;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayAuthHandler;
import com.lanrato.riversdk.functions.googleplay.login.GoogleActivity;
import com.lanrato.riversdk.functions.googleplay.login.GoogleLoginApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AuthRouteTest {

    private Activity game;
    private GooglePlayAuthHandler handler;

    @Before
    public void setUp() throws Exception {
        SignInService.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        handler = Host.handler("/googleplay/auth");
    }

    @Test
    public void signInAnswersAuthCodeAndIdToken() {
        SignInService.signsIn("auth-1", "token-1");
        // With answer true, the sign-in screen returns RESULT_OK with the intent SignInService
        // prepared.
        Calls calls = run(true, true);
        assertEquals(GoogleActivity.REQUEST_GOOGLE_SIGNIN, calls.request);
        assertEquals(GoogleLoginApi.RESULT_SUCCESS, calls.result);
        assertEquals("auth-1", calls.success.get(BillingKeys.AUTH_CODE));
        assertEquals("token-1", calls.success.get(BillingKeys.ID_TOKEN));
    }

    @Test
    public void signOutAnswersCodeAndMsg() {
        // Sign-out needs no screen answer; the success map carries code "0" and message "SUCCESS"
        // instead of tokens.
        Calls calls = run(false, false);
        assertEquals(GoogleActivity.REQUEST_GOOGLE_SIGNOUT, calls.request);
        assertEquals(GoogleLoginApi.RESULT_SUCCESS, calls.result);
        assertEquals("0", calls.success.get(BillingKeys.CODE));
        assertEquals("SUCCESS", calls.success.get(BillingKeys.MSG));
    }

    @Test
    public void failuresAnswerTheirCodeAndMessage() {
        SignInService.refusesSignIn(4, "Sign in required");
        assertFailure(run(true, true), 4, "Sign in required");
        // A null refusal message is replaced by GoogleActivity's default text, so the callback
        // still gets a readable message.
        SignInService.refusesSignIn(12501, null);
        assertFailure(run(true, true), 12501, "Google sign-in failed.");
        // The connection failure wins: even if the screen is answered with a cancel, the callback
        // gets code 7 and the service's message.
        SignInService.failsToConnect(7, "Network error");
        assertFailure(run(true, false), 7, "Network error");
        // suspendsConnection(2) during sign-in gives 10001, and suspendsConnection(1) during
        // sign-out gives 80006, both with a null message.
        SignInService.suspendsConnection(2);
        assertFailure(run(true, false), 10001, null);
        SignInService.suspendsConnection(1);
        assertFailure(run(false, false), 80006, null);
    }

    @Test
    public void noResultIntentOrNoPlayServicesCancels() {
        // A RESULT_CANCELED answer with no result intent, and a device without Play Services, both
        // end as onCancel with no success map.
        assertCancel(run(true, false));
        SignInService.setPlayServicesInstalled(false);
        assertCancel(run(true, false));
    }

    @Test
    public void screenOrientationCodesMapToRequestedOrientation() {
        // The expected mapping is -1 portrait, 0 unspecified, 1 sensor landscape, 2 sensor
        // portrait and 3 sensor; 7 also gets sensor landscape, the same as 1.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation(-1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, orientation(2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, orientation(3));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation(7));
    }

    // Plays the core: signIn/signOut from the game, GoogleActivity run from the started intent, the sign-in screen's
    // answer (or none: RESULT_CANCELED with no intent) handed back, and GoogleActivity's result forwarded to the handler.
    private Calls run(boolean signIn, boolean answer) {
        Calls calls = new Calls();
        if (signIn) {
            handler.signIn(game, "client-id", 1, calls);
        } else {
            handler.signOut(game, "client-id", 1, calls);
        }
        // The shadow records the handler's startActivityForResult; its request code tells sign-in
        // from sign-out.
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        calls.request = started.requestCode;
        // Built from the exact started intent, so GoogleActivity sees the client id, request code
        // and orientation extras.
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class, started.intent).setup().get();
        IntentForResult screen = shadowOf(google).getNextStartedActivityForResult();
        // When GoogleActivity starts no screen, there is nothing to answer and its own result
        // stands.
        if (screen != null) {
            assertEquals(GoogleLoginApi.REQUEST_SIGN_IN, screen.requestCode);
            shadowOf(google).receiveResult(screen.intent, answer ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    answer ? SignInService.answerSignIn() : null);
        }
        // GoogleActivity must finish itself once it has a result; otherwise the game would never
        // get onActivityResult.
        assertTrue(google.isFinishing());
        calls.result = shadowOf(google).getResultCode();
        // Does what the game's Activity does: forwards the request code, result code and result
        // intent to the handler.
        handler.onActivityResult(game, started.requestCode, calls.result, shadowOf(google).getResultIntent());
        // Exactly one callback per run; a double answer or no answer fails here.
        assertEquals(1, calls.count);
        return calls;
    }

    private int orientation(int code) {
        // The callback is thrown away; only the orientation GoogleActivity sets during setup is
        // read.
        handler.signIn(game, "client-id", code, new Calls());
        ActivityController<GoogleActivity> controller = Robolectric.buildActivity(GoogleActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent);
        // Presets portrait, so any other value returned was set by GoogleActivity during setup.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get().getRequestedOrientation();
    }

    private static void assertFailure(Calls calls, int code, String msg) {
        assertEquals(GoogleLoginApi.RESULT_ERROR, calls.result);
        assertEquals(Integer.valueOf(code), calls.code);
        assertEquals(msg, calls.msg);
    }

    private static void assertCancel(Calls calls) {
        assertEquals(GoogleLoginApi.RESULT_CANCELED, calls.result);
        assertTrue(calls.cancelled);
        assertNull(calls.success);
    }

    /**
     * Records every callback. count catches a second answer, and onError writes code and msg the
     * same way onFailure does, so assertFailure accepts either.
     */
    private static class Calls implements ResultCallback<Map<String, Object>> {
        int request;
        int result;
        int count;
        Map<String, Object> success;
        Integer code;
        String msg;
        boolean cancelled;

        public void onSuccess(Map<String, Object> map) {
            count++;
            success = map;
        }

        public void onFailure(int c, String m) {
            count++;
            code = c;
            msg = m;
        }

        public void onCancel() {
            count++;
            cancelled = true;
        }

        public void onError(int c, String m, Map<String, Object> ext) {
            count++;
            code = c;
            msg = m;
        }
    }
}
