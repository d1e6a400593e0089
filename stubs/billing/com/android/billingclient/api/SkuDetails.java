/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
 * serves: only the members the SDK calls, acting on PlayStore. Not packaged with the SDK.
 */
package com.android.billingclient.api;

/**
 * A catalog product as the store shows it.
 */
public class SkuDetails {
    private final String[] product;

    /**
     * Takes a catalog row, where Play Billing's public constructor parses a product JSON string.
     */
    SkuDetails(String[] product) {
        this.product = product;
    }

    public String getSku() {
        return product[PlayStore.SKU];
    }

    public String getTitle() {
        return product[PlayStore.TITLE];
    }

    public String getPrice() {
        return product[PlayStore.PRICE];
    }

    public String getDescription() {
        return product[PlayStore.DESCRIPTION];
    }
}
