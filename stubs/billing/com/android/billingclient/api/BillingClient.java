/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
 * serves: only the members the SDK calls, acting on PlayStore. Answers come on the main looper,
 * as the real client's do. Not packaged with the SDK.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library binds to the Play service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing in this stub, and build never checks for it; the library's build throws
         * IllegalArgumentException unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Ready at once, with OK posted to the main looper; a library connection can fail or later
     * drop, which this stub never reports through onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Only clears the flag: later queries here still answer OK, whereas the library answers them
     * with SERVICE_DISCONNECTED.
     */
    public void endConnection() {
        ready = false;
    }

    /**
     * Refuses an sku the account holds; otherwise the purchase sheet "opens" and its outcome
     * reaches the PurchasesUpdatedListener: paid, or cancelled.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        if (findHeld(sku, null) != null) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = PlayStore.pay(sku);
                if (purchase == null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (PlayStore.product(sku) != null) {
                details.add(new SkuDetails(PlayStore.product(sku)));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> purchases = new ArrayList<>(PlayStore.HELD);
        handler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        Purchase purchase = findHeld(null, params.purchaseToken);
        final int code = purchase != null && PlayStore.HELD.remove(purchase) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result(code), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        Purchase purchase = findHeld(null, params.purchaseToken);
        if (purchase != null) {
            try {
                String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                PlayStore.HELD.set(PlayStore.HELD.indexOf(purchase), new Purchase(json, purchase.getSignature()));
                code = BillingResponseCode.OK;
            } catch (Exception e) {
                code = BillingResponseCode.ERROR;
            }
        }
        final int answer = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(result(answer));
            }
        });
    }

    /**
     * The held purchase of sku, or the one with token when sku is null.
     */
    private static Purchase findHeld(String sku, String token) {
        synchronized (PlayStore.HELD) {
            for (Purchase purchase : PlayStore.HELD) {
                if (sku != null ? purchase.getSkus().contains(sku) : purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }
}
