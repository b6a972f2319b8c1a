/*
 * Exercises the Google Play purchase route that Host returns for "/googleplay/purchasev9", and the
 * BillingManager beneath it, against the in-memory PlayStore under Robolectric. setUp resets the
 * store and stocks two in-app products and two subscriptions before each test. Most tests call
 * ready() first, which installs the store and initialises billing with the store's own public key.
 * Purchases go through buy(), which approves the next store purchase before calling
 * handler.purchase. Every result lands in a Rec, which keeps the last success value or failure
 * code and message for the assertions.
 */
package com.lanrato.riversdk.functions.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStore;
import com.lanrato.riversdk.Host;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.callback.ResultCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingError;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingErrorCatalog;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseV9RouteTest {
    private Application app;
    private Activity activity;
    private PurchaseHandler handler;

    @Before
    public void setUp() throws Exception {
        // The store is reached through the static PlayStore.get(), so it is reset here, before
        // each test, rather than held in a field.
        PlayStore.reset();
        // Each price is given twice, as display text and in micros (millionths of the currency
        // unit): 990000 micros is 0.99 USD, matching "$0.99".
        PlayStore.get().addProduct("gem", "inapp", "$0.99", 990000, "USD", "Gem", "A gem");
        PlayStore.get().addProduct("coin", "inapp", "$1.99", 1990000, "USD", "Coin", "A coin");
        PlayStore.get().addProduct("vip", "subs", "$4.99", 4990000, "USD", "VIP", "Monthly");
        PlayStore.get().addProduct("vip2", "subs", "$9.99", 9990000, "USD", "VIP+", "Monthly plus");
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Looked up by route path; purchaseGivesApprovedPurchaseElse10005 fetches it again so it
        // can be initialised with a different key.
        handler = Host.handler("/googleplay/purchasev9");
    }

    @Test
    public void initBillingAnswersOneOnlyWithBillingServiceAndBillingReadyFollows() {
        assertFalse(handler.isBillingReady());
        // No Play Store is installed yet, so the stub BillingClient finds no service for its bind
        // intent and answers BILLING_UNAVAILABLE (3). The route reports this as 10003, with that
        // code in brackets at the head of the message.
        Rec<Integer> unavailable = init(PlayStore.get().getPublicKey());
        assertEquals(10003, unavailable.code);
        assertTrue(unavailable.message.startsWith("[3]:"));
        assertFalse(handler.isBillingReady());
        ready();
        assertTrue(handler.isBillingReady());
    }

    @Test
    public void disposeEndsTheConnection() {
        ready();
        handler.dispose(app);
        assertFalse(handler.isBillingReady());
    }

    @Test
    public void queryPurchasesListsOwnedInAppPurchases() {
        ready();
        Rec<List<StorePurchaseData>> none = new Rec<>();
        handler.queryPurchases(app, "inapp", none);
        assertTrue(none.value.isEmpty());
        // The purchase must show up in the next query with the same token. Without buy() the list
        // stays empty, as the first query shows.
        StorePurchaseData bought = buy("gem").value;
        Rec<List<StorePurchaseData>> owned = new Rec<>();
        handler.queryPurchases(app, "inapp", owned);
        assertEquals(1, owned.value.size());
        assertEquals("gem", owned.value.get(0).getProductId());
        assertEquals(bought.getPurchaseToken(), owned.value.get(0).getPurchaseToken());
    }

    @Test
    public void queryProductDetailsAndSafeGiveTheProductOr10004() {
        ready();
        PurchaseProductDetails gem = details("gem");
        assertEquals("$0.99", gem.getPrice());
        // The price in micros comes back as a string, not as a number.
        assertEquals("990000", gem.getPriceMicros());
        Rec<PurchaseProductDetails> safe = new Rec<>();
        Rec<PurchaseProductDetails> missing = new Rec<>();
        Rec<PurchaseProductDetails> safeMissing = new Rec<>();
        handler.queryProductDetailsSafe(app, "coin", safe);
        // An unknown product id fails with 10004 from both the plain and the Safe query, so both
        // are checked.
        handler.queryProductDetails(app, "nope", missing);
        handler.queryProductDetailsSafe(app, "nope", safeMissing);
        assertEquals("Coin", safe.value.getTitle());
        assertEquals(10004, missing.code);
        assertEquals(10004, safeMissing.code);
    }

    @Test
    public void purchaseGivesApprovedPurchaseElse10005() throws Exception {
        ready();
        Rec<StorePurchaseData> unpaid = new Rec<>();
        // No approveNextPurchase() precedes this launch, so the store does not approve it. The
        // route answers 10005 with "[1]:", 1 being USER_CANCELED in the stub's response codes.
        handler.launchPurchase(activity, request("gem"), unpaid);
        assertEquals(10005, unpaid.code);
        assertTrue(unpaid.message.startsWith("[1]:"));
        StorePurchaseData paid = buy("gem").value;
        assertEquals("gem", paid.getProductId());
        assertTrue(paid.getOriginPurchaseData().contains(paid.getPurchaseToken()));
        handler = Host.handler("/googleplay/purchasev9");
        // Re-initialises with the Base64 X.509 encoding of a freshly generated RSA public key.
        // Purchases the store signs no longer verify against it, so the next buy fails with 10005
        // and no value.
        assertEquals(Integer.valueOf(1), init(Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded())).value);
        Rec<StorePurchaseData> forged = buy("coin");
        assertEquals(10005, forged.code);
        assertNull(forged.value);
    }

    @Test
    public void consumePurchaseGivesItBackOrTheBillingError() {
        ready();
        StorePurchaseData bought = buy("gem").value;
        Rec<StorePurchaseData> consumed = new Rec<>();
        Rec<StorePurchaseData> again = new Rec<>();
        handler.consumePurchase(app, bought, consumed);
        // Consuming the same purchase a second time must fail with the catalog's ITEM_NOT_OWNED
        // code and message.
        handler.consumePurchase(app, bought, again);
        assertEquals(bought.getPurchaseToken(), consumed.value.getPurchaseToken());
        assertEquals(BillingErrorCatalog.ITEM_NOT_OWNED.getCode(), again.code);
        assertEquals(BillingErrorCatalog.ITEM_NOT_OWNED.getMessage(), again.message);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void consumePurchaseListSplitsConsumedAndFailed() {
        ready();
        StorePurchaseData bought = buy("gem").value;
        StorePurchaseData broken = new StorePurchaseData(PlatformInfo.Platform.GOOGLEPLAY);
        broken.setOriginPurchaseData("not json");
        Rec<Map<String, Object>> rec = new Rec<>();
        // the unparsable entry last: the list must still answer
        handler.consumePurchaseList(app, Arrays.asList(bought, bought, broken), rec);
        // The result map holds successes under "CONSUME_SUCCESS_LIST" and failures under
        // "CONSUME_FAIL_MAP".
        List<StorePurchaseData> consumed = (List<StorePurchaseData>) rec.value.get("CONSUME_SUCCESS_LIST");
        assertEquals(1, consumed.size());
        assertEquals(bought.getPurchaseToken(), consumed.get(0).getPurchaseToken());
        Map<StorePurchaseData, PurchaseInfo> fails = (Map<StorePurchaseData, PurchaseInfo>) rec.value.get("CONSUME_FAIL_MAP");
        // Two failures from three entries. The second copy of bought is no longer owned once the
        // first is consumed, and broken fails outright. bought is a key only once, since the map
        // is keyed by the purchase object.
        assertEquals(2, fails.size());
        for (Map.Entry<StorePurchaseData, PurchaseInfo> fail : fails.entrySet()) {
            // broken was given only origin data and no token, so a null token marks it and selects
            // UNKNOWN_ERROR; the other entry is the duplicate, which gets ITEM_NOT_OWNED.
            BillingError error = fail.getKey().getPurchaseToken() == null ? BillingErrorCatalog.UNKNOWN_ERROR
                    : BillingErrorCatalog.ITEM_NOT_OWNED;
            assertEquals(error.getCode(), fail.getValue().getCode());
            assertEquals(error.getMessage(), fail.getValue().getMessage());
            assertEquals(error.getDetail(), fail.getValue().getDetail());
        }
    }

    @Test
    public void querySkuDetailsMapsProductIdsToDetailsJson() throws Exception {
        ready();
        Rec<JSONObject> inApp = new Rec<>();
        Rec<JSONObject> subs = new Rec<>();
        handler.querySkuDetailsInApp(app, Arrays.asList("gem", "coin", "vip"), inApp);
        handler.querySkuDetails(app, 2, Arrays.asList("vip"), subs);
        // "vip" is a subscription, so the in-app query leaves it out and the JSON object has only
        // gem and coin.
        assertEquals(2, inApp.value.length());
        assertEquals("$1.99", new JSONObject(inApp.value.getString("coin")).getString("price"));
        assertEquals(1, subs.value.length());
        // Type argument 2 yields the subscription entry, and the details JSON carries
        // "type":"subs".
        assertEquals("subs", new JSONObject(subs.value.getString("vip")).getString("type"));
    }

    @Test
    public void disconnectedCallIsRetriedOnceNotTwice() {
        BillingManager manager = manager();
        Rec<List<SkuDetails>> first = new Rec<>();
        Rec<List<SkuDetails>> second = new Rec<>();
        PlayStore.get().disconnectOnce();
        // The store drops the connection once during this call, yet the call still returns gem, so
        // the manager reconnects and repeats it.
        manager.querySkuDetailsInApp(app, Arrays.asList("gem"), first);
        PlayStore.get().disconnectOnce();
        // A second disconnect on the same manager is not retried. The call fails with 10004 and
        // "[-1]:", the stub's SERVICE_DISCONNECTED.
        manager.querySkuDetailsInApp(app, Arrays.asList("gem"), second);
        assertEquals("gem", first.value.get(0).getSku());
        assertEquals(10004, second.code);
        assertTrue(second.message.startsWith("[-1]:"));
    }

    @Test
    public void managerBuysSubscriptionReplacingTheOldSku() {
        // A manager that was never initialised has no ready client, and the stub then answers
        // SERVICE_DISCONNECTED to isFeatureSupported.
        assertFalse(new BillingManager().areSubscriptionsSupported());
        BillingManager manager = manager();
        assertTrue(manager.areSubscriptionsSupported());
        Rec<List<SkuDetails>> subs = new Rec<>();
        manager.querySkuDetailsSubs(app, Arrays.asList("vip", "vip2"), subs);
        Rec<Purchase> vip = new Rec<>();
        Rec<Purchase> upgrade = new Rec<>();
        PlayStore.get().approveNextPurchase();
        manager.launchPurchaseFlow(activity, subs.value.get(0), "order1", "account", vip);
        PlayStore.get().approveNextPurchase();
        // The overload with the extra argument "vip" names the subscription being replaced.
        // Afterwards only vip2 is owned, and its token is the upgrade's.
        manager.launchPurchaseFlow(activity, subs.value.get(1), "vip", "order2", "account", upgrade);
        Rec<List<Purchase>> owned = new Rec<>();
        manager.querySubsPurchases(app, owned);
        assertEquals("vip", vip.value.getSku());
        assertEquals(1, owned.value.size());
        assertEquals("vip2", owned.value.get(0).getSku());
        assertEquals(upgrade.value.getPurchaseToken(), owned.value.get(0).getPurchaseToken());
    }

    @Test
    public void replaceServiceWithProxyPutsPayloadIntoNextBuy() throws Exception {
        Holder holder = new Holder();
        // Given the holder and a payload; the test then calls through holder.mService to see what
        // replaced the service.
        new BillingManager().replaceServiceWithProxy(holder, "payload");
        // The buy intent is requested with developer payload "orig". The purchase data must carry
        // "payload" instead, proving the proxy rewrote the argument.
        Bundle buy = holder.mService.getBuyIntent(3, app.getPackageName(), "gem", "inapp", "orig");
        assertEquals(0, buy.getInt("RESPONSE_CODE"));
        PlayStore.get().approveNextPurchase();
        String data = PlayStore.get().answerPurchase().getStringExtra("INAPP_PURCHASE_DATA");
        assertEquals("payload", new JSONObject(data).getString("developerPayload"));
    }

    private Rec<Integer> init(String key) {
        PlatformInfo.PlatformConfig config = new PlatformInfo.PlatformConfig();
        // The API key in the platform config is the public key that purchase signatures are
        // checked against.
        config.setApiKey(key);
        Rec<Integer> rec = new Rec<>();
        handler.initBilling(app, config, rec);
        return rec;
    }

    private void ready() {
        Host.installPlayStore(app);
        // A success value of 1 means billing came up; any failure leaves value null and fails this
        // assert.
        assertEquals(Integer.valueOf(1), init(PlayStore.get().getPublicKey()).value);
    }

    private BillingManager manager() {
        Host.installPlayStore(app);
        BillingManager manager = new BillingManager();
        Rec<Integer> rec = new Rec<>();
        // Initialises the manager directly, bypassing the route handler, with the same key ready()
        // uses.
        manager.init(app, PlayStore.get().getPublicKey(), rec);
        assertEquals(Integer.valueOf(1), rec.value);
        return manager;
    }

    private PurchaseProductDetails details(String productId) {
        Rec<PurchaseProductDetails> rec = new Rec<>();
        handler.queryProductDetails(app, productId, rec);
        return rec.value;
    }

    private PurchaseRequest request(String productId) {
        PurchaseRequest request = new PurchaseRequest();
        request.setProductDetails(details(productId));
        return request;
    }

    private Rec<StorePurchaseData> buy(String productId) {
        PurchaseRequest request = request(productId);
        PlayStore.get().approveNextPurchase();
        Rec<StorePurchaseData> rec = new Rec<>();
        // approveNextPurchase() must run before purchase, because the approval applies to the next
        // purchase the store handles.
        handler.purchase(activity, request, rec);
        return rec;
    }

    static class Holder {
        IInAppBillingService mService = IInAppBillingService.Stub.asInterface(PlayStore.get().getBinder());
    }

    /**
     * Keeps only the last outcome. value stays null until a success, and code stays 0 until a
     * failure.
     */
    static class Rec<T> implements ResultCallback<T> {
        T value;
        int code;
        String message;

        public void onSuccess(T t) {
            value = t;
        }

        public void onFailure(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public void onCancel() {
            // A cancel sets only the message to "cancel", leaving code at 0.
            message = "cancel";
        }

        public void onError(int code, String message, Map<String, Object> ext) {
            // The extra map is dropped; an error is recorded exactly like a failure.
            onFailure(code, message);
        }
    }
}
