// Part of a stand-in Xtream Codes provider for tests and the start command (not part of the app):
// the panel's answers (player_api.php, get.php, xmltv.php), computed from the catalogue and the request.
package stubs.xtream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiFunction;

final class Panel {
    private static final Gson GSON = new Gson();
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private final JsonObject cat;
    private final JsonObject account;
    private final TimeZone zone;

    Panel(JsonObject cat) {
        this.cat = cat;
        this.account = cat.getAsJsonObject("account");
        this.zone = TimeZone.getTimeZone(str(cat.getAsJsonObject("server"), "timezone", "UTC"));
    }

    String username() { return str(account, "username"); }
    String password() { return str(account, "password"); }

    boolean authorised(String user, String pass) {
        return username().equals(user) && password().equals(pass);
    }

    /** Whether a stream path's id exists; live and timeshift take channel ids, timeshift only with archive. */
    boolean hasStream(String kind, String id) {
        JsonObject ch = find("live", "stream_id", id);
        switch (kind) {
            case "live": return ch != null;
            case "timeshift": return ch != null && num(ch, "tv_archive") == 1;
            case "movie": return find("movies", "stream_id", id) != null;
            default: return episodes().stream().anyMatch(e -> id.equals(str(e[1], "id")));
        }
    }

    String playerApi(Map<String, String> q, int port) {
        if (!authorised(q.get("username"), q.get("password"))) return "{\"user_info\":{\"auth\":0}}";
        long now = System.currentTimeMillis() / 1000;
        String category = q.get("category_id");
        JsonElement out = switch (q.getOrDefault("action", "")) {
            case "" -> accountInfo(now, port);
            case "get_live_categories", "get_vod_categories", "get_series_categories" ->
                    each(q.get("action").substring(4), null, (c, n) -> over(c, "parent_id", 0));
            // Each live item gets "added" "0" when the catalogue item has no "added" key, where a
            // real panel gives the time the stream was added.
            case "get_live_streams" -> each("live", category, (s, n) -> over(s, "num", n, "stream_type", "live", "stream_icon", "",
                    "epg_channel_id", null, "added", "0", "custom_sid", "", "tv_archive", 0, "direct_source", "", "tv_archive_duration", 0));
            case "get_vod_streams" -> each("movies", category, (m, n) -> over(m, "num", n, "stream_type", "movie", "stream_icon", "",
                    "rating", "", "rating_5based", rating5(m), "added", "0", "container_extension", "mp4", "custom_sid", "", "direct_source", ""));
            case "get_series" -> each("series", category, this::seriesItem);
            case "get_vod_info" -> vodInfo(find("movies", "stream_id", q.get("vod_id")));
            case "get_series_info" -> seriesInfo(find("series", "series_id", q.get("series_id")));
            case "get_short_epg" -> epg(q.get("stream_id"), limit(q.get("limit")), false, now);
            case "get_simple_data_table" -> epg(q.get("stream_id"), Integer.MAX_VALUE, true, now);
            default -> new JsonArray();
        };
        return out.toString();
    }

    private JsonObject accountInfo(long now, int port) {
        // active_cons is always "0" and created_at and exp_date are counted from the request time,
        // because the stub tracks no connections or account dates. A real panel reports the
        // connections in use and fixed account dates.
        JsonObject user = obj("username", username(), "password", password(), "message", str(account, "message"),
                "auth", 1, "status", str(account, "status", "Active"),
                "exp_date", String.valueOf(now + num(account, "exp_days") * 86400L),
                "is_trial", str(account, "is_trial", "0"), "active_cons", "0",
                "created_at", String.valueOf(now - num(account, "created_days") * 86400L),
                "max_connections", str(account, "max_connections", "1"), "allowed_output_formats", List.of("m3u8", "ts"));
        JsonObject server = obj("url", "127.0.0.1", "port", String.valueOf(port), "https_port", "", "server_protocol", "http",
                "rtmp_port", "", "timezone", zone.getID(), "timestamp_now", now, "time_now", format("yyyy-MM-dd HH:mm:ss", zone, now));
        return obj("user_info", user, "server_info", server);
    }

    /** The items of a catalogue list in a category (all for a blank one), each with its place in the list. */
    private JsonArray each(String key, String category, BiFunction<JsonObject, Integer, JsonObject> answer) {
        JsonArray out = new JsonArray();
        int n = 0;
        for (JsonObject o : list(key)) {
            n++;
            if (category == null || category.isEmpty() || category.equals(str(o, "category_id"))) out.add(answer.apply(o, n));
        }
        return out;
    }

