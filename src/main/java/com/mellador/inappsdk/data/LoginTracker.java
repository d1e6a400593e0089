/*
 * Posts the uid, package, game entry and process name to the track path without waiting for an
 * answer.
 */
package com.mellador.inappsdk.data;

import com.google.gson.JsonObject;
import com.mellador.inappsdk.util.GameContext;

/**
 * Tells the server which game entry and process the logged-in user runs.
 */
public class LoginTracker {

    public void track() {
        JsonObject body = new JsonObject();
        // Read when track runs, so calling it before login sends the uid's initial value.
        body.addProperty("uid", DataManager.getInstance().getUid());
        body.addProperty("package", GameContext.getAppContext().getPackageName());
        body.addProperty("entry", GameContext.getGameEntry());
        body.addProperty("process", GameContext.getProcessName());
        ServerApi.post("track", body.toString(), null);
    }
}
