// S4 and S7 on metadata.example: the episode availability lists of CatalogRepository.loadEpisodes,
// plain id lists, and the posters of the Catalogue (the poster URLs its metas carry) for PosterLoader.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /catalog/episodes/{id}.json → {imdb_id, episodes:[[season, episode]…]} (404 for an unknown
 * id or a film); GET /ids/{movie|series}.txt → the ids of that kind, one a line; GET
 * /posters/{id}.png → a 120x180 PNG of the title's one colour (404 for an unknown id). Others 404.
 */
public final class MetadataService implements HttpHandler {
    private static final Pattern EPISODES = Pattern.compile("/catalog/episodes/([^/]+)\\.json");
    private static final Pattern IDS = Pattern.compile("/ids/(movie|series)\\.txt");
    private static final Pattern POSTER = Pattern.compile("/posters/([^/]+)\\.png");

    @Override
    public void handle(HttpExchange x) throws IOException {
        if (!"GET".equals(x.getRequestMethod()) && !"HEAD".equals(x.getRequestMethod())) {
            Catalogue.error(x, 405, "GET only");
            return;
        }
        String path = x.getRequestURI().getPath();
        Matcher m = EPISODES.matcher(path);
        if (m.matches()) {
            Catalogue.Title t = Catalogue.find(m.group(1));
            if (t == null || !t.isSeries()) {
                Catalogue.error(x, 404, "unknown series " + m.group(1));
                return;
            }
            List<Object> pairs = new ArrayList<>();
            for (String[] e : t.episodes) pairs.add(List.of(Integer.parseInt(e[0]), Integer.parseInt(e[1])));
            Catalogue.sendJson(x, 200, Catalogue.map("imdb_id", t.id, "episodes", pairs));
            return;
        }
        m = IDS.matcher(path);
        if (m.matches()) {
            StringBuilder ids = new StringBuilder();
            for (Catalogue.Title t : Catalogue.filter(m.group(1), "", "")) ids.append(t.id).append('\n');
            StubServers.send(x, 200, "text/plain", ids.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        m = POSTER.matcher(path);
        Catalogue.Title t = m.matches() ? Catalogue.find(m.group(1)) : null;
        if (t == null) {
            StubServers.send(x, 404, "text/plain", ("no poster for " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServers.send(x, 200, "image/png", Catalogue.solidPng(t.colour, 120, 180));
    }
}
