/*
 * Stand-in for the SDK's backend server, which can't be had here: the protocol the SDK speaks
 * (README, "The server"), on com.sun.net.httpserver at 127.0.0.1, for the billing stand-in's
 * catalog (PlayStore.CATALOG). Start it in-process with start(port), or on its own:
 * mvn -q test-compile exec:java -Dexec.mainClass=com.mellador.server.StandInServer -Dexec.args=8080
 */
package com.mellador.server;

import com.android.billingclient.api.PlayStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    /**
     * The app id (the game's WONDER_SID) whose products are the catalog.
     */
    public static final String APP_ID = "demo-app";

    /**
     * What arrived, in order: each call's path, the events, and the tracks.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> tracks = Collections.synchronizedList(new ArrayList<JsonObject>());

    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>();
    private final HttpServer server;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(1);
                calls.add(path);
                JsonElement answer = new JsonObject();
                try {
                    if (!path.equals("date.json")) {
                        answer = answer(path, JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)));
                    }
                } catch (RuntimeException e) {
                    answer = null;
                }
                byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
                int status = answer == null ? 400 : 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    /**
     * Port 0 takes a free one.
     */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JsonElement answer(String path, JsonElement request) {
        JsonObject answer = new JsonObject();
        switch (path) {
            case "login": {
                String device = String.valueOf(request.getAsJsonObject().get("device_id"));
                if (!uids.containsKey(device)) {
                    uids.put(device, "uid-" + (uids.size() + 1));
                }
                answer.addProperty("uid", uids.get(device));
                answer.add("products", products());
                return answer;
            }
            case "config":
                if (APP_ID.equals(text(request, "app_id"))) {
                    answer.add("products", products());
                } else {
                    answer.addProperty("error", "unknown_app");
                }
                return answer;
            case "order": {
                String sku = text(request, "sku");
                if (PlayStore.product(sku) == null) {
                    answer.addProperty("error", "unknown_sku");
                } else {
                    String orderNo = "order-" + (orders.size() + 1);
                    orders.put(orderNo, sku);
                    answer.addProperty("order_no", orderNo);
                }
                return answer;
            }
            case "verify": {
                String orderNo = text(request, "order_no");
                String refusal = refusal(orderNo, text(request, "purchase"));
                answer.addProperty(refusal == null ? "order_no" : "error", refusal == null ? orderNo : refusal);
                return answer;
            }
            case "event":
                for (JsonElement event : request.getAsJsonArray()) {
                    events.add(event.getAsJsonObject());
                }
                answer.addProperty("count", request.getAsJsonArray().size());
                return answer;
            case "track":
                tracks.add(request.getAsJsonObject());
                return answer;
            default:
                return null;
        }
    }

    /**
     * Why a purchase is refused, or null: its JSON must parse, name a catalog product, and match
     * the sku of the order it names, if it names one.
     */
    private String refusal(String orderNo, String purchaseJson) {
        String sku;
        try {
            sku = text(JsonParser.parseString(purchaseJson), "productId");
        } catch (RuntimeException e) {
            return "bad_purchase";
        }
        if (PlayStore.product(sku) == null) {
            return "unknown_product";
        }
        if (orderNo != null && !orderNo.isEmpty() && !sku.equals(orders.get(orderNo))) {
            return "order_mismatch";
        }
        return null;
    }

    private static JsonArray products() {
        JsonArray products = new JsonArray();
        for (String[] product : PlayStore.CATALOG) {
            JsonObject entry = new JsonObject();
            entry.addProperty("sku", product[PlayStore.SKU]);
            entry.addProperty("type", product[PlayStore.TYPE]);
            products.add(entry);
        }
        return products;
    }

    private static String text(JsonElement json, String name) {
        JsonElement value = json.getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.getBaseUrl() + " for app id " + APP_ID);
    }
}
