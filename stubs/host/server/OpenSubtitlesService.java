// S6 on rest.opensubtitles.org: the subtitle search the native player's OpenSubtitlesClient calls,
// over the subtitle files a test or a user writes for dl.opensubtitles.org (which the plain file
// serving of StubServers answers).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Files live under target/stub-data/dl.opensubtitles.org/&lt;imdb digits&gt;/&lt;language&gt;/ for a film and
 * .../&lt;imdb digits&gt;/&lt;language&gt;/s&lt;S&gt;e&lt;E&gt;/ for an episode, named &lt;release&gt;.srt, .vtt, .srt.gz or
 * .vtt.gz, e.g. 0000001/ger/Lighthouse.Keeper.2019.srt. GET
 * /search[/episode-E]/imdbid-D[/season-S]/sublanguageid-L answers a JSON array with one record per
 * matching file ({SubFormat, SubFileName, MovieReleaseName, SubDownloadLink, SubDownloadsCnt = the
 * file's size, SeriesSeason, SeriesEpisode, LanguageName, SubEncoding "UTF-8", SubBad "0"}); a file
 * whose name starts with "bad-" is listed with SubBad "1". No match answers []; a malformed path 400.
 */
public final class OpenSubtitlesService implements HttpHandler {
    private static final Pattern SEARCH = Pattern.compile(
            "/search(?:/episode-(\\d+))?/imdbid-(\\d{1,10})(?:/season-(\\d+))?/sublanguageid-([a-z]{3})");
    private static final Pattern NAME = Pattern.compile("(.+)\\.(srt|vtt)(\\.gz)?");

    @Override
    public void handle(HttpExchange x) throws IOException {
        Matcher m = SEARCH.matcher(x.getRequestURI().getPath());
        if (!"GET".equals(x.getRequestMethod()) || !m.matches() || (m.group(1) == null) != (m.group(3) == null)) {
            Catalogue.error(x, 400, "GET /search[/episode-E]/imdbid-D[/season-S]/sublanguageid-L");
            return;
        }
        boolean episode = m.group(1) != null;
        String language = m.group(4);
        Path root = StubServers.dataRoot.resolve("dl.opensubtitles.org");
        Path dir = root.resolve(m.group(2)).resolve(language);
        if (episode) dir = dir.resolve("s" + Integer.parseInt(m.group(3)) + "e" + Integer.parseInt(m.group(1)));
        List<Object> records = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    Matcher n = NAME.matcher(file.getFileName().toString());
                    if (!Files.isRegularFile(file) || !n.matches()) continue;
                    // SubDownloadsCnt carries the file's size in this stub, where
                    // rest.opensubtitles.org gives the number of downloads.
                    Map<String, Object> r = Catalogue.map("SubFormat", n.group(2), "SubFileName", file.getFileName().toString(),
                            "MovieReleaseName", n.group(1), "SubDownloadLink", "https://dl.opensubtitles.org/" + root.relativize(file).toString().replace('\\', '/'),
                            "SubDownloadsCnt", String.valueOf(Files.size(file)), "LanguageName", languageName(language),
                            "SubEncoding", "UTF-8", "SubBad", n.group(1).startsWith("bad-") ? "1" : "0");
                    if (episode) {
                        r.put("SeriesSeason", m.group(3));
                        r.put("SeriesEpisode", m.group(1));
                    }
                    records.add(r);
                }
            }
        }
        Catalogue.sendJson(x, 200, records);
    }

    /** "ger" → "German": the English name of the language of a three-letter code. */
    static String languageName(String code) {
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                if (code.equals(locale.getISO3Language()) || code.equals(bibliographic(locale.getISO3Language()))) {
                    return locale.getDisplayLanguage(Locale.ENGLISH);
                }
            } catch (RuntimeException ignored) {
                // a locale without a three-letter code
            }
        }
        return code;
    }

    private static String bibliographic(String code) {
        switch (code) {
            case "deu": return "ger";
            case "fra": return "fre";
            case "nld": return "dut";
            case "zho": return "chi";
            default: return code;
        }
    }
}
