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
            server.createContext("/data", LocalServer::data);
            server.start();
        }
        return server;
    }

    /**
     * /data: a file to download, size or post to. A POST answers its own body, anything else
     * "local data"; a "bytes=N-" range gets 206 and the bytes from N, as a web server answers it.
     */
    public static void data(HttpExchange exchange) throws IOException {
        String body = "local data";
        if (exchange.getRequestMethod().equals("POST")) {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended bytes=N- form is honoured; any other Range header gets the whole
        // body with 200, which HTTP lets a server do.
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length()) {
                reply(exchange, 416, "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length() - 1) + "/" + body.length());
            body = body.substring(from);
            code = 206;
        }
        exchange.getResponseHeaders().set("Content-Length", "" + body.getBytes(StandardCharsets.UTF_8).length);
        reply(exchange, code, body);
    }

    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
