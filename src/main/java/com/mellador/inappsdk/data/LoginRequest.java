/*
 * Posts the package name and the device's ANDROID_ID to the login path. When the answer carries a
 * uid, it stores the uid and product list in DataManager and then tells the controller it is
 * logged in.
 */
package com.mellador.inappsdk.data;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.mellador.inappsdk.billing.PurchaseController;
import com.mellador.inappsdk.util.GameContext;

/**
 * Logs the device in; the server answers the uid and the game's products.
 */
public class LoginRequest {
    private final PurchaseController.LoginCallback callback;

    public LoginRequest(PurchaseController.LoginCallback callback) {
        this.callback = callback;
    }

    public void sendRequest() {
        Context context = GameContext.getAppContext();
        JsonObject body = new JsonObject();
        body.addProperty("package", context.getPackageName());
        body.addProperty("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        ServerApi.post("login", body.toString(), new ServerApi.Answer() {
            @Override
            public void onAnswer(JsonObject answer) {
                // An answer without a uid, or a failed request, ends here silently: nothing is
                // stored and onLoggedIn never runs.
                if (answer != null && answer.has("uid")) {
                    DataManager.getInstance().setUid(answer.get("uid").getAsString());
                    // Set before onLoggedIn so the controller already sees the new products. An
                    // answer without products keeps the previous list.
                    DataManager.getInstance().setSkuProducts(ServerApi.products(answer));
                    callback.onLoggedIn();
                }
            }
        });
    }
}
