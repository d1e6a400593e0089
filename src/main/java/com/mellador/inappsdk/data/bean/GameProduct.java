/*
 * Gson fills both private fields from the server's products list by field name; there are no
 * setters.
 */
package com.mellador.inappsdk.data.bean;

import com.mellador.inappsdk.GoogleInAppSdk;

/**
 * A product of the game as the server lists it. type is null when the server names no known type.
 */
public class GameProduct {
    private String sku;
    private GoogleInAppSdk.ProductType type;

    public String getSku() {
        return sku;
    }

    public GoogleInAppSdk.ProductType getType() {
        return type;
    }
}
