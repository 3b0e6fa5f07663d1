// The small catalogue the content stand-ins (S3 ContentService, S4 CinemetaService and
// MetadataService, S7 posters) serve: five films and three series of two seasons with three
// episodes each, made up for the stand-ins, with the JSON, query and PNG helpers they share.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * One title a line: id, kind, name, year, genres, rating, poster colour, sources
 * ("provider/audio_language" or "provider/+listing,languages" for a library listing with no audio
 * track of its own), description. Series get seasons 1-2 of three named episodes each.
 */
public final class Catalogue {
    /** The providers the config lists, e.g. lantern is listed but disabled. */
    public static final String[][] PROVIDERS = {{"vidsrc", "VidSrc", "true"}, {"harbor", "Harbor", "true"}, {"lantern", "Lantern", "false"}};
    /** The config revision served when target/stub-data/content-service.example/revision gives none. */
    public static final String REVISION = "7";
    static final String[] DIRECTORS = {"Lena Moreau", "Karim Vasquez", "June Aldana", "Piet Sorensen"};
    public static final String POSTER_BASE = "https://metadata.example/posters/";

    public static final class Title {
        public final String id, kind, name, description, colour;
        public final int year;
        public final double rating;
        public final List<String> genres, sources;
        public final List<String[]> episodes = new ArrayList<>(); // {season, episode, name, overview, date}

        Title(String id, String kind, String name, int year, String genres, double rating, String colour, String sources, String description) {
            this.id = id; this.kind = kind; this.name = name; this.year = year; this.rating = rating; this.colour = colour;
            this.genres = Arrays.asList(genres.split(","));
            this.sources = Arrays.asList(sources.split(" "));
            this.description = description;
        }

        public boolean isSeries() {
            return kind.equals("series");
        }

        /** Languages the title is offered in by an enabled provider, e.g. [en, de]. */
        public List<String> languages() {
            List<String> out = new ArrayList<>();
            for (String s : sources) {
                String[] p = s.split("/");
                if (!providerEnabled(p[0])) continue;
                for (String l : p[1].replace("+", "").split(",")) if (!out.contains(l)) out.add(l);
            }
            return out;
        }

        public List<Object> sourcesJson() {
            List<Object> out = new ArrayList<>();
            for (String s : sources) {
                String[] p = s.split("/");
                boolean listing = p[1].startsWith("+");
                out.add(map("provider", p[0], "audio_language", listing ? "" : p[1],
                        "listing_languages", Arrays.asList(p[1].replace("+", "").split(","))));
            }
            return out;
        }

        /** The Cinemeta-style meta object; full adds credits and, for series, the videos. */
        public Map<String, Object> meta(boolean full) {
            Map<String, Object> m = map("id", id, "imdb_id", id, "type", kind, "name", name, "year", year,
                    "releaseInfo", isSeries() ? year + "-" : String.valueOf(year), "poster", POSTER_BASE + id + ".png",
                    "genre", genres, "genres", genres, "imdbRating", String.format(Locale.ROOT, "%.1f", rating), "description", description);
            if (full) {
                m.put("director", List.of(DIRECTORS[TITLES.indexOf(this) % DIRECTORS.length]));
                m.put("writer", List.of("Ines Halvorsen"));
                m.put("cast", List.of("Ada Lindqvist", "Tomas Okafor", "Mara Quint"));
                // The first two films have trailers (11-character video ids), the rest none.
                if (TITLES.indexOf(this) < 2) {
                    m.put("trailers", List.of(map("source", "trl" + id.substring(2) + "a", "type", "Trailer"),
                            map("source", "trl" + id.substring(2) + "b", "type", "Trailer")));
                }
                if (isSeries()) {
                    List<Object> videos = new ArrayList<>();
                    for (String[] e : episodes) {
                        videos.add(map("id", id + ":" + e[0] + ":" + e[1], "season", Integer.parseInt(e[0]), "episode", Integer.parseInt(e[1]),
                                "number", Integer.parseInt(e[1]), "name", e[2], "overview", e[3], "firstAired", e[4] + "T00:00:00.000Z", "released", e[4] + "T00:00:00.000Z"));
                    }
                    m.put("videos", videos);
                }
            }
            return m;
        }
    }

    public static final List<Title> TITLES = new ArrayList<>();

