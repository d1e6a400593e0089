/*
 * Stand-in for the Play store behind Google Play Billing: its catalog and the purchases the
 * device's account holds, shared by every BillingClient (the backend stand-in in stubs/server
 * serves the same catalog). Not packaged with the SDK.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PlayStore {
    public static final int SKU = 0;
    public static final int TYPE = 1;
    public static final int TITLE = 2;
    public static final int PRICE = 3;
    public static final int DESCRIPTION = 4;

    /**
     * Each product: sku, the type the game's backend gives it, title, price, description.
     */
    public static final String[][] CATALOG = {
            {"gems_100", "CONSUME", "100 Gems", "$0.99", "A pouch of 100 gems"},
            {"no_ads", "NON_CONSUME", "Remove Ads", "$2.99", "Play without ads"},
    };

    /**
     * The purchases the device's account holds.
     */
    public static final List<Purchase> HELD = Collections.synchronizedList(new ArrayList<Purchase>());

    private static boolean paying = false;

    private static int orderCount = 0;

    private PlayStore() {
    }

    /**
     * Only a test's own call sets this; otherwise every billing flow ends unpaid, as cancelled.
     */
    public static void setPaying(boolean paying) {
        PlayStore.paying = paying;
    }

    /**
     * The catalog row of sku, or null.
     */
    public static String[] product(String sku) {
        for (String[] product : CATALOG) {
            if (product[SKU].equals(sku)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Holds a new, unacknowledged purchase of sku when the store is paid; null when it is not.
     */
    static synchronized Purchase pay(String sku) {
        if (!paying) {
            return null;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orderCount))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "stand-in-signature");
            HELD.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
