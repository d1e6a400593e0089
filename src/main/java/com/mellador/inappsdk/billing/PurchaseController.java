/*
 * Names the jobs a purchase controller must do and the three callbacks through which the data
 * requests answer it. Each callback runs on the main looper, after ServerApi has delivered the
 * server's answer.
 */
package com.mellador.inappsdk.billing;

import com.android.billingclient.api.SkuDetails;
import com.mellador.inappsdk.data.bean.RemoteOrder;

/**
 * The purchase jobs that GoogleInAppSdk hands on to its controller.
 */
public interface PurchaseController {

    void start();

    void querySkuDetails(boolean showResult);

    void launchPurchase(String sku);

    void restorePurchases(boolean restore);

    void checkSkuPurchased(String sku);

    void showProduct(String itemId);

    void notifySold(String sku, boolean restore);

    void reset();

    void destroy();

    /**
     * CreateOrderRequest always calls this exactly once, passing back the same SkuDetails it was
     * given.
     */
    interface SkuOrderCallback {
        /**
         * order is null when the server order could not be created.
         */
        void onSkuOrderResult(RemoteOrder order, SkuDetails skuDetails);
    }

    /**
     * Called only after a login answer carried a uid; a failed login never calls it.
     */
    interface LoginCallback {
        void onLoggedIn();
    }

    /**
     * PurchaseVerifier always sets exactly one of the two arguments: the order on success,
     * otherwise the error code.
     */
    interface OrderCallback {
        /**
         * remoteOrder is null, and errorCode set, when the server refuses the purchase or cannot
         * be reached.
         */
        void onOrderResult(RemoteOrder remoteOrder, String errorCode);
    }
}
