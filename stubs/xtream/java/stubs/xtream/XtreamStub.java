// A stand-in Xtream Codes provider for tests and the start command (not part of the app): an HTTP
// server on 127.0.0.1 answering player_api.php, get.php and xmltv.php from a catalogue file, and
// serving /live, /movie, /series and /timeshift from one small media file (/movie and /series by byte
// range). Credentials are checked.
package stubs.xtream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class XtreamStub {
    private final Panel panel;
    private final byte[] media;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xtream-stub");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    /** Starts on an ephemeral port with the class path catalogue stubs/xtream/catalogue.json. */
    public static XtreamStub start() throws IOException {
        return start(null, 0);
    }

    /** Starts with the given catalogue file; its media file is read from the same folder. */
    public static XtreamStub start(Path catalogue) throws IOException {
        return start(catalogue, 0);
    }

    public static XtreamStub start(Path catalogue, int port) throws IOException {
        JsonObject cat = JsonParser.parseString(catalogue == null ? new String(resource("catalogue.json"), StandardCharsets.UTF_8)
                : Files.readString(catalogue)).getAsJsonObject();
        String media = Panel.str(cat, "media", "sample.ts");
        return new XtreamStub(new Panel(cat), catalogue == null ? resource(media) : Files.readAllBytes(catalogue.resolveSibling(media)), port);
    }

    private XtreamStub(Panel panel, byte[] media, int port) throws IOException {
        this.panel = panel;
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String username() { return panel.username(); }
    public String password() { return panel.password(); }

    /** Requests whose path starts with the prefix; player_api.php calls count as "/player_api.php?action=NAME". */
    public int requestCount(String pathPrefix) {
        return counts.entrySet().stream().filter(e -> e.getKey().startsWith(pathPrefix)).mapToInt(e -> e.getValue().get()).sum();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
            Map<String, String> q = new HashMap<>();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            counts.computeIfAbsent(path + (q.containsKey("action") ? "?action=" + q.get("action") : ""), k -> new AtomicInteger()).incrementAndGet();
            String[] seg = path.substring(1).split("/");
            for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i].replace("+", "%2B"));
            boolean authorised = panel.authorised(q.get("username"), q.get("password"));
            if (path.equals("/player_api.php")) {
                send(ex, 200, "application/json", panel.playerApi(q, port()), false);
            } else if (path.matches("/(get|xmltv)\\.php") && !authorised) {
                send(ex, 401, "text/plain", "Unauthorized", false);
            } else if (path.equals("/get.php")) {
                send(ex, 200, "audio/x-mpegurl", panel.m3u(q, baseUrl()), false);
            } else if (path.equals("/xmltv.php")) {
                String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
                send(ex, 200, "application/xml", panel.xmltv(System.currentTimeMillis() / 1000), accept != null && accept.contains("gzip"));
            } else if (seg.length >= 4 && seg[0].matches("live|movie|series|timeshift")) {
                stream(ex, seg);
            } else {
                send(ex, 404, "text/plain", "Not found", false);
            }
        }
    }

    /** /KIND/U/P/ID.EXT or /timeshift/U/P/MINUTES/DATE/ID.EXT; .m3u8 gives an HLS playlist of the media file. */
    private void stream(HttpExchange ex, String[] seg) throws IOException {
        String kind = seg[0], file = seg[seg.length - 1];
        String id = file.replaceFirst("\\.[^.]*$", ""), ext = file.substring(id.length());
        if (!panel.authorised(seg[1], seg[2])) {
            send(ex, 401, "text/plain", "Unauthorized", false);
        } else if (seg.length != (kind.equals("timeshift") ? 6 : 4) || !panel.hasStream(kind, id)) {
            send(ex, 404, "text/plain", "Not found", false);
        } else if (ext.equals(".m3u8")) {
            // Each segment's EXTINF is fixed at 2.0 seconds whatever the media file's real length,
            // unlike HLS, which has EXTINF give the segment's actual duration. A VOD playlist
            // lists the whole file as one such segment.
            String list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n";
            long seq = System.currentTimeMillis() / 2000;
            // Live: a sliding window of the media file played again and again; otherwise one segment.
            list += kind.equals("live")
                    ? "#EXT-X-MEDIA-SEQUENCE:" + seq + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + seq + "\n#EXTINF:2.0,\n" + id + ".ts?seq=" + seq
                        + "\n#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\n" + id + ".ts?seq=" + (seq + 1) + "\n"
                    : "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:2.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n";
            send(ex, 200, "application/vnd.apple.mpegurl", list, false);
        } else {
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            // Movies and episodes are files, read by byte range as a provider serves them.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            boolean byRange = kind.matches("movie|series"), ranged = byRange && range.matches();
            int from = ranged ? Integer.parseInt(range.group(1)) : 0;
            // An end past the file is clipped to its last byte. Suffix ranges such as bytes=-500
            // and multi-range headers do not match the pattern and get the whole file with 200.
            int to = ranged && !range.group(2).isEmpty() ? Math.min(Integer.parseInt(range.group(2)), media.length - 1) : media.length - 1;
            if (byRange) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + media.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (ranged) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
            ex.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
            ex.getResponseBody().write(media, from, to - from + 1);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text, boolean gzip) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(buf)) {
                z.write(body);
            }
            body = buf.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = XtreamStub.class.getClassLoader().getResourceAsStream("stubs/xtream/" + name)) {
            if (in == null) throw new IOException("missing class path resource stubs/xtream/" + name);
            return in.readAllBytes();
        }
    }

    /** Start command: java stubs.xtream.XtreamStub [catalogue.json [port]]; runs until killed. */
    public static void main(String[] args) throws Exception {
        XtreamStub stub = start(args.length > 0 ? Path.of(args[0]) : null, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Xtream stub at " + stub.baseUrl() + " username=" + stub.username() + " password=" + stub.password());
        Thread.currentThread().join();
    }
}
