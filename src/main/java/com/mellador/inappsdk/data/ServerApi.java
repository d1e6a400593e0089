/*
 * Sends every backend call as a JSON POST on its own new thread and returns before the request is
 * made. The base URL is looked up afresh for each request. A failure, a status other than 200, or
 * a body that is not a JSON object all yield a null answer. That null answer is posted to the main
 * looper just like a real one.
 */
package com.mellador.inappsdk.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mellador.inappsdk.data.bean.GameProduct;
import com.mellador.inappsdk.util.GameContext;
import com.mellador.inappsdk.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The SDK's backend. Every call is a JSON POST to the base URL + its path, sent off the main
 * thread; its answer comes back on the main looper.
 */
public class ServerApi {
    private static final String TAG = "ServerApi";

    private static final String DEFAULT_BASE_URL = "https://sdk-assets.example/union_sdk/";

    /**
     * How long a request waits to connect, and then for each read.
     */
    public static final int TIMEOUT_MILLIS = 10000;

    /**
     * One shared instance; Gson is thread-safe, so the request threads and the main looper can use
     * it together.
     */
    static final Gson gson = new Gson();

    interface Answer {
        /**
         * answer is null when the server could not be reached or did not answer 200.
         */
        void onAnswer(JsonObject answer);
    }

    /**
     * The PAY_SERVER meta-data of the app, else the default server.
     */
    public static String getBaseUrl() {
        // Falls back to the default when the app context is not yet set, the key is absent, or the
        // lookup throws. post appends the path with no separator, so a base ending in a slash plus
        // "login" forms the login URL.
        Context context = GameContext.getAppContext();
        if (context != null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null && ai.metaData.containsKey("PAY_SERVER")) {
                    return ai.metaData.getString("PAY_SERVER");
                }
            } catch (Exception e) {
            }
        }
        return DEFAULT_BASE_URL;
    }

    static void post(final String path, final String json, final Answer answer) {
        // A new thread for each call with no pool or queue, so calls made together run in parallel
        // and may answer in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject result = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // Any other status leaves result null, and the body is not read.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // A body that is not a JSON object throws here. Like any I/O error, it is
                        // caught below with result still null.
                        result = JsonParser.parseString(GameContext.readStream(connection.getInputStream())).getAsJsonObject();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, path + " failed: " + e);
                }
                // Without an Answer the request is fire-and-forget, and nothing is posted.
                if (answer != null) {
                    // Copied to a final local so the main-looper Runnable can read it.
                    final JsonObject received = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            answer.onAnswer(received);
                        }
                    });
                }
            }
        }).start();
    }

    static List<GameProduct> products(JsonObject answer) {
        // Gson returns null when the answer has no products key, and DataManager.setSkuProducts
        // ignores that null.
        return gson.fromJson(answer.get("products"), new TypeToken<List<GameProduct>>() {}.getType());
    }
}
