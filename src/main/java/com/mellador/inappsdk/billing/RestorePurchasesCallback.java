/*
 * Rebuilds purchases from records kept in the local store and feeds them into the manager's
 * settling queues.
 */
package com.mellador.inappsdk.billing;

import com.android.billingclient.api.Purchase;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.db.Order;

import java.util.List;

class RestorePurchasesCallback implements DataManager.RecordsCallback {
    final RestorePurchasesListener listener;

    RestorePurchasesCallback(RestorePurchasesListener listener) {
        this.listener = listener;
    }

    /**
     * Each order's stored original JSON and signature are parsed back into a Purchase, and a
     * record that fails to parse is printed and skipped. Purchases go to restoredPurchases or
     * unverifiedPurchases according to the listener's restore flag. A chain starts only if none is
     * running, with loading shown only for a user restore. A null or empty list does nothing.
     */
    @Override
    public void onRecords(List<Order> orders) {
        if (orders != null) {
            if (orders.size() > 0) {
                // queue stored purchases for processing
                for (Order order : orders) {
                    try {
                        Purchase purchase = new Purchase(order.originPurchaseJson, order.signature);
                        if (listener.restore) {
                            listener.manager.restoredPurchases.add(purchase);
                        } else {
                            listener.manager.unverifiedPurchases.add(purchase);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!listener.manager.busy) {
                    listener.manager.continueQueue(true, listener.restore);
                }
            }
        }
    }
}
