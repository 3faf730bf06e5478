/*
 * Exercises the payment paths the game calls into: AndroidThirdApi's Google Pay entry points on a
 * host with no Play Store, the saved purchase file purchase.cf in the SD resource directory, and
 * BillingHelper's handling of purchase updates. Each test starts a fresh lobby in setUp.
 * ShadowAndroidApi.calls records the native callbacks the game would receive, while the listener
 * records BillingHelper's own responses. Payment results arrive asynchronously, so pay polls the
 * main looper until a native call shows up, and the tests assert only after that.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.BillingHelper;
import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidThirdApi;
import com.calvanor.game.ShadowAndroidApi;
import com.calvanor.sdk.GooglePay;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Pay with no Play Store on the host, purchase.cf, and BillingHelper's purchase rules. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private lobby activity;
    private File purchaseFile;
    /**
     * Kept index-aligned with purchases: each listener callback adds one entry to both lists, so
     * responses.get(i) and purchases.get(i) describe the same event.
     */
    private final List<String> responses = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private final BillingHelper.OnBillingListener listener = new BillingHelper.OnBillingListener() {
        @Override
        public void onBillingResponse(BillingResult result, Purchase purchase) {
            responses.add(result.getResponseCode() + " " + result.getDebugMessage());
            purchases.add(purchase);
        }

        @Override
        public void CallBackDestroy() {
            // A null purchase is added as well, so the two lists keep the same length for the
            // index-based checks.
            responses.add("destroy");
            purchases.add(null);
        }
    };

    @Before
    public void setUp() {
        activity = LobbyApp.start();
        // Resolved after LobbyApp.start has reset AndroidApi's stored SD path for this run.
        purchaseFile = new File(AndroidApi.GetSDResPath() + "purchase.cf");
        // Drops whatever the start sent to the game, so each test sees only the callbacks it
        // causes.
        ShadowAndroidApi.calls.clear();
    }

    /**
     * Waits for the first native call. Each round sleeps 50 ms and gives the main looper 50 ms,
     * for up to 400 rounds (about 20 s of sleeping), and stops as soon as calls is non-empty. A
     * test that expects no call would wait the full time.
     */
    private void pay(String orderId) throws InterruptedException {
        AndroidThirdApi.googleVac(orderId, "product1", "1");
        for (int i = 0; i < 400 && ShadowAndroidApi.calls.isEmpty(); i++) {
            Thread.sleep(50);
            LobbyApp.idle(Duration.ofMillis(50));
        }
    }

    // SDK_VAC_FAIL with the order and the billing library's message
    private static void assertFailed(String orderId) {
        // Exactly one callback is required, so a second one, such as a resent purchase, fails
        // here. Only the code 0 at the start and the 0 at the end are fixed; the middle carries
        // the billing library's message, which is not checked.
        assertEquals(1, ShadowAndroidApi.calls.size());
        String call = ShadowAndroidApi.calls.get(0);
        assertTrue(call, call.startsWith("nativeCallBackVacResult(0," + orderId + ",") && call.endsWith(",0)"));
    }

    @Test
    public void withoutPlayBillingThePaymentFails() throws Exception {
        // Attached to the content view so the failure can also be reported to a page, which is
        // checked below.
        Cocos2dxWebView webView = new Cocos2dxWebView(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(webView);
        pay("order1");
        assertFailed("order1");
        // The failed payment must leave no pending order id.
        assertEquals("", GooglePay.orderId);
        // The page call is posted, so the looper runs briefly before the last loaded URL is read.
        LobbyApp.idle(Duration.ofMillis(100));
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith("javascript:platform.onDummyPayErr('order1', "));
    }

    @Test
    public void aSavedPurchaseIsResentInsteadOfPaying() throws Exception {
        // A saved purchase with a signature takes priority: paying for order2 resends order0's
        // data to the game instead of starting a payment, and closing with "0" deletes the file.
        Files.writeString(purchaseFile.toPath(), "{\"orderId\":\"order0\",\"originalJson\":\"{}\",\"signature\":\"sig\"}");
        pay("order2");
        assertEquals(Collections.singletonList("nativeCallBackGoogleVacData(order0,{},sig)"), ShadowAndroidApi.calls);
        AndroidThirdApi.closeGoogleVac("0");
        assertFalse(purchaseFile.exists());

        // With an empty signature the saved purchase is not resent. The new payment fails as on a
        // host without Play Billing, and closing keeps the file.
        Files.writeString(purchaseFile.toPath(), "{\"orderId\":\"order0\",\"originalJson\":\"{}\",\"signature\":\"\"}");
        ShadowAndroidApi.calls.clear();
        pay("order3");
        assertFailed("order3");
        AndroidThirdApi.closeGoogleVac("0");
        assertTrue(purchaseFile.exists());
    }

    @Test
    public void sdkPayAndVacOverLeaveTheGameAlone() {
        // Neither call may reach the game, even after the posted work runs.
        AndroidThirdApi.sdkPay("cos", "type", "url", "order", "info", "reason");
        AndroidThirdApi.CallBackVacOver("0");
        LobbyApp.idle(Duration.ZERO);
        assertTrue(ShadowAndroidApi.calls.isEmpty());
    }

    private static Purchase purchase(String productId, int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.calvanor.lobby\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"tok\",\"obfuscatedAccountId\":\"order9\",\"acknowledged\":false}", "sig");
    }

    /**
     * Setup gets a second of looper time before the listener lists are cleared, so later
     * assertions see only the updates a test feeds. ShadowAndroidApi.calls is not cleared here, so
     * native calls accumulate across the helpers of one test.
     */
    private BillingHelper helper(String payload, String needConsume) {
        BillingHelper helper = new BillingHelper(activity);
        helper.startSetup("gem", payload, listener, needConsume);
        LobbyApp.idle(Duration.ofSeconds(1));
        responses.clear();
        purchases.clear();
        return helper;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void purchaseUpdatesFollowTheirResponseCode() throws Exception {
        // A blank payload is rejected at once with code 6, with no looper time given.
        new BillingHelper(activity).startSetup("gem", " ", listener, "1");
        assertEquals(Collections.singletonList("6 Payload is empty"), responses);

        BillingHelper handOver = helper("payload-a", "0");
        // With needConsume "0", a purchased gem goes straight to the game with the account id and
        // the purchase's original JSON.
        handOver.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("gem", 1)));
        assertEquals(Collections.singletonList("nativeCallBackGooglePayResult(order9," + purchase("gem", 1).getOriginalJson() + ")"), ShadowAndroidApi.calls);

        // With needConsume "1", the same kind of purchase does not produce a native call.
        BillingHelper consume = helper("payload-b", "1");
        consume.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("gem", 1)));
        // A purchased item whose product differs from the helper's gem.
        consume.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("ironfire_pack", 1)));
        Purchase pending = purchase("gem", 4);
        // A pending purchase is reported to the listener with code 9997 and this same Purchase
        // object.
        consume.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(pending));
        // An OK result with no purchase list is reported as code 4.
        consume.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        consume.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        consume.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        consume.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR), null);
        consume.onPurchasesUpdated(result(BillingResponseCode.NETWORK_ERROR), null);
        // the first goes to the billing library to consume, not to the game
        assertEquals(1, ShadowAndroidApi.calls.size());
        // Eight updates give seven listener events. The two purchased items together yield only
        // the destroy at index 0, followed by one response for each remaining update, in order.
        assertEquals(7, responses.size());
        assertEquals("destroy", responses.get(0));
        assertEquals("9997 Failed Msg Purchase is pending, server will handle delayed payment", responses.get(1));
        // purchases stays aligned with responses, so index 1 holds the pending purchase, passed
        // through unchanged.
        assertSame(pending, purchases.get(1));
        assertEquals("4 Requested product is not available for purchase.", responses.get(2));
        assertEquals("1 User canceled the purchase.", responses.get(3));
        assertEquals("7 The user already owns this item.", responses.get(4));
        // Only the start of the developer-error message is fixed.
        assertTrue(responses.get(5).startsWith("5 Developer error means"));
        assertEquals("12 Fatal error during the API action.", responses.get(6));
    }
}
