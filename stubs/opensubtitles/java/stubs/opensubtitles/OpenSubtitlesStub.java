// A stand-in OpenSubtitles REST API for tests and the start command (not part of the app): an HTTP
// server on 127.0.0.1 under /api/v1 that logs in the users of users.txt (POST /login), searches the
// .srt files of the subtitles folder (GET /subtitles; files are named "TITLE[ SxxEyy].LANG.srt") and
// hands out a link to a file (POST /download), served under /files. A request needs an Api-Key
// header; a Bearer token, when sent, must come from a login.
package stubs.opensubtitles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class OpenSubtitlesStub {
    private static final Pattern NAME = Pattern.compile("(.+?)(?: S(\\d+)E(\\d+))?\\.(\\w+)\\.srt", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Path> files;
    private final HttpServer server;

    /** Starts on an ephemeral port with the class path folder stubs/opensubtitles. */
    public static OpenSubtitlesStub start() throws IOException {
        URL dir = OpenSubtitlesStub.class.getClassLoader().getResource("stubs/opensubtitles/users.txt");
        if (dir == null) throw new IOException("missing class path resource stubs/opensubtitles/users.txt");
        try {
            return start(Path.of(dir.toURI()).getParent(), 0);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Starts with the folder holding users.txt and subtitles/. */
    public static OpenSubtitlesStub start(Path folder, int port) throws IOException {
        return new OpenSubtitlesStub(folder, port);
    }

    private OpenSubtitlesStub(Path folder, int port) throws IOException {
        for (String line : Files.readAllLines(folder.resolve("users.txt"))) {
            String[] kv = line.split(":", 2);
            if (!line.startsWith("#") && kv.length == 2) users.put(kv[0].trim(), kv[1].trim());
        }
        try (Stream<Path> list = Files.list(folder.resolve("subtitles"))) {
            files = list.filter(p -> NAME.matcher(p.getFileName().toString()).matches()).sorted().collect(Collectors.toList());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/v1"; }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            String key = ex.getRequestHeaders().getFirst("Api-Key"), auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (path.startsWith("/files/")) {
                file(ex, path.split("/"));
            } else if (key == null || key.isBlank()) {
                send(ex, 403, error("You cannot consume this service"));
            } else if (token != null && !tokens.containsKey(token)) {
                send(ex, 401, error("Invalid token"));
            } else if (method.equals("POST") && path.equals("/api/v1/login")) {
                JsonObject body = body(ex);
                String user = body.has("username") ? body.get("username").getAsString() : "";
                String password = body.has("password") ? body.get("password").getAsString() : "";
                if (!password.equals(users.get(user))) {
                    send(ex, 401, error("Error, invalid username/password"));
                    return;
                }
                String newToken = UUID.randomUUID().toString();
                tokens.put(newToken, user);
                JsonObject answer = new JsonObject(), info = new JsonObject();
                info.addProperty("username", user);
                answer.add("user", info);
                answer.addProperty("token", newToken);
                answer.addProperty("status", 200);
                send(ex, 200, answer);
            } else if (method.equals("GET") && path.equals("/api/v1/subtitles")) {
                send(ex, 200, search(query(ex.getRequestURI().getRawQuery())));
            } else if (method.equals("POST") && path.equals("/api/v1/download")) {
                JsonObject body = body(ex);
                int id = body.has("file_id") ? body.get("file_id").getAsInt() : 0;
                if (id < 1 || id > files.size()) {
                    send(ex, 404, error("Invalid file_id"));
                    return;
                }
                String name = files.get(id - 1).getFileName().toString();
                JsonObject answer = new JsonObject();
                // The answer holds only link and file_name and no download is counted, unlike the
                // real API, whose download answer also reports the requests made and those
                // remaining.
                answer.addProperty("link", "http://127.0.0.1:" + port() + "/files/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
                answer.addProperty("file_name", name);
                send(ex, 200, answer);
            } else {
                send(ex, 404, error("Not found"));
            }
        }
    }

    /** Files whose every title word is in the query (a query may say more, e.g. the episode title), in one of the languages, of the season and episode when given. */
    private JsonObject search(Map<String, String> q) {
        List<String> words = Arrays.asList(normalise(q.getOrDefault("query", "")).split(" "));
        List<String> languages = Arrays.asList(q.getOrDefault("languages", "").toLowerCase().split(","));
        JsonArray data = new JsonArray();
        for (int i = 0; i < files.size(); i++) {
            Matcher m = NAME.matcher(files.get(i).getFileName().toString());
            m.matches();
            List<String> title = Arrays.asList(normalise(m.group(1)).split(" "));
            String language = m.group(4).toLowerCase();
            // Matches go by the words of the file names alone, unlike the real API, which searches
            // its own subtitle catalogue.
            if (!words.containsAll(title) || !(languages.contains("") || languages.contains(language))) continue;
            if (!sameNumber(q.get("season_number"), m.group(2)) || !sameNumber(q.get("episode_number"), m.group(3))) continue;
            JsonObject file = new JsonObject(), attributes = new JsonObject(), item = new JsonObject();
            file.addProperty("file_id", i + 1);
            file.addProperty("file_name", files.get(i).getFileName().toString());
            JsonArray fileList = new JsonArray();
            fileList.add(file);
            attributes.addProperty("language", language);
            attributes.addProperty("release", m.group(1));
            attributes.add("files", fileList);
            item.addProperty("id", String.valueOf(i + 1));
            item.addProperty("type", "subtitle");
            item.add("attributes", attributes);
            data.add(item);
        }
        JsonObject answer = new JsonObject();
        // Every match comes back in one answer with only total_count, unlike the real API, which
        // splits results into pages and also reports page and total_pages.
        answer.addProperty("total_count", data.size());
        answer.add("data", data);
        return answer;
    }

    private static boolean sameNumber(String asked, String found) {
        return asked == null || asked.isEmpty() || (found != null && Integer.parseInt(asked) == Integer.parseInt(found));
    }

    private void file(HttpExchange ex, String[] seg) throws IOException {
        int id = seg.length > 2 && seg[2].matches("\\d+") ? Integer.parseInt(seg[2]) : 0;
        if (id < 1 || id > files.size()) {
            send(ex, 404, error("Not found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(files.get(id - 1));
        ex.getResponseHeaders().set("Content-Type", "application/x-subrip");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String normalise(String s) {
        return s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Start command: java stubs.opensubtitles.OpenSubtitlesStub [folder [port]]; runs until killed. */
    public static void main(String[] args) throws Exception {
        OpenSubtitlesStub stub = args.length > 0 ? start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0) : start();
        System.out.println("OpenSubtitles stub at " + stub.baseUrl() + " (users in users.txt)");
        Thread.currentThread().join();
    }
}
