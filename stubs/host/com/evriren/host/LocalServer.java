package com.evriren.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The web side of a run on this machine: one HTTP server on 127.0.0.1:8631, the address the app's
 * settings name. /backend stands in for the game's backend status page and answers
 * {@link #backendCode}; the other stand-ins register their paths in {@link #start()}.
 */
public class LocalServer {
    public static final int PORT = 8631;
    public static volatile int backendCode = 200;
    public static HttpServer server;

    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/backend", exchange -> reply(exchange, backendCode, "backend"));
            EnjoylixServer.register(server);
            server.createContext("/data", exchange -> { String body = exchange.getRequestMethod().equals("POST") ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "local data";
                exchange.getResponseHeaders().set("Content-Length", "" + body.getBytes(StandardCharsets.UTF_8).length); reply(exchange, 200, body); });
            server.start();
        }
        return server;
    }

    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
