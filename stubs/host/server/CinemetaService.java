// S4: the Cinemeta metadata service of v3-cinemeta.strem.io (CatalogRepository.enrichTitle and
// loadEpisodes), serving the Catalogue.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /meta/{movie|series}/{id}.json → {meta:{id, imdb_id, type, name, year, releaseInfo, poster,
 * genre, description, imdbRating, director, writer, cast, videos (series): [{season, episode,
 * number, name, overview, firstAired, released}]}}; 404 {meta:null} for an unknown id or one of the
 * other type. GET /catalog/{movie|series}/top.json and /catalog/{type}/top/{extra}.json with extra
 * "search=night&skip=50&genre=Drama" → {metas:[…]} in pages of 50. Other paths 404.
 */
public final class CinemetaService implements HttpHandler {
    private static final Pattern META = Pattern.compile("/meta/(movie|series)/([^/]+)\\.json");
    private static final Pattern CATALOG = Pattern.compile("/catalog/(movie|series)/top(?:/([^/]+))?\\.json");

    @Override
    public void handle(HttpExchange x) throws IOException {
        if (!"GET".equals(x.getRequestMethod()) && !"HEAD".equals(x.getRequestMethod())) {
            Catalogue.error(x, 405, "GET only");
            return;
        }
        String path = x.getRequestURI().getPath();
        Matcher m = META.matcher(path);
        if (m.matches()) {
            Catalogue.Title t = Catalogue.find(m.group(2));
            if (t == null || !t.kind.equals(m.group(1))) {
                Catalogue.sendJson(x, 404, Catalogue.map("meta", null));
                return;
            }
            Catalogue.sendJson(x, 200, Catalogue.map("meta", t.meta(true)));
            return;
        }
        m = CATALOG.matcher(path);
        if (!m.matches()) {
            Catalogue.error(x, 404, "unknown path");
            return;
        }
        Map<String, String> extra = Catalogue.query(m.group(2));
        int skip;
        try {
            skip = Integer.parseInt(extra.getOrDefault("skip", "0"));
        } catch (NumberFormatException e) {
            Catalogue.error(x, 400, "skip must be a number");
            return;
        }
        String genre = extra.getOrDefault("genre", "");
        List<Object> metas = new ArrayList<>();
        for (Catalogue.Title t : Catalogue.filter(m.group(1), "", extra.getOrDefault("search", ""))) {
            if (!genre.isEmpty() && !t.genres.contains(genre)) continue;
            if (skip-- > 0) continue;
            if (metas.size() < 50) metas.add(t.meta(false));
        }
        Catalogue.sendJson(x, 200, Catalogue.map("metas", metas));
    }
}
