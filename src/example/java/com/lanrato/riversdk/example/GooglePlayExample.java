/*
 * Runs the Google Play module end to end under Robolectric. It seeds a PlayStore with one in-app
 * product and one subscription, installs it through Host, and passes the store's public key as
 * apiKey to both purchase handlers. It then drives the legacy purchase handler, the Billing
 * Library (V9) handler and the sign-in handler in that order, printing every callback through
 * Print. Robolectric records started activities without running them, so the sign-in round trip is
 * walked by hand.
 */
package com.lanrato.riversdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.auth.api.signin.SignInService;
import com.lanrato.riversdk.Host;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.callback.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayAuthHandler;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandler;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandlerV9;
import com.lanrato.riversdk.functions.googleplay.login.GoogleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/**
 * The example: plays the SDK core and the device under Robolectric, and calls each route of the module, printing
 * every answer. Run it with `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reset comes before addProduct, so the two products below are seeded into a fresh store.
        PlayStore.reset();
        PlayStore store = PlayStore.get();
        // Each price goes in twice, as display text and as micros: 990000 micros is 0.99 USD,
        // matching "$0.99".
        store.addProduct("gem_pack", "inapp", "$0.99", 990000, "USD", "Gem pack", "100 gems");
        store.addProduct("vip_month", "subs", "$4.99", 4990000, "USD", "VIP", "One month of VIP");
        Host.installPlayStore(app);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformInfo.PlatformConfig config = new PlatformInfo.PlatformConfig();
        config.setApiKey(store.getPublicKey());

        GooglePlayPurchaseHandler purchase = Host.handler("/googleplay/purchase");
        purchase.setup(app, config, new Print<Integer>("/googleplay/purchase setup"));
        // Runs the tasks posted to the main looper, so callbacks queued by setup, such as a
        // service connection, are delivered before the query below.
        shadowOf(Looper.getMainLooper()).idle();
        purchase.queryProductDetails(app, "gem_pack", new Print<PurchaseProductDetails>("/googleplay/purchase queryProductDetails"));

        GooglePlayPurchaseHandlerV9 v9 = Host.handler("/googleplay/purchasev9");
        // Print.result widens the callback to ResultCallback, so only the overloads taking
        // ResultCallback apply.
        v9.initBilling(app, config, Print.<Integer>result("/googleplay/purchasev9 initBilling"));
        Print<PurchaseProductDetails> details = new Print<>("/googleplay/purchasev9 queryProductDetails");
        // Print is also a PurchaseCallback, so without the cast an overload taking
        // PurchaseCallback, such as PurchaseHandler's legacy queryProductDetails, would be the
        // more specific pick; the cast leaves only the ResultCallback set.
        v9.queryProductDetails(app, "gem_pack", (ResultCallback<PurchaseProductDetails>) details);
        PurchaseRequest request = new PurchaseRequest();
        request.setProductId("gem_pack");
        // details.value holds a product only if onSuccess already ran during the query call;
        // otherwise the request carries null details.
        request.setProductDetails(details.value);
        v9.purchase(game, request, Print.result("/googleplay/purchasev9 purchase (unpaid)"));

        SignInService.reset();
        SignInService.signsIn("example-auth-code", "example-id-token");
        GooglePlayAuthHandler auth = Host.handler("/googleplay/auth");
        auth.signIn(game, "example-server-client-id", 1, Print.<Map<String, Object>>result("/googleplay/auth signIn"));
        // signIn is expected to have started an activity for result from game; its intent and
        // request code drive the rest of the round trip.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class, started.intent).setup().get();
        Intent signInScreen = shadowOf(google).getNextStartedActivityForResult().intent;
        // Feeds RESULT_OK and the SignInService answer back to GoogleActivity as the result of the
        // screen it started.
        shadowOf(google).receiveResult(signInScreen, Activity.RESULT_OK, SignInService.answerSignIn());
        // GoogleActivity's own result code and intent go back to the handler under the request
        // code the first activity was started with.
        auth.onActivityResult(game, started.requestCode, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
    }

    /** Prints each answer of a call. */
    static class Print<T> implements PurchaseCallback<T> {
        private final String call;
        /**
         * Package-private so run can read the last success value; it stays null until onSuccess
         * runs.
         */
        T value;

        Print(String call) {
            this.call = call;
        }

        static <T> ResultCallback<T> result(String call) {
            return new Print<T>(call);
        }

        @Override
        public void onSuccess(T t) {
            value = t;
            // Product details are printed as their store JSON, and any other value through its
            // toString.
            System.out.println(call + " -> onSuccess: " + (t instanceof PurchaseProductDetails
                    ? ((PurchaseProductDetails) t).getJsonData() : t));
        }

        @Override
        public void onFailure(int code, String message) {
            System.out.println(call + " -> onFailure: " + code + " " + message);
        }

        @Override
        public void onCancel() {
            System.out.println(call + " -> onCancel");
        }

        @Override
        public void onError(int code, String message, Map<String, Object> ext) {
            System.out.println(call + " -> onError: " + code + " " + message + " " + ext);
        }
    }
}
