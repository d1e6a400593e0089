/*
 * Acts as the single public front of the SDK. One instance, built when the class loads, holds the
 * test flag, the game's callback and the purchase controller. init stores the app context and
 * activity in GameContext and then builds a BillingManager as the controller. Every later call is
 * passed straight to that controller, so init must come first.
 */
package com.mellador.inappsdk;

import android.app.Activity;

import com.mellador.inappsdk.billing.BillingManager;
import com.mellador.inappsdk.billing.PurchaseController;
import com.mellador.inappsdk.callback.GoogleIabCallback;
import com.mellador.inappsdk.util.EventNames;
import com.mellador.inappsdk.util.EventReporter;
import com.mellador.inappsdk.util.GameContext;

/**
 * The game's entry to the SDK. Set test mode, then init once with the game's activity; every other
 * call is handed on to the purchase controller.
 */
public class GoogleInAppSdk {

    /**
     * ServerApi's Gson fills GameProduct.type from a constant's name, so renaming CONSUME or
     * NON_CONSUME changes which server values map to a type; typeId is the number kept beside
     * each.
     */
    public enum ProductType {
        CONSUME(1),
        NON_CONSUME(2);

        private final int typeId;

        ProductType(int typeId) {
            this.typeId = typeId;
        }

        public int getTypeId() {
            return typeId;
        }
    }

    /**
     * Built when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final GoogleInAppSdk instance = new GoogleInAppSdk();

    private boolean enableTest = false;

    private GoogleIabCallback googleIabCallback;

    /**
     * Null until init. Every delegating method below dereferences it, so each one throws
     * NullPointerException if it is called before init.
     */
    private PurchaseController purchaseController;

    private GoogleInAppSdk() {
    }

    public static GoogleInAppSdk getInstance() {
        return instance;
    }

    /**
     * callback is null for a Unity or Cocos game, which is answered through its engine.
     */
    public void init(Activity activity, GoogleIabCallback callback) {
        googleIabCallback = callback;
        // Set before the controller is built, because ServerApi, LoginRequest and DataManager's
        // database all read the app context.
        GameContext.setAppContext(activity.getApplicationContext());
        // An engine's own activity is found first, which also tells GameContext the platform.
        if (GameContext.resolveActivity() == null) {
            GameContext.setActivity(activity);
        }
        purchaseController = new BillingManager(activity);
    }

    public boolean isEnableTest() {
        return enableTest;
    }

    public void setEnableTest(boolean enableTest) {
        this.enableTest = enableTest;
    }

    public GoogleIabCallback getGoogleIabCallback() {
        return googleIabCallback;
    }

    public void querySkuDetails() {
        purchaseController.querySkuDetails(true);
    }

    public void launchPurchase(String sku) {
        purchaseController.launchPurchase(sku);
    }

    public void restorePurchases() {
        // Reported before the controller is reached, so the click is counted whatever the restore
        // then finds.
        new EventReporter.EventBuilder(EventNames.purchaseRestoreClick).build().report();
        purchaseController.restorePurchases(true);
    }

    public void checkSkuPurchased(String sku) {
        purchaseController.checkSkuPurchased(sku);
    }

    public void showProduct(String itemId) {
        purchaseController.showProduct(itemId);
    }

    public void notifySold(String sku, boolean restore) {
        purchaseController.notifySold(sku, restore);
    }

    public void reset() {
        purchaseController.reset();
    }

    public void destroy() {
        purchaseController.destroy();
    }
}
