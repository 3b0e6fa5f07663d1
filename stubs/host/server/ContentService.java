// S3: the content service of content-service.example and its mirror content-mirror.example
// (PlaybackApi.requestControl, CatalogRepository, LanguageCatalog, EmbedHostSettings), serving the
// Catalogue. A file target/stub-data/<host>/down makes that host answer 503 (the mirror fallback),
// and target/stub-data/content-service.example/revision sets the policy revision (default 7); a file
// target/stub-data/content-service.example/direct-vidsrc makes vidsrc answer with direct media as harbor does;
// a marker <host>/<path>.429 answers that path 429 for as many seconds as its text names (Retry-After: those left).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET only (POST for playback):
 * - content-platform/v1/config → {schema_version:1, revision, providers:[{id, name, enabled}]}.
 * - catalog/languages/v2/search?kind=movie|series&language&query&offset&cursor[&limit=50][&mode][&policy]
 *   → {policy_revision, kind, language, query, offset, limit, total, hasMore, cursor, items:[…]}: the
 *   titles of the kind offered in the language (by an enabled provider; "" = any) whose name holds
 *   the query in any case, from offset; cursor "p3" continues at page 3 (offset 2 × limit), and is
 *   "" on the last page. Each meta carries needs_lookup true and its playback_context.
 * - catalog/languages/v2/title?kind&id&language&mode&policy → {policy_revision, metas:[meta]}
 *   (metas empty when the title isn't offered in the language).
 * - catalog/languages/v2/episodes?id&language&mode&preferred_provider&policy → {policy_revision,
 *   title_id, audio_language, catalogue_mode, preferred_provider, episodes:[{season, episode, title}]}.
 * - live-tv/api/v1/provider-settings → {embed_domain:"vidsrc.ir"}.
 * - POST playback/v1/resolve {mode, title_id, audio_language, season, episode, maximum_resolution,
 *   preferred_provider} and POST playback/v1/renew {session, maximum_resolution} → see Playback below.
 * Errors: 400 for a missing or malformed parameter (kind, id, mode, offset, limit, cursor, a
 * preferred_provider the title lacks), 409 {error:"policy_changed"} for a policy other than the
 * current revision, 404 for an unknown id or path, 405 for another method.
 */
public final class ContentService implements HttpHandler {
    /** The end of each rate-limited path's window (System.currentTimeMillis), by marker. */
    static final ConcurrentHashMap<java.nio.file.Path, Long> LIMITED = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        if (Files.exists(StubServers.dataRoot.resolve(host).resolve("down"))) {
            Catalogue.error(x, 503, "service unavailable");
            return;
        }
        String path = x.getRequestURI().getPath();
        // A marker <host>/<path>.429 (e.g. playback/v1/resolve.429, text "6") rate-limits that path, as a
        // service does: from its first request on, every request is answered 429 with the seconds left
        // as Retry-After ("6", then e.g. "4"), until the marker's seconds have passed and it goes away.
        java.nio.file.Path marker = StubServers.dataRoot.resolve(host).resolve(path.replaceFirst("^/+", "") + ".429").normalize();
        if (marker.startsWith(StubServers.dataRoot.resolve(host)) && Files.isRegularFile(marker)) {
            long seconds = Long.parseLong(Files.readString(marker).trim());
            long until = LIMITED.computeIfAbsent(marker, m -> System.currentTimeMillis() + 1000L * seconds);
            if (System.currentTimeMillis() < until) {
                String retryAfter = String.valueOf((until - System.currentTimeMillis() + 999) / 1000);
                x.getResponseHeaders().set("Retry-After", retryAfter);
                Catalogue.error(x, 429, "rate limited, retry after " + retryAfter + " s");
                return;
            }
            LIMITED.remove(marker);
            Files.deleteIfExists(marker);
        }
        Map<String, String> q = Catalogue.query(x.getRequestURI().getRawQuery());
        if (path.equals("/playback/v1/resolve") || path.equals("/playback/v1/renew")) {
            if (!"POST".equals(x.getRequestMethod())) {
                Catalogue.error(x, 405, "POST only");
                return;
            }
            Map<String, String> body = Playback.parseFlat(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body == null) {
                Catalogue.error(x, 400, "body must be a flat JSON object");
                return;
            }
            Playback.answer(x, path.endsWith("renew"), body);
            return;
        }
        if (!"GET".equals(x.getRequestMethod()) && !"HEAD".equals(x.getRequestMethod())) {
            Catalogue.error(x, 405, "GET only");
            return;
        }
        String revision = Catalogue.revision();
        switch (path) {
            case "/content-platform/v1/config": {
                List<Object> providers = new ArrayList<>();
                for (String[] p : Catalogue.PROVIDERS) providers.add(Catalogue.map("id", p[0], "name", p[1], "enabled", Boolean.parseBoolean(p[2])));
                Catalogue.sendJson(x, 200, Catalogue.map("schema_version", 1, "revision", revision, "providers", providers));
                return;
            }
            case "/live-tv/api/v1/provider-settings":
                Catalogue.sendJson(x, 200, Catalogue.map("embed_domain", "vidsrc.ir"));
                return;
            case "/catalog/languages/v2/search":
                search(x, q, revision);
                return;
            case "/catalog/languages/v2/title":
            case "/catalog/languages/v2/episodes":
                title(x, q, revision, path.endsWith("episodes"));
                return;
            default:
                Catalogue.error(x, 404, "unknown path");
        }
    }

    private static void search(HttpExchange x, Map<String, String> q, String revision) throws IOException {
        String kind = q.getOrDefault("kind", ""), language = q.getOrDefault("language", "");
        String query = q.getOrDefault("query", q.getOrDefault("q", "")), cursor = q.getOrDefault("cursor", "");
        if (!kind.matches("movie|series") || !q.getOrDefault("mode", "library").matches("library|audio|")) {
            Catalogue.error(x, 400, "kind must be movie or series, mode library or audio");
            return;
        }
        if (!q.getOrDefault("policy", "").isEmpty() && !revision.equals(q.get("policy"))) {
            Catalogue.error(x, 409, "policy_changed");
            return;
        }
        int offset, limit;
        try {
            offset = Integer.parseInt(q.getOrDefault("offset", "0").isEmpty() ? "0" : q.getOrDefault("offset", "0"));
            limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        } catch (NumberFormatException e) {
            Catalogue.error(x, 400, "offset and limit must be numbers");
            return;
        }
        if (offset < 0 || limit < 1 || limit > 100) {
            Catalogue.error(x, 400, "offset must be >= 0, limit 1..100");
            return;
        }
        if (!cursor.isEmpty()) {
            if (!cursor.matches("p[1-9][0-9]{0,5}")) {
                Catalogue.error(x, 400, "invalid cursor");
                return;
            }
            int at = (Integer.parseInt(cursor.substring(1)) - 1) * limit;
            if (q.containsKey("offset") && !q.get("offset").isEmpty() && at != offset) {
                Catalogue.error(x, 400, "cursor does not match offset");
                return;
            }
            offset = at;
        }
        List<Catalogue.Title> all = Catalogue.filter(kind, language, query);
        List<Object> metas = new ArrayList<>();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            Catalogue.Title t = all.get(i);
            Map<String, Object> m = t.meta(false);
            m.put("sources", t.sourcesJson());
            m.put("needs_lookup", true);
            m.put("playback_context", Catalogue.map("mode", q.getOrDefault("mode", "library").isEmpty() ? "library" : q.getOrDefault("mode", "library"),
                    "language", language, "audio_language", language, "preferred_provider", "", "title_ref", t.id, "needs_lookup", true, "sources", t.sourcesJson()));
            metas.add(m);
        }
        boolean more = offset + limit < all.size();
        Catalogue.sendJson(x, 200, Catalogue.map("policy_revision", revision, "kind", kind, "language", language, "query", query,
                "offset", offset, "limit", limit, "total", all.size(), "hasMore", more,
                "cursor", more ? "p" + ((offset + limit) / limit + 1) : "", "items", metas));
    }

    private static void title(HttpExchange x, Map<String, String> q, String revision, boolean episodes) throws IOException {
        String id = q.getOrDefault("id", ""), language = q.getOrDefault("language", ""), mode = q.getOrDefault("mode", "");
        if (id.isEmpty() || !mode.matches("library|audio") || (!episodes && !q.getOrDefault("kind", "").matches("movie|series"))) {
            Catalogue.error(x, 400, "id, kind (movie|series) and mode (library|audio) are required");
            return;
        }
        if (!revision.equals(q.getOrDefault("policy", ""))) {
            Catalogue.error(x, 409, "policy_changed");
            return;
        }
        Catalogue.Title t = Catalogue.find(id);
        if (t == null || (!episodes && !t.kind.equals(q.get("kind"))) || (episodes && !t.isSeries())) {
            Catalogue.error(x, 404, "unknown title " + id);
            return;
        }
        boolean offered = language.isEmpty() || t.languages().contains(language);
        if (!episodes) {
            List<Object> metas = new ArrayList<>();
            if (offered) {
                Map<String, Object> m = t.meta(true);
                m.remove("videos");
                m.put("sources", t.sourcesJson());
                metas.add(m);
            }
            Catalogue.sendJson(x, 200, Catalogue.map("policy_revision", revision, "metas", metas));
            return;
        }
        String preferred = q.getOrDefault("preferred_provider", "");
        if (!preferred.isEmpty() && !String.join(" ", t.sources).matches("(.* )?" + java.util.regex.Pattern.quote(preferred) + "/.*")) {
            Catalogue.error(x, 400, "preferred_provider not offered for " + id);
            return;
        }
        List<Object> list = new ArrayList<>();
        if (offered) for (String[] e : t.episodes) list.add(Catalogue.map("season", Integer.parseInt(e[0]), "episode", Integer.parseInt(e[1]), "title", e[2]));
        Catalogue.sendJson(x, 200, Catalogue.map("policy_revision", revision, "title_id", id, "audio_language", language,
                "catalogue_mode", mode, "preferred_provider", preferred, "episodes", list));
    }

    /**
     * Playback sessions, kept in memory and shared by both hosts. resolve picks, for the title and
     * language, the preferred provider if it offers them, else the first enabled source that does:
     * an audio track in the language ("exact"), or in library mode a listing naming it
     * ("primary_language", audio_language ""); "" takes any enabled source. harbor gives a direct HLS
     * URL on media-one.example (https://media-one.example/hls/<id>[-s1e2]/<resolution>/master.m3u8, at
     * the highest of 1080/720/480 not above maximum_resolution, 0 = highest), vidsrc an embed page
     * https://vidsrc.ir/embed/movie/<id> or /embed/tv/<id>/<season>/<episode> (resolution 0).
     * Movies take season 0 episode 0; a series an episode it has. renew keeps the session's title,
     * language and provider and answers at the new resolution. Errors: 400 for a bad mode, language,
     * id, provider name, number or session, or a language the title isn't offered in; 404 for an
     * unknown title, episode or session.
     */
    static final class Playback {
        static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>();
        static final SecureRandom RANDOM = new SecureRandom();
        static final int[] RESOLUTIONS = {1080, 720, 480};

        static void answer(HttpExchange x, boolean renew, Map<String, String> b) throws IOException {
            int maxRes;
            try {
                maxRes = Integer.parseInt(b.getOrDefault("maximum_resolution", "0"));
            } catch (NumberFormatException e) {
                maxRes = -1;
            }
            if (maxRes < 0 || maxRes > 4320) {
                Catalogue.error(x, 400, "maximum_resolution must be 0..4320");
                return;
            }
            Map<String, Object> s;
            if (renew) {
                String session = b.getOrDefault("session", "");
                if (!session.matches("[A-Za-z0-9_-]{40,80}")) {
                    Catalogue.error(x, 400, "invalid session");
                    return;
                }
                s = SESSIONS.get(session);
                if (s == null) {
                    Catalogue.error(x, 404, "unknown session");
                    return;
                }
            } else {
                s = resolve(x, b);
                if (s == null) return;
            }
            Catalogue.Title t = Catalogue.find((String) s.get("title_id"));
            int season = (Integer) s.get("season"), episode = (Integer) s.get("episode");
            String provider = (String) s.get("provider");
            Map<String, Object> playback;
            if (provider.equals("vidsrc") && !Files.exists(StubServers.dataRoot.resolve("content-service.example/direct-vidsrc"))) {
                playback = Catalogue.map("kind", "embed", "url", "https://vidsrc.ir/embed/" + (t.isSeries() ? "tv/" + t.id + "/" + season + "/" + episode : "movie/" + t.id),
                        "mime_type", "text/html", "resolution", 0, "available_resolutions", List.of());
            } else {
                int res = RESOLUTIONS[RESOLUTIONS.length - 1];
                for (int r : RESOLUTIONS) if (maxRes == 0 || r <= maxRes) { res = r; break; }
                playback = Catalogue.map("kind", "direct", "url", "https://media-one.example/hls/" + t.id + (t.isSeries() ? "-s" + season + "e" + episode : "") + "/" + res + "/master.m3u8",
                        "mime_type", "application/vnd.apple.mpegurl", "resolution", res, "available_resolutions", List.of(1080, 720, 480));
            }
            playback.put("expires_at", System.currentTimeMillis() / 1000 + 6 * 3600);
            playback.put("duration", t.isSeries() ? 2700 : 5400 + 300 * Catalogue.TITLES.indexOf(t));
            playback.put("alternatives", s.get("alternatives"));
            playback.put("headers", Catalogue.map("Referer", "https://content-service.example/"));
            Map<String, Object> out = Catalogue.map("schema_version", 1);
            for (String k : new String[] {"title_id", "season", "episode", "audio_language", "requested_language", "catalogue_mode", "language_match", "provider", "session"}) out.put(k, s.get(k));
            out.put("playback", playback);
            Catalogue.sendJson(x, 200, out);
        }

        /** Checks a resolve body and opens its session, or answers the error and gives null. */
        static Map<String, Object> resolve(HttpExchange x, Map<String, String> b) throws IOException {
            String mode = b.getOrDefault("mode", ""), id = b.getOrDefault("title_id", ""), language = b.getOrDefault("audio_language", "");
            String preferred = b.getOrDefault("preferred_provider", "");
            if (!mode.matches("library|audio") || !language.matches("|[a-z]{2,3}(-[A-Za-z0-9]{2,8})?") || !preferred.matches("|[a-z][a-z0-9_-]{0,31}")
                    || !id.matches("tt[0-9]{7,10}|[a-z][a-z0-9_-]{0,31}:[A-Za-z0-9_-]{1,128}")) {
                Catalogue.error(x, 400, "mode (library|audio), title_id, audio_language and preferred_provider must be valid");
                return null;
            }
            int season, episode;
            try {
                season = Integer.parseInt(b.getOrDefault("season", ""));
                episode = Integer.parseInt(b.getOrDefault("episode", ""));
            } catch (NumberFormatException e) {
                Catalogue.error(x, 400, "season and episode must be numbers");
                return null;
            }
            Catalogue.Title t = Catalogue.find(id);
            if (t == null) {
                Catalogue.error(x, 404, "unknown title " + id);
                return null;
            }
            if (!t.isSeries() && (season != 0 || episode != 0)) {
                Catalogue.error(x, 400, "a movie takes season 0 and episode 0");
                return null;
            }
            boolean found = !t.isSeries();
            for (String[] e : t.episodes) found |= e[0].equals(String.valueOf(season)) && e[1].equals(String.valueOf(episode));
            if (!found) {
                Catalogue.error(x, 404, "unknown episode " + season + ":" + episode + " of " + id);
                return null;
            }
            // Candidates in source order, exact matches before listings: {provider, audio_language, match}.
            List<String[]> exact = new ArrayList<>(), listed = new ArrayList<>();
            for (String src : t.sources) {
                String[] p = src.split("/");
                if (!Catalogue.providerEnabled(p[0])) continue;
                boolean listing = p[1].startsWith("+");
                if (!listing && (language.isEmpty() || p[1].equals(language))) exact.add(new String[] {p[0], p[1], "exact"});
                else if (listing && (language.isEmpty() || (mode.equals("library") && List.of(p[1].substring(1).split(",")).contains(language)))) listed.add(new String[] {p[0], "", "primary_language"});
            }
            exact.addAll(listed);
            if (exact.isEmpty()) {
                Catalogue.error(x, 400, id + " is not offered in audio language \"" + language + "\" (" + mode + ")");
                return null;
            }
            String[] pick = exact.get(0);
            for (String[] c : exact) if (c[0].equals(preferred)) { pick = c; break; }
            List<Object> alternatives = new ArrayList<>();
            for (String[] c : exact) {
                if (!c[0].equals(pick[0]) && alternatives.stream().noneMatch(a -> ((Map<?, ?>) a).get("provider").equals(c[0]))) {
                    alternatives.add(Catalogue.map("provider", c[0], "kind", c[0].equals("vidsrc") ? "embed" : "direct", "resolution", c[0].equals("vidsrc") ? 0 : 1080));
                }
            }
            byte[] token = new byte[36];
            RANDOM.nextBytes(token);
            String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            Map<String, Object> s = Catalogue.map("title_id", id, "season", season, "episode", episode, "audio_language", pick[1], "requested_language", language,
                    "catalogue_mode", mode, "language_match", pick[2], "provider", pick[0], "session", session, "alternatives", alternatives);
            SESSIONS.put(session, s);
            return s;
        }

        private static final Pattern PAIR = Pattern.compile("\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?[0-9]+(?:\\.[0-9]+)?|true|false|null)\\s*(,|$)");

        /** A flat JSON object's members as text ({"a":"x","n":5} gives {a=x, n=5}); null values are left out; null if not flat JSON. */
        static Map<String, String> parseFlat(String json) {
            String t = json.trim();
            if (!t.startsWith("{") || !t.endsWith("}")) return null;
            t = t.substring(1, t.length() - 1).trim();
            Map<String, String> out = new java.util.LinkedHashMap<>();
            Matcher m = PAIR.matcher(t);
            int at = 0;
            while (at < t.length()) {
                if (!m.find(at) || m.start() != at) return null;
                String v = m.group(2);
                if (!v.equals("null")) out.put(unescape(m.group(1)), v.startsWith("\"") ? unescape(v.substring(1, v.length() - 1)) : v);
                at = m.end();
            }
            return out;
        }

        private static String unescape(String s) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\\' || i + 1 >= s.length()) {
                    b.append(c);
                    continue;
                }
                char n = s.charAt(++i);
                switch (n) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: b.append(n);
                }
            }
            return b.toString();
        }
    }
}
