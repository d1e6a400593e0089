/*
 * Runs each public GoogleInAppSdk job the way a game would, under Robolectric, and waits for what
 * the game would see. Every test builds a new GameHarness, starts the game through it, calls the
 * singleton SDK, then polls with game.await until an answer, toast, dialog state, server event or
 * store change appears. Purchases live in the static PlayStore.HELD list, which tests seed before
 * acting and read afterwards. A payment only completes after PlayStore.setPaying(true). The
 * backend is game.server, whose recorded calls, tracks and events the tests read and which
 * tearDown always stops.
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.PlayStore;
import com.google.gson.JsonObject;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.db.OrderDatabase;
import com.mellador.inappsdk.util.GameContext;
import com.mellador.inappsdk.util.Log;
import com.mellador.inappsdk.util.ServerTimeFetcher;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test a job, as a game runs it through GoogleInAppSdk against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * The querySkuSuccess payload the game should get, catalog rows in order; the backend's type
     * arrives as a number, so gems_100, CONSUME in the PlayStore catalog, carries 1 and no_ads,
     * NON_CONSUME, carries 2.
     */
    private static final String SKU_JSON = "[{\"sku\":\"gems_100\",\"price\":\"$0.99\",\"title\":\"100 Gems\",\"description\":\"A pouch of 100 gems\",\"type\":1},"
            + "{\"sku\":\"no_ads\",\"price\":\"$2.99\",\"title\":\"Remove Ads\",\"description\":\"Play without ads\",\"type\":2}]";

    private GameHarness game;
    private final GoogleInAppSdk sdk = GoogleInAppSdk.getInstance();

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
    }

    @After
    public void tearDown() {
        game.server.stop();
    }

    /**
     * Only the latest toast counts, compared exactly, so expecting the same text twice needs
     * another toast in between, as the purchase-failure test has between its two network errors.
     */
    private void awaitToast(String text) {
        game.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Points the SDK's PAY_SERVER meta-data at another base URL.
     */
    private static void payServer(String baseUrl) {
        // Edits the meta-data Bundle inside Robolectric's package info in place, so meta-data read
        // after this returns baseUrl; a test that changes it points it back with
        // game.server.getBaseUrl().
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("PAY_SERVER", baseUrl);
    }

    @Test
    public void startLogsInAndSilentlyFinishesPendingPurchases() {
        // An unfinished gems_100 and a finished no_ads are held before start; start must finish
        // gems_100 without the game asking, answering true as the second argument, where a fresh
        // buy answers false.
        PlayStore.HELD.add(GameHarness.purchase("gems_100", "pending", false));
        PlayStore.HELD.add(GameHarness.purchase("no_ads", "owned", true));
        game.start();
        assertEquals(Arrays.asList("gems_100", "no_ads"), DataManager.getInstance().getSkuIds());
        assertEquals("android.app.Activity", game.server.tracks.get(0).get("entry").getAsString());
        game.await(() -> game.answers.contains("purchaseSuccess(gems_100, true)"));
        game.await(() -> game.eventActs().contains("user_login"));
        // Consuming gems_100 took it out of HELD, so the acknowledged no_ads purchase, token
        // owned, is now first and untouched.
        assertEquals("owned", PlayStore.HELD.get(0).getPurchaseToken());
        assertFalse(game.answers.contains("restoreSuccess(no_ads)"));
    }

    @Test
    public void testModeClearButtonConsumesAcknowledgedPurchases() {
        PlayStore.HELD.add(GameHarness.purchase("no_ads", "owned", true));
        sdk.setEnableTest(true);
        game.start();
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        Button clear = (Button) content.getChildAt(content.getChildCount() - 1);
        assertEquals("清除", clear.getText().toString());
        clear.performClick();
        // Confirming consumes the acknowledged no_ads too; BillingClient.consumeAsync removes it
        // from HELD and answers code 0 with an empty debug message, which gives the toast text
        // below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.await(() -> PlayStore.HELD.isEmpty());
        awaitToast("consume no_ads, result:0, msg:");
    }

    @Test
    public void queryProductsAnswersTheirDetails() {
        game.start();
        sdk.querySkuDetails();
        // Start already left one answer, so the query's answer must be the second; comparing index
        // 1 also proves nothing else came before it.
        game.await(() -> game.answers.size() > 1);
        assertEquals("querySkuSuccess(" + SKU_JSON + ")", game.answers.get(1));
    }

    @Test
    public void buyingVerifiesThenConsumesOrAcknowledges() {
        game.start();
        PlayStore.setPaying(true);
        sdk.launchPurchase("gems_100");
        // Runs the tasks posted to the main looper, so the loading dialog has been shown before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        game.await(() -> game.answers.contains("purchaseSuccess(gems_100, false)"));
        awaitToast("Purchase successful");
        assertTrue(PlayStore.HELD.isEmpty());

        // The game moved on to another activity: the loading dialog shows on it.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        GameContext.setActivity(next);
        game.activity.finish();
        sdk.launchPurchase("no_ads");
        shadowOf(Looper.getMainLooper()).idle();
        // A Dialog wraps its context in a theme wrapper, so the activity it was built on is that
        // wrapper's base context.
        assertEquals(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        game.await(() -> game.answers.contains("purchaseSuccess(no_ads, false)"));
        // no_ads is NON_CONSUME, so it is acknowledged and stays held; acknowledgePurchase swaps
        // the HELD entry for a copy with acknowledged set, so HELD must be re-read here.
        assertTrue(PlayStore.HELD.get(0).isAcknowledged());
        game.await(() -> game.events("purchase_verify_success").size() == 2);
        assertTrue(game.eventActs().containsAll(Arrays.asList("purchase_item_click", "purchase_show", "purchase_success")));
        assertEquals("order-2", game.events("purchase_verify_success").get(1).get("odn").getAsString());
        game.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Each purchase was recorded, then finished: consumed (1) or acknowledged (2).
        game.await(() -> "gems_100:1 no_ads:2 ".equals(records()));
    }

    /**
     * Reads the orders table in insertion order as sku, colon, state and a space per row; gems_100
     * in state 1 then no_ads in state 2 give "gems_100:1 no_ads:2 ", trailing space included. The
     * cursor closes before the database.
     */
    private static String records() {
        StringBuilder records = new StringBuilder();
        try (OrderDatabase database = new OrderDatabase(GameContext.getAppContext());
             Cursor cursor = database.getReadableDatabase().rawQuery("SELECT sku, state FROM orders ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                records.append(cursor.getString(0)).append(':').append(cursor.getInt(1)).append(' ');
            }
        }
        return records.toString();
    }

    @Test
    public void aPurchaseCancelledOwnedOrOffLineEndsWithItsToast() throws Exception {
        game.start();
        // Port 0 takes any free port; the socket listens but never accepts or answers, so the
        // request hangs until the SDK's own timeout instead of being refused at once. Closing it
        // frees the port.
        try (ServerSocket stalled = new ServerSocket(0)) {
            payServer("http://127.0.0.1:" + stalled.getLocalPort() + "/");
            sdk.launchPurchase("gems_100");
            awaitToast("Network error, please try again");
        }
        // Back on the harness server, but this test never calls setPaying(true), so the flow ends
        // unpaid and the SDK reports a cancel.
        payServer(game.server.getBaseUrl());
        sdk.launchPurchase("gems_100");
        awaitToast("Purchase cancelled");
        game.await(() -> game.eventActs().contains("purchase_cancel"));

        // launchBillingFlow refuses an sku the account holds with ITEM_ALREADY_OWNED before any
        // sheet opens.
        PlayStore.HELD.add(GameHarness.purchase("no_ads", "owned", true));
        sdk.launchPurchase("no_ads");
        awaitToast("You already own this item");

        game.server.stop();
        sdk.launchPurchase("gems_100");
        awaitToast("Network error, please try again");
    }

    @Test
    public void restoreAnswersOwnedItemsFinishesTheRestOrSaysThereAreNone() {
        game.start();
        sdk.restorePurchases();
        awaitToast("No purchases to restore");

        // Only the acknowledged no_ads is answered as restored; the unfinished gems_100 is
        // finished and answered as a purchase with true, never as a restore.
        PlayStore.HELD.add(GameHarness.purchase("no_ads", "owned", true));
        PlayStore.HELD.add(GameHarness.purchase("gems_100", "unfinished", false));
        sdk.restorePurchases();
        game.await(() -> game.answers.contains("restoreSuccess(no_ads)") && game.answers.contains("purchaseSuccess(gems_100, true)"));
        assertFalse(game.answers.contains("restoreSuccess(gems_100)"));
        game.await(() -> game.eventActs().containsAll(Arrays.asList("purchase_restore_click", "purchase_restore_success")));
    }

    @Test
    public void checkOwnershipCountsAcknowledgedPurchasesOnly() {
        game.start();
        PlayStore.HELD.add(GameHarness.purchase("no_ads", "owned", true));
        PlayStore.HELD.add(GameHarness.purchase("gems_100", "unfinished", false));
        sdk.checkSkuPurchased("no_ads");
        sdk.checkSkuPurchased("gems_100");
        game.await(() -> game.answers.containsAll(Arrays.asList("queryPurchaseResult(no_ads, true)", "queryPurchaseResult(gems_100, false)")));
    }

    @Test
    public void shownAndSoldProductsReachTheServerWithTheirParams() {
        game.start();
        sdk.querySkuDetails();
        game.await(() -> game.answers.size() > 1);
        sdk.showProduct("no_ads");
        sdk.notifySold("gems_100", true);
        game.await(() -> game.events("purchase_item_show").size() == 1 && game.events("purchase_item_sold").size() == 1);
        JsonObject shown = game.events("purchase_item_show").get(0);
        assertEquals("商品展示|no_ads|NON_CONSUME|Remove Ads|$2.99", shown.get("wds").getAsString() + "|" + shown.get("pdi").getAsString()
                + "|" + shown.get("pdt").getAsString() + "|" + shown.get("pdn").getAsString() + "|" + shown.get("tab1").getAsString());
        JsonObject sold = game.events("purchase_item_sold").get(0);
        assertEquals("CONSUME|恢复购买发货", sold.get("pdt").getAsString() + "|" + sold.get("tab1").getAsString());
    }

    @Test
    public void resetRefreshesTheProductsOfTheAppId() {
        game.start();
        sdk.reset();
        game.await(() -> game.answers.size() > 1);
        assertTrue(game.answers.get(1).startsWith("querySkuSuccess([{\"sku\":\"gems_100\""));
        assertTrue(game.server.calls.contains("config"));
    }

    @Test
    public void destroyEndsTheBillingConnection() {
        game.start();
        sdk.checkSkuPurchased("no_ads");
        game.await(() -> game.answers.contains("queryPurchaseResult(no_ads, false)"));
        sdk.destroy();
        sdk.checkSkuPurchased("no_ads");
        // Runs any answer posted to the main looper; none comes after destroy, so the count stays
        // at start's answer plus the first ownership result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, game.answers.size());
    }

    @Test
    public void withoutACallbackAnswersGoToUnityThenCocos() {
        UnityPlayer.currentActivity = game.activity;
        sdk.init(game.activity, null);
        game.await(() -> UnityPlayer.SENT.contains("iabSdkCallback.onBillingSetupFinished()") && game.server.calls.contains("track"));
        sdk.querySkuDetails();
        game.await(() -> UnityPlayer.SENT.contains("iabSdkCallback.querySkuSuccess(" + SKU_JSON + ")"));

        UnityPlayer.currentActivity = null;
        GameContext.clearActivity();
        Cocos2dxActivity.sContext = Robolectric.buildActivity(Cocos2dxActivity.class).get();
        sdk.init(game.activity, null);
        game.await(() -> Cocos2dxJavascriptJavaBridge.EVALUATED.contains("iabSdkCallback.onBillingSetupFinished()"));
        sdk.querySkuDetails();
        // On the Cocos path the JSON sits inside a JavaScript string literal, so its quotes arrive
        // escaped with backslashes.
        game.await(() -> Cocos2dxJavascriptJavaBridge.EVALUATED.stream().anyMatch(script -> script.startsWith("iabSdkCallback.querySkuSuccess(\"[{\\\"sku\\\":\\\"gems_100\\\"")));
        assertTrue(game.answers.isEmpty());
    }

    @Test(timeout = 60000)
    public void serverTimeAndTheLogCallbackServeTheGame() throws Exception {
        game.start();
        assertTrue(Math.abs(ServerTimeFetcher.fetchServerTime() - System.currentTimeMillis()) < 5000);
        try (ServerSocket stalled = new ServerSocket(0)) {
            payServer("http://127.0.0.1:" + stalled.getLocalPort() + "/");
            long began = System.currentTimeMillis();
            // A server that never answers yields 0 rather than an exception, within 30 seconds, so
            // the fetch carries its own time limit under the test's 60-second timeout.
            assertEquals(0, ServerTimeFetcher.fetchServerTime());
            assertTrue(System.currentTimeMillis() - began < 30000);
        }
        List<String> logged = new ArrayList<>();
        // Log is static, so the callback and enabled flag are set only around showProduct and
        // restored before the assertion, which leaves them off even when it fails.
        Log.registerCallback(logged::add);
        Log.setLogEnable(true);
        sdk.showProduct("gems_100");
        Log.setLogEnable(false);
        Log.registerCallback(null);
        assertTrue(logged.get(0).startsWith("act====purchase_item_show,wds=====商品展示,params====={\"pdi\":\"gems_100\""));
    }
}
