/*
 * Drives GooglePlayPurchaseHandler, taken from the router, against the PlayStore billing binder
 * that Host installs in Robolectric. PlayStore is a shared instance that setUp resets and stocks
 * with an in-app "gem" and a subscription "vip". Most tests call ready first, because queries
 * before a successful setup fail or answer nothing. A purchase finishes only when the test
 * forwards PlayStore's answer intent to onActivityResult with request code 1888, and it succeeds
 * only if approveNextPurchase was called first. The last test calls GooglePlayBillingApi directly
 * for init, purchase and consume.
 */
package com.lanrato.riversdk.functions.googleplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.lanrato.riversdk.Host;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.callback.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.functions.googleplay.billing.GooglePlayBillingApi;
import com.lanrato.riversdk.functions.googleplay.billing.lib.Purchase;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRouteTest {
    private Application app;
    private Activity activity;
    private GooglePlayPurchaseHandler handler;

    @Before
    public void setUp() throws Exception {
        PlayStore.reset();
        // priceMicros 990000 is $0.99 times 1,000,000; the tests read it back as the string
        // "990000".
        PlayStore.get().addProduct("gem", "inapp", "$0.99", 990000, "USD", "Gem", "A gem");
        PlayStore.get().addProduct("vip", "subs", "$4.99", 4990000, "USD", "VIP", "Monthly VIP");
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = Host.handler("/googleplay/purchase");
    }

    @Test
    public void setupAnswersOneOrInitErrorWithoutBillingService() {
        Rec<Integer> none = setup();
        assertEquals(10003, none.code);
        // The message text is passed as the assertion message, so a failed prefix check prints it.
        assertTrue(none.message, none.message.startsWith("[3]:"));
        // The same handler recovers: once the billing service can be bound, a second setup answers
        // 1.
        Host.installPlayStore(app);
        assertEquals(Integer.valueOf(1), setup().value);
    }

    @Test
    public void queryProductDetailsGivesInAppProductOrQueryError() {
        ready();
        Rec<PurchaseProductDetails> gem = new Rec<>();
        handler.queryProductDetails(app, "gem", gem);
        assertEquals("gem", gem.value.getProductId());
        assertEquals("inapp", gem.value.getItemType());
        assertEquals("$0.99", gem.value.getPrice());
        // Micros arrive as a string, not a number.
        assertEquals("990000", gem.value.getPriceMicros());
        Rec<PurchaseProductDetails> unknown = new Rec<>();
        handler.queryProductDetails(app, "nope", unknown);
        // An unknown SKU is a failure with code 10004, not a success with null.
        assertEquals(10004, unknown.code);
        // Owning the product does not hide it from the details query.
        buyApproved("gem", false);
        Rec<PurchaseProductDetails> owned = new Rec<>();
        handler.queryProductDetails(app, "gem", owned);
        assertEquals("$0.99", owned.value.getPrice());
    }

    @Test
    public void queryPurchasesGivesOwnedInAppPurchases() {
        ready();
        Rec<List<StorePurchaseData>> before = new Rec<>();
        handler.queryPurchases(app, "gem", before);
        assertTrue(before.value.isEmpty());
        StorePurchaseData bought = buyApproved("gem", false);
        Rec<List<StorePurchaseData>> after = new Rec<>();
        handler.queryPurchases(app, "gem", after);
        // There is exactly one owned purchase, and its token must be the one the purchase itself
        // returned.
        assertEquals(1, after.value.size());
        assertEquals("gem", after.value.get(0).getProductId());
        assertEquals(bought.getPurchaseToken(), after.value.get(0).getPurchaseToken());
    }

    @Test
    public void queryProductInfoGivesSubscription() {
        ready();
        Rec<PurchaseProductDetails> vip = new Rec<>();
        // queryProductInfo is the query checked with a "subs" product.
        handler.queryProductInfo(app, "vip", vip);
        assertEquals("vip", vip.value.getProductId());
        assertEquals("subs", vip.value.getItemType());
        assertEquals("$4.99", vip.value.getPrice());
    }

    @Test
    public void approvedPurchaseArrivesThroughOnActivityResult() throws Exception {
        ready();
        PlayStore.get().approveNextPurchase();
        Rec<StorePurchaseData> rec = buy("gem", false);
        // The purchase screen is started from an IntentSender with request code 1888, the code
        // every later onActivityResult call here uses.
        assertEquals(1888, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Nothing is answered until the result intent is forwarded.
        assertNull(rec.value);
        handler.onActivityResult(activity, 1888, Activity.RESULT_OK, PlayStore.get().answerPurchase());
        JSONObject json = new JSONObject(rec.value.getOriginPurchaseData());
        assertEquals("gem", rec.value.getProductId());
        // The developer payload sent in buy comes back unchanged.
        assertEquals("order-1", rec.value.getDeveloperPayload());
        // The token must equal the one inside the raw purchase JSON, so both views of the purchase
        // agree.
        assertEquals(json.getString("purchaseToken"), rec.value.getPurchaseToken());
        assertNotNull(rec.value.getSignature());
    }

    @Test
    public void purchaseFailuresAreCancelledOrPurchaseErrors() {
        ready();
        // approveNextPurchase was not called before this buy, so even a RESULT_OK answer yields
        // failure 10000.
        Rec<StorePurchaseData> unpaid = buy("gem", false);
        handler.onActivityResult(activity, 1888, Activity.RESULT_OK, PlayStore.get().answerPurchase());
        assertEquals(10000, unpaid.code);

        Rec<StorePurchaseData> cancelled = buy("gem", false);
        // A RESULT_CANCELED answer is expected as failure 10000.
        handler.onActivityResult(activity, 1888, Activity.RESULT_CANCELED, new Intent());
        assertEquals(10000, cancelled.code);

        Rec<StorePurchaseData> waiting = buy("gem", false);
        // A second purchase while one is still waiting fails at once with 10005 and leaves the
        // first unanswered, with its code still 0.
        Rec<StorePurchaseData> second = buy("gem", false);
        assertEquals(10005, second.code);
        assertEquals(0, waiting.code);

        PlayStore.get().approveNextPurchase();
        // Replaces the signature extra of a valid answer, so the purchase data no longer matches
        // its signature.
        Intent tampered = PlayStore.get().answerPurchase().putExtra("INAPP_DATA_SIGNATURE", "AAAA");
        handler.onActivityResult(activity, 1888, Activity.RESULT_OK, tampered);
        // The waiting purchase fails with 10005 and no value, the same code as the busy case.
        assertEquals(10005, waiting.code);
        assertNull(waiting.value);
    }

    @Test
    public void approvedSubscriptionArrivesThroughOnActivityResult() {
        ready();
        // buyApproved with true goes through purchaseSubscription and needs the same forwarding
        // with code 1888.
        StorePurchaseData vip = buyApproved("vip", true);
        assertEquals("vip", vip.getProductId());
        assertEquals("subs", vip.getItemType());
        assertNotNull(vip.getPurchaseToken());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void consumePurchasesSplitsSuccessesAndFailures() {
        ready();
        StorePurchaseData owned = buyApproved("gem", false);
        // Built by hand with a token PlayStore never issued, so consuming it must fail.
        StorePurchaseData unowned = new StorePurchaseData(PlatformInfo.Platform.GOOGLEPLAY);
        unowned.setProductId("gem");
        unowned.setPurchaseToken("not-owned");
        unowned.setPurchaseTime("0");
        Rec<Map<String, Object>> rec = new Rec<>();
        handler.consumePurchases(app, Arrays.asList(owned, unowned), rec);
        // Successes come back as a list under CONSUME_SUCCESS_LIST, and failures as a map from
        // each purchase to its PurchaseInfo under CONSUME_FAIL_MAP.
        List<StorePurchaseData> done = (List<StorePurchaseData>) rec.value.get("CONSUME_SUCCESS_LIST");
        Map<StorePurchaseData, PurchaseInfo> failed = (Map<StorePurchaseData, PurchaseInfo>) rec.value.get("CONSUME_FAIL_MAP");
        assertEquals(1, done.size());
        assertEquals(owned.getPurchaseToken(), done.get(0).getPurchaseToken());
        assertEquals(1, failed.size());
        Map.Entry<StorePurchaseData, PurchaseInfo> fail = failed.entrySet().iterator().next();
        assertEquals("not-owned", fail.getKey().getPurchaseToken());
        // Response 8 is ITEM_NOT_OWNED in BillingErrorCatalog.
        assertEquals(8, fail.getValue().getResponse());
        assertFalse(fail.getValue().isSuccess());
    }

    @Test
    public void queryPurchaseDetailsMapsKnownSkusToTheirJson() throws Exception {
        Rec<JSONObject> early = new Rec<>();
        // Before setup, no JSON is delivered.
        handler.queryPurchaseDetails(app, Arrays.asList("gem"), early);
        assertNull(early.value);
        ready();
        Rec<JSONObject> rec = new Rec<>();
        handler.queryPurchaseDetails(app, Arrays.asList("gem", "nope"), rec);
        // The unknown "nope" is left out, so one key remains; each value is product JSON kept as a
        // string and parsed again here.
        assertEquals(1, rec.value.length());
        assertEquals("$0.99", new JSONObject(rec.value.getString("gem")).getString("price"));
    }

    @Test
    public void isServiceReadyOnlyAfterSetup() {
        Host.installPlayStore(app);
        // Installing the service is not enough: readiness needs a completed setup.
        assertFalse(handler.isServiceReady());
        setup();
        assertTrue(handler.isServiceReady());
    }

    @Test
    public void releaseUnbindsTheBillingService() {
        ready();
        handler.release(app);
        // release unbinds exactly one connection and makes queries fail with 10004 until setup
        // runs again.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(handler.isServiceReady());
        Rec<PurchaseProductDetails> after = new Rec<>();
        handler.queryProductDetails(app, "gem", after);
        assertEquals(10004, after.code);
        assertEquals(Integer.valueOf(1), setup().value);
        // A second setup on a ready handler is expected to unbind its earlier connection, which
        // raises the count to 2.
        setup();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void billingApiInitQueriesConsumesAndReportsSubscriptions() throws Exception {
        Host.installPlayStore(app);
        GooglePlayBillingApi api = new GooglePlayBillingApi();
        // Subscription support reads false until init has answered.
        assertFalse(api.isSubscriptionsSupported());
        Rec<JSONObject> details = new Rec<>();
        api.initAndQuerySkuDetails(app, PlayStore.get().getPublicKey(), Arrays.asList("gem", "nope"), details);
        // Idles the main looper so that any answer init posts there is delivered before details is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, details.value.length());
        assertEquals("gem", new JSONObject(details.value.getString("gem")).getString("productId"));
        // Init also records whether subscriptions are supported.
        assertTrue(api.isSubscriptionsSupported());

        PlayStore.get().approveNextPurchase();
        Rec<Purchase> bought = new Rec<>();
        api.launchPurchaseFlow(activity, "gem", "order-1", bought);
        // GooglePlayBillingApi takes the result through handleActivityResult, with the same code
        // 1888.
        api.handleActivityResult(activity, 1888, Activity.RESULT_OK, PlayStore.get().answerPurchase());
        Rec<Purchase> consumed = new Rec<>();
        api.consumePurchase(app, bought.value, consumed);
        assertEquals(bought.value.getToken(), consumed.value.getToken());
        Rec<Purchase> again = new Rec<>();
        // Consuming the same purchase again fails with 10006, and the message carries the prefix
        // "[8]:".
        api.consumePurchase(app, bought.value, again);
        assertEquals(10006, again.code);
        assertTrue(again.message, again.message.startsWith("[8]:"));
    }

    private Rec<Integer> setup() {
        Rec<Integer> rec = new Rec<>();
        PlatformInfo.PlatformConfig config = new PlatformInfo.PlatformConfig();
        config.setApiKey(PlayStore.get().getPublicKey());
        handler.setup(app, config, rec);
        // Idles the main looper so that an answer setup posts there is in rec before it is
        // returned.
        shadowOf(getMainLooper()).idle();
        return rec;
    }

    private void ready() {
        Host.installPlayStore(app);
        // An answer of 1 marks a successful setup in these tests.
        assertEquals(Integer.valueOf(1), setup().value);
    }

    private Rec<StorePurchaseData> buy(String sku, boolean subscription) {
        Rec<StorePurchaseData> rec = new Rec<>();
        PurchaseRequest request = new PurchaseRequest();
        request.setProductId(sku);
        // Every purchase here carries the payload "order-1", which the result must echo.
        request.setDeveloperPayload("order-1");
        if (subscription) {
            handler.purchaseSubscription(activity, request, rec);
        } else {
            handler.purchase(activity, request, rec);
        }
        return rec;
    }

    private StorePurchaseData buyApproved(String sku, boolean subscription) {
        PlayStore.get().approveNextPurchase();
        Rec<StorePurchaseData> rec = buy(sku, subscription);
        handler.onActivityResult(activity, 1888, Activity.RESULT_OK, PlayStore.get().answerPurchase());
        // On failure, the assertion prints the failure message recorded in rec.
        assertNotNull(rec.message, rec.value);
        return rec.value;
    }

    /**
     * Records the last answer of each kind; onError folds into onFailure, and code 0 means no
     * failure has arrived.
     */
    private static class Rec<T> implements PurchaseCallback<T> {
        T value;
        int code;
        String message;
        boolean cancelled;

        @Override
        public void onSuccess(T t) {
            value = t;
        }

        @Override
        public void onFailure(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        @Override
        public void onError(int code, String message, Map<String, Object> ext) {
            onFailure(code, message);
        }
    }
}
