/*
 * Finds subtitles on the OpenSubtitles REST service and turns downloaded files into timed cues.
 * searchSubtitles builds a search path, and fetch checks the address before handing it to
 * ProxyRequests.fetchWithRetry with a generation check and a response handler. parseSearchResults
 * turns the JSON reply into at most 60 DownloadItem entries, and parseSubtitles unzips, decodes
 * and parses a fetched SRT or VTT file. cancelAll and close bump the shared generation counter and
 * cancel tracked calls, and searchType is shared state that each search sets before it fetches.
 */
package tv.fenreren.android.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.control.ProxyRequests;
import app.proxy.CatalogueException;
import callbacks.SubtitleResponseHandler;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import tasks.GenerationCheck;
import tv.fenreren.android.livetv.ItemComparator;

public final class OpenSubtitlesClient implements AutoCloseable {
    public final OkHttpClient client;
    public final Set<Call> connections = Collections.newSetFromMap(
        new ConcurrentHashMap<>());
    /**
     * fetch stores the value current at its start in a GenerationCheck, and cancelAll increments
     * it, so any value stored earlier no longer equals the current one.
     */
    public final AtomicInteger generation = new AtomicInteger();
    public volatile boolean closed;
    public volatile String searchType = "vod-movie";

    public OpenSubtitlesClient() {
        // Connections are direct, with 5 s connect, 8 s read and 10 s write timeouts, and
        // redirects that switch between http and https are not followed.
        OkHttpClient.Builder configuration = new OkHttpClient.Builder();
        configuration.proxy(Proxy.NO_PROXY);
        configuration.connectTimeout(5L, TimeUnit.SECONDS);
        configuration.readTimeout(8L, TimeUnit.SECONDS);
        configuration.writeTimeout(10L, TimeUnit.SECONDS);
        configuration.followSslRedirects(false);
        client = configuration.build();
    }

    public final List<DownloadItem> searchSubtitles(String imdbId,
                                       String language, int season,
                                       int episode) throws IOException {
        // Rejects the lookup before any request unless the id is "tt" plus 7 to 10 digits and the
        // language is three lowercase letters, e.g. "tt1234567" and "eng".
        if (imdbId == null || !imdbId.matches("tt[0-9]{7,10}") ||
            !language.matches("[a-z]{3}")) throw new IOException("Invalid subtitle lookup");
        // For id tt1234567, season 2 and episode 3 the path is /episode-3/imdbid-1234567/season-2.
        // With episode 0 it is just /imdbid-1234567, and season is ignored.
        String query = episode > 0 ?
            "/episode-" + episode + "/imdbid-" + imdbId.substring(2) +
                "/season-" + season : "/imdbid-" + imdbId.substring(2);
        searchType = episode > 0 ? "vod-series" : "vod-movie";
        return (List<DownloadItem>) fetch("https://rest.opensubtitles.org/search" +
            query + "/sublanguageid-" + language,
            bytes -> parseSearchResults(this, season, episode, language, bytes));
    }

