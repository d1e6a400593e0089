/*
 * Gives each run a clean slate and a recording game. The constructor empties the billing, Unity
 * and Cocos statics and the SDK's statics, and drops DataManager's singleton by reflection after
 * closing its database. It then starts StandInServer, writes its URL into the app's meta-data and
 * builds an activity. start inits the SDK with the harness as callback. await pumps the main
 * looper, where ServerApi and DataManager deliver their answers, until a condition holds.
 */
package com.mellador.inappsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.mellador.inappsdk.callback.GoogleIabCallback;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.util.GameContext;
import com.mellador.inappsdk.util.LoadingDialog;
import com.mellador.server.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A game's side of a run under Robolectric: fresh stand-ins, the app's meta-data (PAY_SERVER and
 * WONDER_SID pointing at the server stand-in, GAME_ENTRY), the game's activity, and a callback that records
 * each answer as "method(args)".
 */
public class GameHarness implements GoogleIabCallback {
    public final StandInServer server;
    public final Activity activity;
    public final List<String> answers = new ArrayList<>();

    public GameHarness() throws Exception {
        // PlayStore begins with no held purchases and with setPaying(false); a test that needs
        // other settings changes them after construction.
        PlayStore.HELD.clear();
        PlayStore.setPaying(false);
        // With no Unity or Cocos activity left, init's resolveActivity finds no engine activity,
        // so the harness's activity is set instead.
        UnityPlayer.currentActivity = null;
        UnityPlayer.SENT.clear();
        Cocos2dxActivity.sContext = null;
        Cocos2dxJavascriptJavaBridge.EVALUATED.clear();
        GameContext.clearActivity();
        GameContext.setPlatform(null);
        // Turns test mode off, as a fresh process would start.
        GoogleInAppSdk.getInstance().setEnableTest(false);
        // The SDK's singletons outlive a test in Robolectric's class loader; the app does not.
        Object data = clear(DataManager.class, null, "instance");
        // Reached only when a DataManager existed. Its helper is closed as AutoCloseable so the
        // next DataManager opens the file afresh.
        Object database = data == null ? null : clear(DataManager.class, data, "database");
        if (database != null) {
            ((AutoCloseable) database).close();
        }
        // Clearing it stops a dialog from an earlier run from carrying into this one.
        clear(LoadingDialog.class, LoadingDialog.getInstance(), "dialog");

        // Started before the meta-data is written, since PAY_SERVER needs the server's base URL.
        server = StandInServer.start(0);
        Bundle metaData = new Bundle();
        metaData.putString("PAY_SERVER", server.getBaseUrl());
        metaData.putString("WONDER_SID", StandInServer.APP_ID);
        metaData.putString("GAME_ENTRY", Activity.class.getName());
        Application app = RuntimeEnvironment.getApplication();
        // Written into the package info that ServerApi.getBaseUrl reads through
        // getApplicationInfo, so every request goes to this server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Built with setup(), so the activity has been created and resumed before init receives
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets a field to null and returns what it held.
     */
    private static Object clear(Class<?> type, Object owner, String field) throws ReflectiveOperationException {
        // Pass a null owner for a static field. Returning the old value lets the caller close what
        // the field held.
        Field declared = type.getDeclaredField(field);
        declared.setAccessible(true);
        Object held = declared.get(owner);
        declared.set(owner, null);
        return held;
    }

    /**
     * Inits the SDK as a native game and waits until it has logged in and set billing up.
     */
    public GameHarness start() {
        // Passing the harness as the callback makes the SDK answer the game directly rather than
        // through an engine.
        GoogleInAppSdk.getInstance().init(activity, this);
        // The setup answer and the track call arrive independently, so the wait covers both.
        await(() -> answers.contains("onBillingSetupFinished()") && server.calls.contains("track"));
        return this;
    }

    /**
     * Runs the main looper until the condition holds; fails after twenty seconds.
     */
    public void await(BooleanSupplier condition) {
        // Twenty seconds from now. The deadline is checked only between passes, so a slow
        // condition can overshoot it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; answers " + answers + ", server calls " + server.calls);
            }
            // Runs the tasks posted to the main looper, where ServerApi and DataManager deliver
            // answers; without it no callback would fire in the test.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the request and database threads time to post before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A purchase as the store keeps it, for PlayStore.HELD or a stored record.
     */
    public static Purchase purchase(String sku, String token, boolean acknowledged) {
        // For purchase("gems_100", "t1", false) the JSON is
        // {"orderId":"GPA.t1","productId":"gems_100","purchaseToken":"t1","acknowledged":false},
        // with the literal signature "signature". sku and token go in unescaped, so they must not
        // contain quotes.
        try {
            return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\""
                    + token + "\",\"acknowledged\":" + acknowledged + "}", "signature");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The events the server received with this act.
     */
    public List<JsonObject> events(String act) {
        List<JsonObject> found = new ArrayList<>();
        // Copied under the list's own monitor, the lock this harness holds whenever it reads
        // server.events.
        synchronized (server.events) {
            server.events.stream().filter(event -> event.get("act").getAsString().equals(act)).forEach(found::add);
        }
        return found;
    }

    /**
     * The acts of the events the server received, in order.
     */
    public List<String> eventActs() {
        List<String> acts = new ArrayList<>();
        synchronized (server.events) {
            server.events.forEach(event -> acts.add(event.get("act").getAsString()));
        }
        return acts;
    }

    /**
     * The one place answers are recorded. Subclasses override it to watch calls, as ExampleGame
     * does, and must call super to keep await working.
     */
    protected void answer(String call) {
        answers.add(call);
    }

    @Override
    public void unSupportGoogleIab() {
        answer("unSupportGoogleIab()");
    }

    @Override
    public void onBillingSetupFinished() {
        answer("onBillingSetupFinished()");
    }

    @Override
    public void querySkuSuccess(String skuJson) {
        answer("querySkuSuccess(" + skuJson + ")");
    }

    @Override
    public void querySkuFailed() {
        answer("querySkuFailed()");
    }

    @Override
    public void purchaseSuccess(String sku, Boolean queued) {
        // Formats as "purchaseSuccess(gems_100, true)"; a null Boolean prints as null.
        answer("purchaseSuccess(" + sku + ", " + queued + ")");
    }

    @Override
    public void queryPurchaseResult(String sku, Boolean purchased) {
        answer("queryPurchaseResult(" + sku + ", " + purchased + ")");
    }

    @Override
    public void restoreSuccess(String sku) {
        answer("restoreSuccess(" + sku + ")");
    }
}
