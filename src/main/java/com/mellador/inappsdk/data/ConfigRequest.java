/*
 * Posts the app id to the config path. When the answer holds products, it replaces DataManager's
 * product list and asks the controller to query their details with the result shown.
 */
package com.mellador.inappsdk.data;

import com.google.gson.JsonObject;
import com.mellador.inappsdk.billing.PurchaseController;

/**
 * Fetches the products configured for an app id and has the controller query them for the game.
 * An error answer changes nothing.
 */
public class ConfigRequest {
    private final String appId;
    private final PurchaseController controller;

    public ConfigRequest(String appId, PurchaseController controller) {
        this.appId = appId;
        this.controller = controller;
    }

    public void sendRequest() {
        JsonObject body = new JsonObject();
        body.addProperty("app_id", appId);
        // Runs on the main looper once ServerApi answers. A failed request arrives as null and is
        // dropped by the check below.
        ServerApi.post("config", body.toString(), new ServerApi.Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                if (answer != null && answer.has("products")) {
                    DataManager.getInstance().setSkuProducts(ServerApi.products(answer));
                    controller.querySkuDetails(true);
                }
            }
        });
    }
}
