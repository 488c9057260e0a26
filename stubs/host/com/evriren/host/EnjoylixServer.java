package com.evriren.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Enjoylix billing and sign-in server (a plain stand-in, not rebuilt), under
 * /enjoylix on {@link LocalServer}: signs a device in with a bearer token, keeps each account's coin
 * balance, passes actions back, creates purchases and serves their payment page. A purchase stays
 * unpaid (its page reports no payment) unless a test calls {@link #pay}, which takes its coins.
 */
public class EnjoylixServer {
    public static final int NEW_ACCOUNT_COINS = 1000;
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    public static final Map<String, Integer> balances = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> purchases = new ConcurrentHashMap<>();

    public static void register(HttpServer server) {
        server.createContext("/enjoylix", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                LocalServer.reply(exchange, 400, String.valueOf(e.getMessage()));
            }
        });
    }

    /** The test's own call: the purchase is paid with the account's coins. */
    public static void pay(String transactionId) throws Exception {
        JSONObject purchase = purchases.get(transactionId);
        balances.merge(purchase.optString("device"), -purchase.optInt("coin_amount"), Integer::sum);
        purchase.put("paid", true);
    }

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/enjoylix".length());
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (path.equals("/pay")) {
            JSONObject purchase = purchases.get(query.replaceAll(".*transaction_id=([^&]*).*", "$1"));
            if (purchase == null) {
                LocalServer.reply(exchange, 404, "no such purchase");
                return;
            }
            boolean paid = purchase.optBoolean("paid");
            LocalServer.reply(exchange, 200, "<html><body><p>" + purchase.optString("transaction_name") + ": "
                    + purchase.optInt("coin_amount") + " coins, " + (paid ? "paid" : "not paid") + "</p>"
                    + "<button onclick=\"window.opener.postMessage({type:'payment_result',success:" + paid
                    + ",payment_id:'" + (paid ? purchase.optString("transaction_id") : "") + "'},'*')\">Done</button></body></html>");
            return;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
        if (path.equals("/api/v1/auth/login")) {
            String token = UUID.randomUUID().toString();
            devices.put(token, body.getString("device_id"));
            balances.putIfAbsent(body.getString("device_id"), NEW_ACCOUNT_COINS);
            answer(exchange, new JSONObject().put("token", token));
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String device = devices.get(auth.replace("Bearer ", ""));
        if (device == null) {
            LocalServer.reply(exchange, 401, "not signed in");
        } else if (path.equals("/api/v1/balance")) {
            answer(exchange, new JSONObject().put("coins", balances.get(device)));
        } else if (path.equals("/api/v1/action")) {
            answer(exchange, new JSONObject().put("result", body.optString("param")));
        } else if (path.equals("/api/v1/purchase/create")) {
            purchases.put(body.getString("transaction_id"), body.put("device", device));
            answer(exchange, new JSONObject().put("transaction_url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/enjoylix/pay?transaction_id=" + body.getString("transaction_id")));
        } else {
            LocalServer.reply(exchange, 404, "not found");
        }
    }

    static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        LocalServer.reply(exchange, 200, json.toString());
    }
}