    static {
        add("tt0000001", "movie", "The Lighthouse Keeper's Daughter", 2019, "Drama,Mystery", 7.4, "2e5c8a", "vidsrc/en harbor/de",
                "A keeper's daughter finds a logbook that rewrites the history of her island.");
        add("tt0000002", "movie", "Copper Skies", 2021, "Sci-Fi,Adventure", 6.8, "b8642a", "harbor/+en,pt-BR",
                "Two salvage pilots chase a falling satellite across a rust-coloured desert.");
        add("tt0000003", "movie", "A Recipe for Rain", 2017, "Comedy,Romance", 7.1, "5a9e4b", "vidsrc/en lantern/de",
                "A weather-obsessed baker and a forecaster bet their shops on one rainy weekend.");
        add("tt0000004", "movie", "Night Train to Velda", 2015, "Thriller,Crime", 6.5, "3b2d52", "harbor/de",
                "A conductor has until dawn to find the passenger who is not on the manifest.");
        add("tt0000005", "movie", "The Last Orchard", 2022, "Drama,Family", 7.9, "c9a227", "vidsrc/en harbor/pt-BR",
                "Three siblings return for one final harvest before the family farm is sold.");
        add("tt0000006", "series", "Harbour Lights", 2018, "Crime,Drama", 8.1, "1f7a7a", "vidsrc/en harbor/de",
                "A port-town detective untangles smuggling cases that lead back to her own family.",
                "Low Tide", "The Ferryman", "Fog Warning", "Salt and Iron", "The Breakwater", "High Water");
        add("tt0000007", "series", "Signal Lost", 2020, "Sci-Fi,Mystery", 7.6, "6a3fa0", "harbor/en",
                "A radio astronomer picks up a broadcast that seems to come from next week.",
                "First Contact", "Static", "Echoes", "Carrier Wave", "Interference", "Silence");
        add("tt0000008", "series", "Kitchen Quarters", 2016, "Comedy", 7.0, "d0453b", "vidsrc/en lantern/pt-BR",
                "Life above and below a busy restaurant run by two feuding cousins.",
                "Opening Night", "Mise en Place", "The Critic", "New Menu", "Staff Meal", "Closing Time");
    }

    private static void add(String id, String kind, String name, int year, String genres, double rating, String colour, String sources, String description, String... episodeNames) {
        Title t = new Title(id, kind, name, year, genres, rating, colour, sources, description);
        for (int i = 0; i < episodeNames.length; i++) {
            int season = i / 3 + 1, episode = i % 3 + 1;
            String date = String.format(Locale.ROOT, "%d-%02d-%02d", year + season - 1, 3, 1 + 7 * (episode - 1));
            t.episodes.add(new String[] {String.valueOf(season), String.valueOf(episode), episodeNames[i],
                    "Season " + season + ", episode " + episode + " of " + name + ": " + episodeNames[i] + ".", date});
        }
        TITLES.add(t);
    }

    public static Title find(String id) {
        for (Title t : TITLES) if (t.id.equals(id)) return t;
        return null;
    }

    public static boolean providerEnabled(String id) {
        for (String[] p : PROVIDERS) if (p[0].equals(id)) return Boolean.parseBoolean(p[2]);
        return false;
    }

    /** Titles of the kind ("movie"/"series") offered in language ("" = any) whose name holds query, any case. */
    public static List<Title> filter(String kind, String language, String query) {
        List<Title> out = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (Title t : TITLES) {
            if (!t.kind.equals(kind)) continue;
            if (!language.isEmpty() && !t.languages().contains(language)) continue;
            if (!q.isEmpty() && !t.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(t);
        }
        return out;
    }

    /** The config revision: the digits in <data>/content-service.example/revision, else REVISION. */
    public static String revision() {
        try {
            Path p = StubServers.dataRoot.resolve("content-service.example").resolve("revision");
            if (Files.isRegularFile(p)) {
                String r = Files.readString(p).trim();
                if (r.matches("[0-9]{1,20}")) return r;
            }
        } catch (IOException ignored) {
        }
        return REVISION;
    }

    // ---- helpers shared by the services ----

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Query parameters of the request, decoded, e.g. "a=1&b=x%20y" gives {a:1, b:"x y"}. */
    public static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    public static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) b.append(',');
                write(b, ((List<?>) v).get(i));
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            // A NaN or infinite Double comes out as NaN or Infinity, which JSON has no form for.
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** A width x height PNG of one RGB colour ("2e5c8a"), built with java.util.zip only. */
    public static byte[] solidPng(String colour, int width, int height) throws IOException {
        int rgb = Integer.parseInt(colour, 16);
        byte[] row = new byte[1 + width * 3]; // filter byte 0, then RGB triples
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) z.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height fill only the low two bytes of IHDR's four-byte fields, so this covers
        // sizes up to 65535 a side, while PNG allows up to 2^31-1.
        byte[] header = {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static void sendJson(com.sun.net.httpserver.HttpExchange x, int status, Object body) throws IOException {
        StubServers.send(x, status, "application/json", json(body).getBytes(StandardCharsets.UTF_8));
    }

    public static void error(com.sun.net.httpserver.HttpExchange x, int status, String message) throws IOException {
        sendJson(x, status, map("error", message));
    }
}
