/*
 * Tests GooglePay's static calls through BillingClientLifecycle with Play replaced by FakePlay,
 * and the game messages each path sends. play() swaps FakePlay into the lifecycle's
 * mBillingClient. The test then either calls the lifecycle's listener methods directly or answers
 * through the listeners FakePlay kept. Results reach the game as OnMessage JSON whose "name" gives
 * the event and whose arg1 and msg carry the code and payload; game() filters them by name. The
 * static product map sIapProductIdSkuMap is cleared before each test, since Purchase and
 * new-product reports depend on it.
 */
package com.renbetor.vframework.vpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.*;
import com.obsatix.GameTestSupport;
import com.obsatix.notifylib.GameActivity;
import com.renbetor.vframework.vpay.googleBilling.BillingClientLifecycle;
import com.renbetor.vframework.vpay.googleBilling.GooglePay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Google Play billing from the game's GooglePay calls; the tests play Play's answers. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * A new instance per test, as startGame sets the lifecycle's INSTANCE to null first.
     */
    private BillingClientLifecycle billing;

    @Before
    public void startGame() throws Exception {
        GameActivity game = GameTestSupport.startGame().get();
        ((Map<?, ?>) field("sIapProductIdSkuMap").get(null)).clear();
        billing = BillingClientLifecycle.getInstance(game);
    }

    @Test
    public void initWithoutPlayStoreFails() throws Exception {
        // No FakePlay here: the real client finds no Play Store and setup fails with response code
        // 3 (BILLING_UNAVAILABLE).
        GooglePay.Init();
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> failed = game("OnInitializeFailed");
        assertEquals(1, failed.size());
        assertEquals(3, failed.get(0).getInt("arg1"));
    }

    @Test
    public void disconnectRetriesFourTimesAndSetupReports() throws Exception {
        FakePlay play = play();
        // Not ready, so each disconnect tries to connect again.
        play.ready = false;
        // The first four disconnects each start a connection and report nothing.
        for (int i = 0; i < 4; i++) billing.onBillingServiceDisconnected();
        assertEquals(4, play.connects);
        assertTrue(game("OnInitializeFailed").isEmpty());
        // The fifth gives up: no new connection, and a failure with -1 (SERVICE_DISCONNECTED).
        billing.onBillingServiceDisconnected();
        assertEquals(4, play.connects);
        assertEquals(-1, game("OnInitializeFailed").get(0).getInt("arg1"));

        // A successful setup is reported once as OnInitialized.
        billing.onBillingSetupFinished(result(0));
        assertEquals(1, game("OnInitialized").size());
        billing.onBillingSetupFinished(result(3)); // a failed reconnect after success is only logged
        assertEquals(1, game("OnInitializeFailed").size());
    }

    @Test
    public void queryProductsGivesPriceLists() throws Exception {
        FakePlay play = play();
        // One call with in-app and subscription ids makes two queries, in-app first.
        GooglePay.QueryProducts(new String[]{"gem_100"}, new String[]{"vip_month"});
        assertEquals("inapp[gem_100]", query(play, 0));
        assertEquals("subs[vip_month]", query(play, 1));

        // Each answer is reported as its own OnProductsRetrieved, in answer order.
        play.skuListener.onSkuDetailsResponse(result(0), skus("gem_100"));
        play.skuListener.onSkuDetailsResponse(result(0), skus("vip_month"));
        List<JSONObject> got = game("OnProductsRetrieved");
        JSONObject gem = new JSONArray(got.get(0).getString("msg")).getJSONObject(0);
        assertEquals("gem_100", gem.getString("ProductId"));
        assertEquals("$0.99", gem.getString("DisplayPrice"));
        // Price fields come straight from the SKU JSON: "$0.99" and 990000 micros.
        assertEquals(990000, gem.getLong("PriceAmountMicros"));
        assertFalse(gem.getBoolean("IsSubscription"));
        JSONObject vip = new JSONArray(got.get(1).getString("msg")).getJSONObject(0);
        assertTrue(vip.getBoolean("IsSubscription"));
        // Only the subscription is flagged as such and carries the period.
        assertEquals("P1M", vip.getString("SubscriptionPeriod"));
    }

    @Test
    public void productAnswersReportOnlyNewSkusAndFailures() throws Exception {
        // Three answers: a and b are new (2 reported); the same again adds nothing and sends no
        // message; b and c reports only c. So there are two messages.
        billing.onSkuDetailsResponse(result(0), skus("a", "b"));
        billing.onSkuDetailsResponse(result(0), skus("a", "b"));
        billing.onSkuDetailsResponse(result(0), skus("b", "c"));
        List<JSONObject> got = game("OnProductsRetrieved");
        assertEquals(2, new JSONArray(got.get(0).getString("msg")).length());
        JSONArray second = new JSONArray(got.get(1).getString("msg"));
        assertEquals(1, second.length());
        assertEquals("c", second.getJSONObject(0).getString("ProductId"));

        // Code 6 fails with 6; code 0 with no list fails too, with 0.
        billing.onSkuDetailsResponse(result(6), null);
        billing.onSkuDetailsResponse(result(0), null);
        List<JSONObject> failed = game("OnProductsRetrievedFailed");
        assertEquals(6, failed.get(0).getInt("arg1"));
        assertEquals(0, failed.get(1).getInt("arg1"));
    }

    @Test
    public void purchaseReachesTheGameButPendingDoesNot() throws Exception {
        FakePlay play = play();
        // Purchase needs the SKU to be known, so it is answered first.
        billing.onSkuDetailsResponse(result(0), skus("gem_100"));
        GooglePay.Purchase("gem_100", "profile-1", "account-1");
        // The flow carries the SkuDetails and the account and profile ids given to Purchase.
        assertEquals("gem_100", ((SkuDetails) play.flow.zze().get(0)).getSku());
        assertEquals("account-1", play.flow.zzb()); // obfuscated getters of billing 5.1.0
        assertEquals("profile-1", play.flow.zzc());

        // Two purchases in one update: state 0 is reported, state 4 (pending) is not.
        billing.onPurchasesUpdated(result(0), Arrays.asList(purchase("gem_100", 0, "tok-1"), purchase("gem_100", 4, "tok-2")));
        List<JSONObject> bought = game("OnPurchaseSucceeded");
        assertEquals(1, bought.size());
        JSONObject p = new JSONObject(bought.get(0).getString("msg"));
        assertEquals("gem_100", p.getJSONArray("products").getString(0));
        assertEquals("tok-1", p.getString("purchaseToken"));
        // The reported state is the library's PURCHASED constant, not the raw 0 from the JSON.
        assertEquals(Purchase.PurchaseState.PURCHASED, p.getInt("purchaseState"));
        assertEquals("sig", p.getString("signature"));
    }

    @Test
    public void purchaseRefusedWhenNotReadyUnknownOrNotLaunched() throws Exception {
        // The real client isn't ready after a failed Init, so the first Purchase fails with 1002.
        GooglePay.Init();
        shadowOf(Looper.getMainLooper()).idle();
        GooglePay.Purchase("gem_100", "p", "a");
        FakePlay play = play();
        // Play is ready but no SKU is known: 1001.
        GooglePay.Purchase("gem_100", "p", "a");
        billing.onSkuDetailsResponse(result(0), skus("gem_200"));
        // Only gem_200 is known and gem_100 is asked for: 1001 again.
        GooglePay.Purchase("gem_100", "p", "a");
        // A known SKU, but launchBillingFlow answers 2, and that code is sent.
        play.flowResult = result(2);
        GooglePay.Purchase("gem_200", "p", "a");

        List<JSONObject> failed = game("OnPurchaseFailed");
        int[] codes = {1002, 1001, 1001, 2};
        String[] ids = {"gem_100", "gem_100", "gem_100", "gem_200"};
        for (int i = 0; i < 4; i++) {
            assertEquals(codes[i], failed.get(i).getInt("arg1"));
            assertEquals(ids[i], new JSONObject(failed.get(i).getString("msg")).getString("productId"));
        }
    }

    @Test
    public void purchaseErrorsFromPlay() throws Exception {
        FakePlay play = play();
        billing.onSkuDetailsResponse(result(0), skus("gem_100", "vip_month"));
        // Canceled with no purchase: code 1, and the payload has no productId.
        billing.onPurchasesUpdated(result(1), null); // user canceled
        // Code 7 with a list still reports the listed purchase as a success, besides the failure.
        billing.onPurchasesUpdated(result(7), Collections.singletonList(purchase("gem_100", 0, "tok-1")));
        billing.onPurchasesUpdated(result(7), null); // already owned: ask Play for the purchases
        // Only the code 7 without a list queries purchases, once.
        assertEquals(1, play.purchaseQueries);
        billing.onPurchasesUpdated(result(5), null); // developer error: query the cached SKUs again
        // Indexes 0 and 1 because this test made no earlier SKU queries; the cached SKUs are
        // queried again by type.
        assertEquals("inapp[gem_100]", query(play, 0));
        assertEquals("subs[vip_month]", query(play, 1));

        assertEquals(1, game("OnPurchaseSucceeded").size());
        List<JSONObject> failed = game("OnPurchaseFailed");
        // Four failures, one per update; the codes at 0, 1 and 3 are checked.
        assertEquals(4, failed.size());
        assertEquals(1, failed.get(0).getInt("arg1"));
        assertFalse(new JSONObject(failed.get(0).getString("msg")).has("productId"));
        assertEquals(7, failed.get(1).getInt("arg1"));
        assertEquals(5, failed.get(3).getInt("arg1"));
    }

    @Test
    public void finishTransactionConsumes() throws Exception {
        FakePlay play = play();
        GooglePay.FinishTransaction("tok-1");
        // FinishTransaction consumes by purchase token.
        assertEquals("tok-1", play.consumed);
    }

    @Test
    public void lostOrdersReachTheGame() throws Exception {
        FakePlay play = play();
        GooglePay.QueryLostOrders();
        // The answer to the lost-order query is reported like a new purchase.
        play.purchasesListener.onQueryPurchasesResponse(result(0), Collections.singletonList(purchase("gem_100", 0, "tok-9")));
        assertEquals("tok-9", new JSONObject(game("OnPurchaseSucceeded").get(0).getString("msg")).getString("purchaseToken"));

        play.purchasesListener.onQueryPurchasesResponse(result(6), null);
        JSONObject failed = game("OnPurchaseFailed").get(0);
        // A failed query sends 1001 with an empty productId.
        assertEquals(1001, failed.getInt("arg1"));
        assertEquals("", new JSONObject(failed.getString("msg")).getString("productId"));
    }

    @Test
    public void destroyEndsTheConnection() throws Exception {
        FakePlay play = play();
        GooglePay.Destroy();
        assertTrue(play.ended);
    }

    /**
     * Call after billing is set; from then on every client call goes to the fake.
     */
    private FakePlay play() throws Exception {
        FakePlay play = new FakePlay();
        field("mBillingClient").set(billing, play);
        return play;
    }

    private static Field field(String name) throws Exception {
        Field f = BillingClientLifecycle.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static String query(FakePlay play, int i) {
        // E.g. "inapp[gem_100]": the type followed by the list's toString.
        return play.skuQueries.get(i).getSkuType() + play.skuQueries.get(i).getSkusList();
    }

    private static BillingResult result(int code) {
        // The debug message carries the code.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("play says " + code).build();
    }

    /** Play's SKU JSON; ids starting with "vip" are subscriptions. */
    private static List<SkuDetails> skus(String... ids) throws Exception {
        List<SkuDetails> list = new ArrayList<>();
        // Every SKU has price $0.99, 990000 micros, USD and P1M; only id and type differ.
        for (String id : ids) list.add(new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + (id.startsWith("vip") ? "subs" : "inapp")
                + "\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}"));
        return list;
    }

    /** Play's purchase JSON: purchaseState 0 purchased, 4 pending. */
    private static Purchase purchase(String id, int state, String token) throws Exception {
        // "sig" is the signature the purchase report carries.
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + id
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    /** What the game's MessageCenter received under this name. */
    private static List<JSONObject> game(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Every OnMessage payload is parsed as JSON and kept when its "name" matches.
        for (String m : GameTestSupport.messages("OnMessage")) {
            JSONObject jso = new JSONObject(m);
            if (jso.getString("name").equals(name)) found.add(jso);
        }
        return found;
    }

    /** Plays the Play Store's billing client: records what the app asks; the test answers. */
    static class FakePlay extends BillingClient {
        /**
         * ready starts true so calls proceed; ended records endConnection.
         */
        boolean ready = true, ended;
        int connects, purchaseQueries;
        final List<SkuDetailsParams> skuQueries = new ArrayList<>();
        SkuDetailsResponseListener skuListener;
        BillingFlowParams flow;
        BillingResult flowResult = result(0);
        String consumed;
        PurchasesResponseListener purchasesListener;

        @Override public boolean isReady() { return ready; }
        /**
         * Only counts; it never calls back, so tests drive onBillingSetupFinished and the
         * disconnects themselves.
         */
        @Override public void startConnection(BillingClientStateListener l) { connects++; }
        @Override public void endConnection() { ended = true; }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
            skuQueries.add(p);
            // Keeps the latest listener, so the test answers the most recent query.
            skuListener = l;
        }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
            flow = p;
            // Returns flowResult, which a test can set to make the launch fail.
            return flowResult;
        }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            // Records the token; the listener is never called.
            consumed = p.getPurchaseToken();
        }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
            purchaseQueries++;
            // Keeps the listener so the test can answer the purchase query.
            purchasesListener = l;
        }

        // not used by the app
        public int getConnectionState() { return 0; }
        public BillingResult isFeatureSupported(String f) { return null; }
        public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { }
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { }
        public void queryPurchasesAsync(String t, PurchasesResponseListener l) { }
    }
}