    public static ArrayList<DownloadItem> parseSearchResults(
            OpenSubtitlesClient owner,
            int season, int episode,
            String requestedLanguage,
            byte[] body) throws JSONException {
        JSONArray records = new JSONArray(new String(body,
            StandardCharsets.UTF_8));
        ArrayList<JSONObject> supported = new ArrayList<>();
        // Only the first 500 records are examined. Non-object entries, records flagged SubBad "1"
        // and formats other than srt or vtt (in any case) are skipped.
        for (int i = 0; i < Math.min(records.length(), 500); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null || record.optString("SubBad").equals("1"))
                continue;
            if (!Arrays.asList("srt", "vtt").contains(
                    record.optString("SubFormat").toLowerCase(Locale.ROOT)))
                continue;
            // For movies (episode 0 or less) every remaining record is kept. For episodes both
            // fields must match, and a missing SeriesEpisode reads as -1, so it never matches.
            if (episode <= 0 || record.optInt("SeriesSeason", -1) ==
                season && record.optInt("SeriesEpisode", -1) == episode)
                supported.add(record);
        }
        // Sorting comes before de-duplication and the cap, so ItemComparator's order decides which
        // copy of a link and which 60 entries survive.
        supported.sort(new ItemComparator(3));
        ArrayList<DownloadItem> results = new ArrayList<>();
        HashSet<String> links = new HashSet<>();
        for (JSONObject record : supported) {
            String link = record.optString("SubDownloadLink");
            try {
                // Links must pass validateUrl (https on port 443 to one of the two OpenSubtitles
                // hosts); any others are dropped without an error.
                validateUrl(link);
            } catch (Exception ignored) {
                continue;
            }
            if (!links.add(link)) continue;
            // The name falls back from MovieReleaseName to SubFileName to "Subtitle" when fields
            // are absent, and is cut to 160 characters.
            String name = record.optString("MovieReleaseName",
                record.optString("SubFileName", "Subtitle"));
            if (name.length() > 160) name = name.substring(0, 160);
            // The label joins the language name (or the requested code) and the name. The encoding
            // defaults to UTF-8 and is what parseSubtitles later decodes with.
            results.add(new DownloadItem(record.optString(
                "LanguageName", requestedLanguage) + " · " + name, link,
                record.optString("SubEncoding", "UTF-8")));
            if (results.size() == 60) break;
        }
        return results;
    }

    public static ArrayList<SubtitleCue> parseSubtitles(
            DownloadItem item, byte[] data) throws IOException {
        // gzip magic bytes
        if (data.length >= 2 && (data[0] & 255) == 31 &&
            (data[1] & 255) == 139)
            data = readLimited(new GZIPInputStream(
                new ByteArrayInputStream(data)));
        Charset charset;
        try {
            charset = Charset.forName(item.encoding);
        } catch (Exception ignored) {
            charset = StandardCharsets.UTF_8;
        }
        // UTF-16 byte order marks override the declared encoding
        if (data.length >= 2 && (data[0] & 255) == 255 &&
            (data[1] & 255) == 254) charset =
            Charset.forName("UTF-16LE");
        else if (data.length >= 2 && (data[0] & 255) == 254 &&
                 (data[1] & 255) == 255) charset =
            Charset.forName("UTF-16BE");
        String[] lines = new String(data, charset)
            .replace("\r", "").split("\n", -1);
        ArrayList<SubtitleCue> cues = new ArrayList<>();
        // A line counts as a timing line only if it splits on "-->" into exactly two parts, so
        // numbering lines and headers are skipped. At most 50000 cues are kept.
        for (int i = 0; i < lines.length && cues.size() < 50000; i++) {
            String[] parts = lines[i].split("-->");
            if (parts.length != 2) continue;
            long start = parseTimestamp(parts[0]),
                end = parseTimestamp(parts[1]);
            StringBuilder text = new StringBuilder();
            // Text runs to the next blank line and advances i, so the outer increment steps past
            // that blank line. Once the text reaches 4000 characters, later lines add only
            // separators.
            for (i += 1; i < lines.length &&
                 !lines[i].trim().isEmpty(); i++) {
                if (text.length() > 0) text.append('\n');
                if (text.length() < 4000) text.append(lines[i]);
            }
            // The body has already been consumed here, so a rejected cue's text is never rescanned
            // as timing. A cue must start at 0 or later, end after it starts and end by 172800000
            // ms (48 hours).
            if (start < 0 || end <= start ||
                end > 172800000L) continue;
            // Strips tags such as <i>, brace override blocks such as {\an8} and the four listed
            // entities. Cues left empty are dropped.
            String cleaned = text.toString()
                .replaceAll("<[^>]*>", "")
                .replaceAll("\\{\\\\[^}]*\\}", "")
                .replace("&amp;", "&").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&nbsp;", " ");
            if (!cleaned.isEmpty()) cues.add(new SubtitleCue(
                start, end, cleaned));
        }
        // An empty result throws instead of returning an empty list.
        cues.sort(Comparator.comparingLong(new FileTimeFunction(1)));
        if (cues.isEmpty()) throw new CatalogueException(
            "No supported subtitle cues");
        return cues;
    }

    /**
     * Copies in 8 KiB chunks and throws once the total would pass 4194304 bytes (4 MiB), which
     * caps how far gzip data can expand.
     */
    public static byte[] readLimited(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int length; (length = input.read(buffer)) != -1;) {
                if (out.size() + length > 4194304)
                    throw new IOException("Subtitle file too large");
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        }
    }

    /**
     * Uses the first timestamp found, so VTT settings after it are ignored, and hours are
     * optional. "01:02:03,456" gives ((1*60+2)*60+3)*1000+456 = 3723456 ms. "00:75,000" fails the
     * range check and gives -1, which parseSubtitles rejects.
     */
    public static long parseTimestamp(String value) {
        Matcher matcher = TIMESTAMP_PATTERN.matcher(value.trim());
        if (!matcher.find()) return -1;
        long hours = matcher.group(1) == null ? 0 :
            Long.parseLong(matcher.group(1)),
            minutes = Long.parseLong(matcher.group(2)),
            seconds = Long.parseLong(matcher.group(3));
        if (minutes > 59 || seconds > 59) return -1;
        return (((hours * 60 + minutes) * 60 + seconds) * 1000)
            + Long.parseLong(matcher.group(4));
    }

    public static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
        "(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[.,](\\d{3})");

    /**
     * Brazilian Portuguese maps to "pob", and ISO 639-2 terminology codes become their
     * bibliographic forms ("deu" gives "ger"). A locale with no three-letter code, including an
     * empty language, falls back to "eng".
     */
    public static String toSubtitleLanguageCode(Locale locale) {
        if (locale.getLanguage().equals("pt") &&
            locale.getCountry().equals("BR")) return "pob";
        String three;
        try {
            three = locale.getISO3Language();
        } catch (Exception ignored) {
            return "eng";
        }
        switch (three) {
            case "deu":
                return "ger";
            case "fra":
                return "fre";
            case "nld":
                return "dut";
            case "ces":
                return "cze";
            case "slk":
                return "slo";
            case "ron":
                return "rum";
            case "ell":
                return "gre";
            case "fas":
                return "per";
            case "sqi":
                return "alb";
            case "hye":
                return "arm";
            case "isl":
                return "ice";
            case "kat":
                return "geo";
            case "mya":
                return "bur";
            case "msa":
                return "may";
            case "zho":
                return "chi";
            default:
                return three.matches("[a-z]{3}") ? three : "eng";
        }
    }

    /**
     * Parse failures and every rejection become IOException. Only https on port 443 with no user
     * name or password, to rest.opensubtitles.org or dl.opensubtitles.org, passes.
     */
    public static HttpUrl validateUrl(String value) throws IOException {
        HttpUrl url;
        try {
            HttpUrl.Builder builder = HttpUrl.get(value).newBuilder();
            url = builder.build();
        } catch (Exception ex) {
            throw new IOException("Invalid subtitle address");
        }
        String host = url.host();
        if (!url.isHttps() || url.port() != 443 ||
            !url.username().isEmpty() || !url.password().isEmpty() ||
            !(host.equals("rest.opensubtitles.org") ||
              host.equals("dl.opensubtitles.org")))
            throw new IOException("Unsupported subtitle host");
        return url;
    }

    /**
     * The closed flag makes later calls return at once. The first call cancels the current calls
     * and starts a thread named subtitle-connections-close running DispatchRunnable(9, this).
     */
    @Override public final void close() {
        if (closed) return;
        closed = true;
        cancelAll();
        new Thread(new DispatchRunnable(9, this),
            "subtitle-connections-close").start();
    }

    public final void cancelAll() {
        generation.incrementAndGet();
        for (Call call : connections) call.cancel();
    }

    public final Object fetch(String address, ResponseParser parser)
            throws IOException {
        // The address is checked first, so a rejected host throws before any generation read or
        // request.
        HttpUrl url = validateUrl(address);
        int operation = generation.get();
        GenerationCheck call = new GenerationCheck(operation, this);
        SubtitleResponseHandler callback = new SubtitleResponseHandler(this, parser,
            address, call);
        return ProxyRequests.fetchWithRetry(client, url.host(),
            searchType, call, 24_000L, false, true, callback);
    }
}
