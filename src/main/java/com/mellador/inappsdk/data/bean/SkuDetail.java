/*
 * An immutable value with no getters; its fields reach the game only through JSON serialization,
 * so the field names are the keys the game sees.
 */
package com.mellador.inappsdk.data.bean;

/**
 * One product of the JSON list the game receives in querySkuSuccess.
 */
public class SkuDetail {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;
    private final int type;

    public SkuDetail(String sku, String price, String title, String description, int type) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
