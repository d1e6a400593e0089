/*
 * Handles the answer to a query of owned in-app purchases. It queues unacknowledged purchases for
 * the manager's settling chain, reports acknowledged non-consumables as restored when the user
 * asked for a restore, and then asks the local store for matching records, which
 * RestorePurchasesCallback queues as well. The restore flag decides both which queue is used and
 * whether the loading dialog and failure toasts appear.
 */
package com.mellador.inappsdk.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.util.EventNames;
import com.mellador.inappsdk.util.EventReporter;
import com.mellador.inappsdk.util.GameContext;
import com.mellador.inappsdk.util.IabCallbackNames;
import com.mellador.paysdk.R;

import java.util.List;

class RestorePurchasesListener implements PurchasesResponseListener {
    final BillingManager manager;
    final boolean restore;

    RestorePurchasesListener(BillingManager manager, boolean restore) {
        this.manager = manager;
        this.restore = restore;
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        // The no-record toast is decided before the response code is checked, so an empty list on
        // a user restore shows the toast even when the query failed.
        if (list.size() <= 0&&restore) {
            manager.showToast(R.string.no_purchase_record);
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // tokens stays null when nothing is owned. Otherwise it has one slot per owned
            // purchase, filled only for purchases queued here and null for the rest.
            String[] tokens = null;

            if (list.size() > 0) {
                tokens = new String[list.size()];
                for (Purchase purchase : list) {
                    if (purchase.getSkus().size() > 0) {
                        boolean nonConsumable = manager.isNonConsumable(purchase.getSkus().get(0));
                        // Both unacknowledged cases, consumable or not, are handled alike;
                        // acknowledged consumables are neither queued nor reported.
                        if (nonConsumable && !purchase.isAcknowledged()) {
                            tokens[list.indexOf(purchase)] = purchase.getPurchaseToken();

                            if (restore) {
                                manager.restoredPurchases.add(purchase);
                            } else {
                                manager.unverifiedPurchases.add(purchase);
                            }
                        } else if (!nonConsumable && !purchase.isAcknowledged()) {
                            tokens[list.indexOf(purchase)] = purchase.getPurchaseToken();

                            if (restore) {
                                manager.restoredPurchases.add(purchase);
                            } else {
                                manager.unverifiedPurchases.add(purchase);
                            }
                        } else if (restore&&nonConsumable&&purchase.isAcknowledged()){
                            new EventReporter.EventBuilder(EventNames.purchaseRestoreSuccess)
                                    .putParam("pdi", purchase.getSkus().get(0))
                                    .putParam("pdt", DataManager.getInstance().getProductTypeName(purchase.getSkus().get(0)))
                                    .putParam("tab1",purchase.getOrderId())
                                    .build()
                                    .report();
                            GameContext.callGoogleIabCallback(IabCallbackNames.restoreSuccess,purchase.getSkus().get(0));
                        }
                    }
                }

                // The chain starts before the store lookup, so stored records found later either
                // join the running chain or start their own.
                if (!manager.busy) {
                    manager.continueQueue(true, restore);
                }
            }

            // This runs even when nothing is owned, in which case tokens is null.
            manager.purchaseStore.queryRecords(tokens, new RestorePurchasesCallback(this));
        } else {
            new EventReporter.EventBuilder(EventNames.purchaseRestoreFail)
                    .putParam("tab1",billingResult.getResponseCode()+"")
                    .build()
                    .report();
        }
    }
}
