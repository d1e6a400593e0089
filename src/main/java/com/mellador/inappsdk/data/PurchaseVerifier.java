/*
 * Posts the order number, the store's purchase JSON and its signature to the verify path. The
 * answer becomes either an order or an error code, never both, for the callback.
 */
package com.mellador.inappsdk.data;

import com.google.gson.JsonObject;
import com.mellador.inappsdk.billing.PurchaseController;
import com.mellador.inappsdk.data.bean.RemoteOrder;

/**
 * Has the server verify a purchase against its order. A refusal answers the server's error code,
 * a failed request "network_error".
 */
public class PurchaseVerifier {
    private final String orderNo;
    private final String purchaseJson;
    private final String signature;
    private final PurchaseController.OrderCallback callback;

    public PurchaseVerifier(String orderNo, String purchaseJson, String signature, PurchaseController.OrderCallback callback) {
        this.orderNo = orderNo;
        this.purchaseJson = purchaseJson;
        this.signature = signature;
        this.callback = callback;
    }

    public void sendRequest() {
        JsonObject body = new JsonObject();
        body.addProperty("order_no", orderNo);
        // The purchase JSON goes in as a string property, so it is escaped inside the body rather
        // than nested as an object.
        body.addProperty("purchase", purchaseJson);
        body.addProperty("signature", signature);
        ServerApi.post("verify", body.toString(), new ServerApi.Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                // A null answer covers both a request that threw and a status other than 200.
                if (answer == null) {
                    callback.onOrderResult(null, "network_error");
                } else if (answer.has("error")) {
                    // Checked before any parsing, so an answer carrying both error and order_no
                    // still counts as refused.
                    callback.onOrderResult(null, answer.get("error").getAsString());
                } else {
                    // Any other answer counts as success; if it lacks an order_no key, the order's
                    // order_no stays null.
                    callback.onOrderResult(ServerApi.gson.fromJson(answer, RemoteOrder.class), null);
                }
            }
        });
    }
}
