/*
 * Applies a product details result on the main thread. On success it replaces the manager's
 * details cache, then either returns the details to the game as JSON or, on the startup path where
 * showResult is false, moves on to restorePurchases(false). On failure only a query the game asked
 * for is answered, with querySkuFailed, so the startup path stops there without restoring.
 */
package com.mellador.inappsdk.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.mellador.inappsdk.util.GameContext;
import com.mellador.inappsdk.util.IabCallbackNames;

import java.util.List;

class SkuDetailsRunnable implements Runnable {
    final SkuDetailsListener listener;
    final BillingResult result;
    final List<SkuDetails> skuDetails;
    SkuDetailsRunnable(SkuDetailsListener listener,BillingResult result,List<SkuDetails> skuDetails) {
        this.listener = listener;
        this.result = result;
        this.skuDetails = skuDetails;
    }

    @Override
    public void run() {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.manager.skuDetailsList = skuDetails;
            if (listener.showResult) {
                GameContext.callGoogleIabCallback(IabCallbackNames.querySkuSuccess, listener.manager.buildSkuJson(skuDetails));
            }else {
                listener.manager.restorePurchases(false);
            }
        } else {
            if (listener.showResult) {
                GameContext.callGoogleIabCallback(IabCallbackNames.querySkuFailed);
            }
        }
    }
}
