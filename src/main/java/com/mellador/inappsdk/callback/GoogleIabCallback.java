/*
 * Declares every answer a native game can receive, from billing setup and product queries to
 * purchases, ownership checks and restores.
 */
package com.mellador.inappsdk.callback;

/**
 * Implemented by a native game to hear the SDK's answers. GameContext.callGoogleIabCallback finds
 * these methods by reflection with the runtime classes of its arguments, so they take boxed types.
 */
public interface GoogleIabCallback {

    void unSupportGoogleIab();

    void onBillingSetupFinished();

    void querySkuSuccess(String skuJson);

    void querySkuFailed();

    void purchaseSuccess(String sku, Boolean queued);

    void queryPurchaseResult(String sku, Boolean purchased);

    void restoreSuccess(String sku);
}
