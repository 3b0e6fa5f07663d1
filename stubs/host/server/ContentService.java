// S3: the content service of content-service.example and its mirror content-mirror.example
// (PlaybackApi.requestControl, CatalogRepository, LanguageCatalog, EmbedHostSettings), serving the
// Catalogue. A file target/stub-data/<host>/down makes that host answer 503 (the mirror fallback),
// and target/stub-data/content-service.example/revision sets the policy revision (default 7).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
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
 * - playback/v1/resolve, playback/v1/renew → 501 (issue 9 serves them).
 * Errors: 400 for a missing or malformed parameter (kind, id, mode, offset, limit, cursor, a
 * preferred_provider the title lacks), 409 {error:"policy_changed"} for a policy other than the
 * current revision, 404 for an unknown id or path, 405 for another method.
 */
public final class ContentService implements HttpHandler {
    @Override
    public void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        if (Files.exists(StubServers.dataRoot.resolve(host).resolve("down"))) {
            Catalogue.error(x, 503, "service unavailable");
            return;
        }
        String path = x.getRequestURI().getPath();
        Map<String, String> q = Catalogue.query(x.getRequestURI().getRawQuery());
        if (path.equals("/playback/v1/resolve") || path.equals("/playback/v1/renew")) {
            Catalogue.error(x, 501, "playback is not served by this stand-in");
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
}
