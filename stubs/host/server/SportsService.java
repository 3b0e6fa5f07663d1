// S2 on sports.example: a day's sports events for the Sports screen (SportsActivity through
// DispatchTask(0)), worked out from the schedule a test or a user writes, and the sport, team and
// channel logos it names, drawn as solid-colour PNGs.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The schedule is target/stub-data/sports.example/schedule.txt, one record a line, fields split
 * by "|" ("#" starts a comment):
 * <pre>
 * sport|soccer|Soccer|score|1e88e5                (id, name, score format, colour)
 * team|ars|Arsenal|ARS|ef0107                     (id, name, short, colour)
 * channel|sky1|Sky Sports 1|UK Sports|gb|0a3d91   (key, name, group, country, colour)
 * event|e1|soccer|1700000000|105|ars|che|2|1|sky1,bt2   (id, sport, start epoch s, minutes, home, away,
 *                                                        home score, away score, channel keys)
 * </pre>
 * GET /live-tv/api/v1/sports/events?date=2026-12-12&timezone=Europe%2FLondon answers the events
 * whose start falls on that date in that zone, each with its status from the clock now: "upcoming"
 * before the start, "live" until start + minutes, then "final" (e.g. a 105-minute match that began
 * 30 minutes ago is live, detail "30'"); scores only once started, the winner only when final. An
 * unknown zone or a bad date answers 400; a missing schedule 404. GET /logos/{sport|team|channel}/{id}.png
 * answers a 64x64 PNG of that record's colour.
 */
public final class SportsService implements HttpHandler {
    private static final Pattern LOGO = Pattern.compile("/logos/(sport|team|channel)/([A-Za-z0-9_-]+)\\.png");
    static final String HOST = "https://sports.example";

    @Override
    public void handle(HttpExchange x) throws IOException {
        if (!"GET".equals(x.getRequestMethod()) && !"HEAD".equals(x.getRequestMethod())) {
            Catalogue.error(x, 405, "GET only");
            return;
        }
        Path file = StubServers.dataRoot.resolve("sports.example").resolve("schedule.txt");
        if (!Files.isRegularFile(file)) {
            Catalogue.error(x, 404, "no schedule: write " + file);
            return;
        }
        Map<String, Map<String, String[]>> records = read(file);
        String path = x.getRequestURI().getPath();
        Matcher m = LOGO.matcher(path);
        if (m.matches()) {
            String[] r = records.get(m.group(1)).get(m.group(2));
            if (r == null) {
                StubServers.send(x, 404, "text/plain", ("no logo for " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            StubServers.send(x, 200, "image/png", Catalogue.solidPng(r[r.length - 1], 64, 64));
            return;
        }
        if (!path.equals("/live-tv/api/v1/sports/events")) {
            Catalogue.error(x, 404, "unknown path " + path);
            return;
        }
        Map<String, String> q = Catalogue.query(x.getRequestURI().getRawQuery());
        LocalDate day;
        ZoneId zone;
        try {
            day = LocalDate.parse(q.getOrDefault("date", ""));
            zone = ZoneId.of(q.getOrDefault("timezone", ""));
        } catch (DateTimeException e) {
            Catalogue.error(x, 400, "date=yyyy-MM-dd and a timezone id are required: " + e.getMessage());
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        Map<String, String[]> sportsById = records.get("sport");
        Map<String, String[]> teams = records.get("team");
        Map<String, String[]> channels = records.get("channel");
        List<Object> events = new ArrayList<>();
        for (String[] e : records.get("event").values()) {
            long start = Long.parseLong(e[3]);
            if (!Instant.ofEpochSecond(start).atZone(zone).toLocalDate().equals(day)) continue;
            long end = start + Long.parseLong(e[4]) * 60L;
            String status = now < start ? "upcoming" : now < end ? "live" : "final";
            String[] sport = sportsById.get(e[2]);
            String[] home = teams.get(e[5]);
            String[] away = teams.get(e[6]);
            String title = (home == null ? e[5] : home[2]) + " vs " + (away == null ? e[6] : away[2]);
            String detail = status.equals("live") ? ((now - start) / 60L) + "'" : status.equals("final") ? "Full time" : title;
            List<Object> list = new ArrayList<>();
            for (String key : e.length > 9 && !e[9].isEmpty() ? e[9].split(",") : new String[0]) {
                String[] c = channels.get(key.trim());
                if (c != null) {
                    list.add(Catalogue.map("key", c[1], "name", c[2], "group", c[3], "logo", HOST + "/logos/channel/" + c[1] + ".png", "country", c[4]));
                }
            }
            int hs = Integer.parseInt(e[7]);
            int as = Integer.parseInt(e[8]);
            Map<String, Object> event = Catalogue.map("id", e[1], "title", title, "sport", e[2],
                    "sport_name", sport == null ? e[2] : sport[2], "status", status, "stale", false, "start", start,
                    "detail", detail, "channels", list,
                    "home", side(home, e[5], status, hs, as), "away", side(away, e[6], status, as, hs));
            if (sport != null) event.put("score_format", sport[3]);
            events.add(event);
        }
        List<Object> sports = new ArrayList<>();
        for (String[] s : sportsById.values()) {
            sports.add(Catalogue.map("id", s[1], "name", s[2], "image", HOST + "/logos/sport/" + s[1] + ".png",
                    "icon", s[1], "enabled", true, "score_format", s[3]));
        }
        Catalogue.sendJson(x, 200, Catalogue.map("date", day.toString(), "timezone", zone.getId(), "events", events, "sports", sports));
    }

    /** One side of an event: the score once started, the winner only when final and ahead. */
    static Map<String, Object> side(String[] team, String id, String status, int score, int other) {
        Map<String, Object> m = Catalogue.map("name", team == null ? id : team[2], "short", team == null ? id.toUpperCase() : team[3],
                "logo", team == null ? "" : HOST + "/logos/team/" + team[1] + ".png", "color", team == null ? "" : "#" + team[4]);
        if (!status.equals("upcoming")) m.put("score", String.valueOf(score));
        m.put("winner", status.equals("final") && score > other);
        return m;
    }

    /** Records by kind, then by id, in file order. */
    static Map<String, Map<String, String[]>> read(Path file) throws IOException {
        Map<String, Map<String, String[]>> out = new LinkedHashMap<>();
        for (String kind : new String[] {"sport", "team", "channel", "event"}) out.put(kind, new LinkedHashMap<>());
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Map<String, String[]> kind = out.get(f[0]);
            if (kind != null && f.length > 2) kind.put(f[1], f);
        }
        return out;
    }
}
