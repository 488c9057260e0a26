package com.evriren.host;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the game's server that the native engine talks to (a game server is not rebuilt
 * here). makeGSRequest hands it the endpoint and the request's "key|value|..." body; it answers a
 * moment later on the game thread through AMTRoot.onGSRequestFinished, as the engine would.
 */
public class GameServer {
    public static final AtomicLong lastId = new AtomicLong();

    public static long request(String endpoint, String body, long queue) {
        EngineStub.call("makeGSRequest", endpoint, body, queue);
        long id = lastId.incrementAndGet();
        new Thread(() -> {
            boolean success = true;
            String payload = "";
            int code = 200;
            String error = "";
            try {
                Thread.sleep(20);
                payload = answer(endpoint, body);
            } catch (Exception e) {
                success = false;
                code = e instanceof FileNotFoundException ? 404 : 500;
                error = String.valueOf(e.getMessage());
            }
            boolean ok = success;
            String text = payload;
            int status = code;
            String message = error;
            Runnable finish = () -> AMTRoot.onGSRequestFinished(id, ok, text, status, message);
            AMTActivity activity = AMTRoot.activity;
            if (activity == null || !activity.runOnGameThread(finish)) {
                finish.run();
            }
        }).start();
        return id;
    }

    /** The plist payload that answers a request, from the data file; unknown endpoints are not found. */
    public static String answer(String endpoint, String body) throws Exception {
        Map<String, String[]> catalogue = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/enjoylix_items.txt"))) {
            String[] item = line.split("\\|");
            if (item.length == 3) {
                catalogue.put(item[0], item);
            }
        }
        String[] fields = body.split("\\|");
        StringBuilder dict = new StringBuilder();
        if (endpoint.equals("/proto_gs_api/enjoylix/available_items")) {
            for (String id : fields[1].split(",")) {
                String[] item = catalogue.get(id);
                if (item != null) {
                    dict.append("<key>").append(id).append("</key><dict><key>product_id</key><string>").append(id)
                            .append("</string><key>title</key><string>").append(item[1])
                            .append("</string><key>price</key><string>").append(item[2]).append("</string></dict>");
                }
            }
        } else if (endpoint.equals("/proto_gs_api/enjoylix/create_transaction") && catalogue.containsKey(fields[1])) {
            dict.append("<key>transaction_id</key><string>").append(UUID.randomUUID()).append("</string>");
        } else {
            throw new FileNotFoundException(endpoint);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + dict + "</dict></plist>";
    }
}