    private JsonObject seriesItem(JsonObject s, int n) {
        return over(s, "num", n, "cover", "", "rating_5based", rating5(s), "backdrop_path", List.of(), "youtube_trailer", "",
                "episode_run_time", "0");
    }

    private JsonObject vodInfo(JsonObject m) {
        if (m == null) return obj("info", List.of(), "movie_data", List.of());
        JsonObject info = m.getAsJsonObject("info");
        int secs = num(info, "duration_secs");
        return obj("info", over(info, "name", str(m, "name"), "movie_image", str(m, "stream_icon"), "backdrop_path", List.of(),
                        "plot", str(info, "description"), "duration", clock(secs), "rating", str(m, "rating"), "youtube_trailer", ""),
                "movie_data", over(m, "added", "0", "container_extension", "mp4", "custom_sid", "", "direct_source", ""));
    }

    private JsonObject seriesInfo(JsonObject s) {
        if (s == null) return obj("seasons", List.of(), "info", List.of(), "episodes", List.of());
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        for (JsonElement se : s.getAsJsonArray("seasons")) {
            int number = num(se.getAsJsonObject(), "season_number");
            JsonArray eps = se.getAsJsonObject().getAsJsonArray("episodes"), list = new JsonArray();
            seasons.add(obj("season_number", number, "name", "Season " + number, "cover", str(s, "cover"),
                    "cover_big", str(s, "cover"), "episode_count", eps.size()));
            int n = 0;
            for (JsonElement ee : eps) {
                JsonObject e = ee.getAsJsonObject();
                JsonObject info = obj("duration_secs", num(e, "duration_secs"), "duration", clock(num(e, "duration_secs")),
                        "plot", str(e, "plot"), "movie_image", str(e, "movie_image"));
                // Each episode's "added" is the series' last_modified (default "0") rather than a
                // time of its own.
                list.add(obj("id", str(e, "id"), "episode_num", ++n,
                        "title", String.format(Locale.US, "%s - S%02dE%02d - %s", str(s, "name"), number, n, str(e, "title")),
                        "container_extension", str(e, "container_extension", "mp4"), "info", info, "custom_sid", "",
                        "added", str(s, "last_modified", "0"), "season", number, "direct_source", ""));
            }
            episodes.add(String.valueOf(number), list);
        }
        return obj("seasons", seasons, "info", seriesItem(s, 0), "episodes", episodes);
    }

    /** Programmes of a channel from now on (current first) up to limit, or all of them for the data table. */
    private JsonObject epg(String streamId, int limit, boolean table, long now) {
        JsonArray listings = new JsonArray();
        JsonObject ch = find("live", "stream_id", streamId);
        int i = 0;
        for (Programme p : ch == null ? List.<Programme>of() : programmes(ch, now)) {
            i++;
            if (!table && p.stop <= now) continue;
            if (listings.size() >= limit) break;
            // Listing ids are made up from the stream id times 1000 plus the programme's place.
            // epg_id is always "1" and lang is always "en", whatever the catalogue holds.
            JsonObject o = obj("id", String.valueOf(num(ch, "stream_id") * 1000L + i), "epg_id", "1", "title", b64(p.title), "lang", "en",
                    "start", format("yyyy-MM-dd HH:mm:ss", zone, p.start), "end", format("yyyy-MM-dd HH:mm:ss", zone, p.stop),
                    "description", b64(p.desc), "channel_id", str(ch, "epg_channel_id"),
                    "start_timestamp", String.valueOf(p.start), "stop_timestamp", String.valueOf(p.stop));
            boolean archived = num(ch, "tv_archive") == 1 && p.stop <= now && p.start >= now - num(ch, "tv_archive_duration") * 86400L;
            if (table) merge(o, obj("now_playing", p.start <= now && now < p.stop ? "1" : "0", "has_archive", archived ? "1" : "0"));
            listings.add(o);
        }
        return obj("epg_listings", listings);
    }

    private record Programme(long start, long stop, String title, String desc) {}

    /** A channel's programmes (times in epoch seconds); offsets count from now rounded down to the half hour. */
    private static List<Programme> programmes(JsonObject ch, long now) {
        List<Programme> out = new ArrayList<>();
        for (JsonElement e : ch.has("epg") ? ch.getAsJsonArray("epg") : new JsonArray()) {
            JsonArray a = e.getAsJsonArray();
            long start = now - now % 1800 + a.get(0).getAsLong() * 60;
            out.add(new Programme(start, start + a.get(1).getAsLong() * 60, a.get(2).getAsString(), a.get(3).getAsString()));
        }
        return out;
    }

