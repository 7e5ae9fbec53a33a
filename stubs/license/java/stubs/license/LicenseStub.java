// A stand-in licence server for tests and the start command (not part of the app): an HTTP server on
// 127.0.0.1 that refuses every device. It answers POST /api/v1/trial/start, /api/v1/license/refresh and
// /api/v1/license/check (any path, in fact) with an unsigned refusal in the shape LicenseRepository reads:
// {"payload": Base64 of {"deviceId", "granted": false, "trialStatus", "licenseStatus", "message",
// "serverTime", "expiresAt": 0}, "signature": "", "mac": ""}. It holds no key and can grant nothing.
package stubs.license;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenseStub {
    private final HttpServer server;
    private final List<String> paths = new CopyOnWriteArrayList<>();

    /** Starts on an ephemeral port. */
    public static LicenseStub start() throws IOException {
        return start(0);
    }

    public static LicenseStub start(int port) throws IOException {
        return new LicenseStub(port);
    }

    private LicenseStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** Paths requested so far, in order (e.g. "/api/v1/trial/start"). */
    public List<String> requests() { return List.copyOf(paths); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            String deviceId = "";
            try {
                JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (req.has("deviceId")) deviceId = req.get("deviceId").getAsString();
            } catch (RuntimeException ignored) {
                // An unreadable request is refused like any other.
            }
            JsonObject payload = new JsonObject();
            payload.addProperty("deviceId", deviceId);
            payload.addProperty("granted", false);
            payload.addProperty("trialStatus", "Trial: not available");
            payload.addProperty("licenseStatus", "License: not activated");
            payload.addProperty("message", path.endsWith("/trial/start")
                    ? "Refused by the license server: no trial is available for this device."
                    : "Refused by the license server: this device has no trial or license.");
            payload.addProperty("serverTime", System.currentTimeMillis());
            payload.addProperty("expiresAt", 0L);
            JsonObject body = new JsonObject();
            body.addProperty("payload", Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
            body.addProperty("signature", "");
            body.addProperty("mac", "");
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
    }
}
