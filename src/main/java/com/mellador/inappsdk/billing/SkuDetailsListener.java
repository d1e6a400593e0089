/*
 * Receives the result of a product details query and hands it, together with the showResult flag,
 * to the manager's main-looper handler as a SkuDetailsRunnable, so caching and game callbacks
 * happen on the main thread.
 */
package com.mellador.inappsdk.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuDetailsListener implements SkuDetailsResponseListener {
    final BillingManager manager;
    final boolean showResult;

    SkuDetailsListener(BillingManager manager,boolean showResult) {
        this.manager = manager;
        this.showResult = showResult;
    }

    @Override
    public void onSkuDetailsResponse(@NonNull final BillingResult billingResult, @Nullable final List<SkuDetails> list) {
        manager.handler.post(new SkuDetailsRunnable(this,billingResult,list));
    }
}