    String m3u(Map<String, String> q, String base) {
        String user = enc(q.get("username")), pass = enc(q.get("password")), creds = user + "/" + pass + "/";
        String liveExt = q.getOrDefault("output", "ts").matches("m3u8|hls") ? "m3u8" : "ts";
        StringBuilder sb = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php?username=" + user + "&password=" + pass + "\"\n");
        for (JsonObject s : list("live")) entry(sb, str(s, "epg_channel_id"), str(s, "name"), str(s, "stream_icon"),
                group("live_categories", s), base + "/live/" + creds + num(s, "stream_id") + "." + liveExt);
        for (JsonObject m : list("movies")) entry(sb, "", str(m, "name"), str(m, "stream_icon"), group("vod_categories", m),
                base + "/movie/" + creds + num(m, "stream_id") + "." + str(m, "container_extension", "mp4"));
        for (JsonObject[] e : episodes()) {
            String name = String.format(Locale.US, "%s S%02d E%02d", str(e[0], "name"), num(e[2], "season_number"), num(e[1], "n"));
            entry(sb, "", name, str(e[0], "cover"), group("series_categories", e[0]),
                    base + "/series/" + creds + str(e[1], "id") + "." + str(e[1], "container_extension", "mp4"));
        }
        return sb.toString();
    }

    private static void entry(StringBuilder sb, String tvgId, String name, String logo, String group, String url) {
        sb.append(String.format("#EXTINF:-1 tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s\n%s\n", tvgId, name, logo, group, name, url));
    }

    String xmltv(long now) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"xtream-stub\">\n");
        for (JsonObject ch : list("live")) sb.append(String.format("<channel id=\"%s\"><display-name>%s</display-name></channel>\n",
                xml(str(ch, "epg_channel_id")), xml(str(ch, "xmltv_name", str(ch, "name")))));
        for (JsonObject ch : list("live")) {
            for (Programme p : programmes(ch, now)) sb.append(String.format("<programme start=\"%s +0000\" stop=\"%s +0000\" channel=\"%s\">"
                    + "<title lang=\"en\">%s</title><desc lang=\"en\">%s</desc></programme>\n", format("yyyyMMddHHmmss", UTC, p.start),
                    format("yyyyMMddHHmmss", UTC, p.stop), xml(str(ch, "epg_channel_id")), xml(p.title), xml(p.desc)));
        }
        return sb.append("</tv>\n").toString();
    }

    /** Every episode as {series, episode (with "n", its number in the season), season}. */
    private List<JsonObject[]> episodes() {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonObject s : list("series")) {
            for (JsonElement se : s.getAsJsonArray("seasons")) {
                int n = 0;
                for (JsonElement e : se.getAsJsonObject().getAsJsonArray("episodes")) {
                    out.add(new JsonObject[] {s, merge(e.getAsJsonObject().deepCopy(), obj("n", ++n)), se.getAsJsonObject()});
                }
            }
        }
        return out;
    }

    private String group(String categoriesKey, JsonObject item) {
        return str(find(categoriesKey, "category_id", str(item, "category_id")), "category_name");
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        if (cat.has(key)) cat.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private JsonObject find(String key, String idKey, String id) {
        for (JsonObject o : list(key)) if (o.has(idKey) && o.get(idKey).getAsString().equals(id)) return o;
        return null;
    }

    /** A JSON object from key, value pairs (values as Gson writes them). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** A catalogue item over defaults (key, value pairs), less the keys kept for other answers. */
    private static JsonObject over(JsonObject item, Object... defaults) {
        JsonObject o = merge(obj(defaults), item);
        for (String k : new String[] {"epg", "xmltv_name", "info", "seasons"}) o.remove(k);
        return o;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }

    private static String str(JsonObject o, String key) {
        return str(o, key, "");
    }

    static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static double rating5(JsonObject o) {
        try { return Math.round(Double.parseDouble(str(o, "rating", "0")) * 5) / 10.0; } catch (NumberFormatException e) { return 0; }
    }

    /** get_short_epg's limit, 4 when absent as on real panels. */
    private static int limit(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 4; }
    }

    private static String clock(int secs) {
        return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    private static String format(String pattern, TimeZone tz, long epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(epochSeconds * 1000));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Encodes a credential for a query or a path (spaces as %20). */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
