/*
 * Posts the uid and the sku to the order path, then hands the parsed order and the sku details to
 * the callback.
 */
package com.mellador.inappsdk.data;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonObject;
import com.mellador.inappsdk.billing.PurchaseController;
import com.mellador.inappsdk.data.bean.RemoteOrder;

/**
 * Creates the server order for an sku; the callback gets a null order when that fails.
 */
public class CreateOrderRequest {
    private final SkuDetails skuDetails;
    private final PurchaseController.SkuOrderCallback callback;

    public CreateOrderRequest(SkuDetails skuDetails, PurchaseController.SkuOrderCallback callback) {
        this.skuDetails = skuDetails;
        this.callback = callback;
    }

    public void sendRequest() {
        JsonObject body = new JsonObject();
        // Read at send time, so before a login succeeds this still holds the uid's initial value.
        body.addProperty("uid", DataManager.getInstance().getUid());
        body.addProperty("sku", skuDetails.getSku());
        ServerApi.post("order", body.toString(), new ServerApi.Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                RemoteOrder order = null;
                // An answer without order_no gives a null order, just as a failed request does.
                // The callback runs either way, so the caller must handle null.
                if (answer != null && answer.has("order_no")) {
                    order = ServerApi.gson.fromJson(answer, RemoteOrder.class);
                }
                callback.onSkuOrderResult(order, skuDetails);
            }
        });
    }
}
