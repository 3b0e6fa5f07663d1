// S12: the announcements service of announcements-primary.example and announcements-backup.example
// (POST /announcements/api/v1/poll and /seen). It serves the announcements written to
// target/stub-data/<host>/announcements.json ({"items":[{id, title, message, html, image_url,
// buttons, max_views, cooldown_seconds, language, ...}]}) and keeps per device views in views.txt
// and issued tokens in tokens.txt next to it. A file named "down" there makes the host answer 503,
// so the app falls back to the other host.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * poll: {device_id, package, version:146, campaign, language} -> {items:[...]} with, per item, the
 * device's "views" and a fresh "token"; an item is left out once its views reach max_views (1), while
 * its cooldown_seconds (86400) since the last view run, or when its language (default "en") is
 * not the request's. seen: {device_id, ..., token} counts one view of the token's item for that
 * device (a token counts once). 400 for a body without device_id, package or version 146, or a
 * User-Agent other than Example-Android-Announcements/1; 404 for other paths, 405 for non-POST.
 */
public final class AnnouncementsService implements HttpHandler {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        Path dir = StubServers.dataRoot.resolve(host);
        String path = x.getRequestURI().getPath();
        if (Files.exists(dir.resolve("down"))) {
            StubServers.send(x, 503, "text/plain", "down for maintenance".getBytes());
            return;
        }
        if (!path.equals("/announcements/api/v1/poll") && !path.equals("/announcements/api/v1/seen")) {
            StubServers.serveFile(x, host); // media under /announcements/media/
            return;
        }
        if (!"POST".equals(x.getRequestMethod())) {
            StubServers.send(x, 405, "text/plain", "POST only".getBytes());
            return;
        }
        Object parsed;
        try {
            parsed = new Parser(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        } catch (RuntimeException e) {
            parsed = null;
        }
        Map<?, ?> body = parsed instanceof Map ? (Map<?, ?>) parsed : null;
        if (body == null || !"Example-Android-Announcements/1".equals(x.getRequestHeaders().getFirst("User-Agent"))
                || !(body.get("device_id") instanceof String) || ((String) body.get("device_id")).isEmpty()
                || !(body.get("package") instanceof String) || !Double.valueOf(146).equals(body.get("version"))) {
            Catalogue.sendJson(x, 400, Catalogue.map("error", "bad request"));
            return;
        }
        String device = (String) body.get("device_id");
        synchronized (AnnouncementsService.class) {
            Files.createDirectories(dir);
            Map<String, String> views = load(dir.resolve("views.txt"));   // device|id -> "count at"
            Map<String, String> tokens = load(dir.resolve("tokens.txt")); // token -> device|id
            if (path.endsWith("/seen")) {
                String key = tokens.remove(String.valueOf(body.get("token")));
                if (key == null || !key.startsWith(device + "|")) {
                    // An unknown or used token (e.g. one the other host issued) changes nothing.
                    Catalogue.sendJson(x, 200, Catalogue.map("ok", false));
                    return;
                }
                long[] seen = views(views, key);
                views.put(key, (seen[0] + 1) + " " + System.currentTimeMillis());
                save(dir.resolve("views.txt"), views);
                save(dir.resolve("tokens.txt"), tokens);
                Catalogue.sendJson(x, 200, Catalogue.map("ok", true, "views", seen[0] + 1));
                return;
            }
            Object data = Files.exists(dir.resolve("announcements.json"))
                    ? new Parser(Files.readString(dir.resolve("announcements.json"))).value() : null;
            List<Object> items = new ArrayList<>();
            Object all = data instanceof Map ? ((Map<?, ?>) data).get("items") : null;
            String language = String.valueOf(body.get("language"));
            if (all instanceof List) {
                for (Object value : (List<?>) all) {
                    if (!(value instanceof Map)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) value);
                    String key = device + "|" + item.get("id");
                    long[] seen = views(views, key);
                    double max = item.get("max_views") instanceof Double ? (Double) item.get("max_views") : 1;
                    double cooldown = item.get("cooldown_seconds") instanceof Double ? (Double) item.get("cooldown_seconds") : 86400;
                    if (seen[0] >= max) continue;
                    if (seen[0] > 0 && System.currentTimeMillis() - seen[1] < cooldown * 1000) continue;
                    if (!String.valueOf(item.getOrDefault("language", "en")).equals(language)) continue;
                    String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
                    tokens.put(token, key);
                    item.put("views", seen[0]);
                    item.put("token", token);
                    items.add(item);
                }
            }
            save(dir.resolve("tokens.txt"), tokens);
            Catalogue.sendJson(x, 200, Catalogue.map("items", items));
        }
    }

    private static long[] views(Map<String, String> views, String key) {
        String[] value = views.getOrDefault(key, "0 0").split(" ");
        return new long[]{Long.parseLong(value[0]), Long.parseLong(value[1])};
    }

    private static Map<String, String> load(Path file) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                int tab = line.indexOf('\t');
                if (tab > 0) map.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        return map;
    }

    private static void save(Path file, Map<String, String> map) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) b.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        Files.writeString(file, b.toString());
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Double. */
    static final class Parser {
        final String s;
        int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                    // After a member value any character but '}' is taken as the separator, so
                    // unlike JSON a missing or wrong comma is not rejected.
                    if (s.charAt(i++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    skip();
                    // Arrays work the same way: anything but ']' after an element counts as the
                    // comma.
                    if (s.charAt(i++) == ']') return list;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    } else b.append(ch);
                }
                i++;
                return b.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            // Double.valueOf also takes number forms JSON has no place for, such as a leading '+'
            // or '.', so these parse here too.
            return Double.valueOf(s.substring(start, i));
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c);
        }
    }
}
