// S1 on livetv-api.example: the Live TV API that hands out playback leases (acquire, playing,
// heartbeat, idle, status, failover, release, failover outcomes, channel visibility), keeping the
// leases it issued in memory and letting them expire as the app expects.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base path /live-tv/api/v1. Every request needs the X-Installation-Token and X-Device-Id headers
 * (401 without). Data in target/stub-data/livetv-api.example/:
 * <ul>
 * <li>source.txt: the playlist URL a new lease names (required; 503 "no source" without);</li>
 * <li>expires.txt: the lease lifetime in seconds (default 120); busy: when present, acquire answers 409;</li>
 * <li>hidden.txt: "channel|key" and "category|name" lines for GET /channel-visibility (ETag = its hash);</li>
 * <li>alternatives.txt: other hosts of the playlist's provider, one a line: a new lease names them
 * (alternative_domains) in place of a playlist_domain;</li>
 * <li>requests.log: one line per request the service took, "METHOD path body".</li>
 * </ul>
 * POST /acquire issues a lease {lease_id, state "acquired", playlist_url, playlist_domain, sequence 1,
 * expires_in}. POST /leases/{id}/playing|heartbeat|idle needs a sequence above the lease's (409
 * otherwise) and a lease not yet expired (410), then renews it (playing and idle set its state, heartbeat keeps it); GET
 * /leases/{id}/status answers {sequence, state}; POST /leases/{id}/failover answers {incident_id,
 * outcome "replaced", lease}; POST /leases/{id}/release ends the lease (410 when unknown); POST
 * /failovers/{id}/outcome answers {} for a known incident.
 */
public final class LiveTvApiService implements HttpHandler {
    static final String BASE = "/live-tv/api/v1";
    static final Pattern LEASE = Pattern.compile(BASE + "/leases/([0-9a-f]{16})/(playing|heartbeat|idle|status|failover|release)");
    static final Pattern OUTCOME = Pattern.compile(BASE + "/failovers/([0-9a-f]{16})/outcome");
    static final Pattern SEQUENCE = Pattern.compile("\"sequence\"\\s*:\\s*(\\d+)");
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Lease {
        String id, device, playlist, state = "acquired";
        long sequence = 1, expiresAt;
        List<String> alternatives = new ArrayList<>();
    }

    static final Map<String, Lease> LEASES = new ConcurrentHashMap<>();
    static final Map<String, String> INCIDENTS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange x) throws IOException {
        Path dir = StubServers.dataRoot.resolve("livetv-api.example");
        Files.createDirectories(dir);
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Files.write(dir.resolve("requests.log"), (method + " " + path + " " + body.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        String token = x.getRequestHeaders().getFirst("X-Installation-Token");
        String device = x.getRequestHeaders().getFirst("X-Device-Id");
        if (token == null || token.isEmpty() || device == null || device.isEmpty()) {
            Catalogue.error(x, 401, "installation token and device id required");
            return;
        }
        long now = System.currentTimeMillis();
        if (path.equals(BASE + "/channel-visibility") && "GET".equals(method)) {
            visibility(x, dir);
            return;
        }
        if (path.equals(BASE + "/acquire") && "POST".equals(method)) {
            Path source = dir.resolve("source.txt");
            if (Files.isRegularFile(dir.resolve("busy"))) {
                Catalogue.error(x, 409, "no stream slot free");
                return;
            }
            if (!Files.isRegularFile(source)) {
                Catalogue.error(x, 503, "no source: write " + source);
                return;
            }
            Lease lease = new Lease();
            lease.id = hex();
            lease.device = device;
            lease.playlist = new String(Files.readAllBytes(source), StandardCharsets.UTF_8).trim();
            lease.expiresAt = now + lifetime(dir) * 1000L;
            if (Files.isRegularFile(dir.resolve("alternatives.txt"))) lease.alternatives = Files.readAllLines(dir.resolve("alternatives.txt"));
            LEASES.put(lease.id, lease);
            send(x, 200, lease(lease, now));
            return;
        }
        Matcher m = OUTCOME.matcher(path);
        if (m.matches() && "POST".equals(method)) {
            if (!INCIDENTS.containsKey(m.group(1))) {
                Catalogue.error(x, 404, "unknown incident");
                return;
            }
            send(x, 200, "{}");
            return;
        }
        m = LEASE.matcher(path);
        if (!m.matches()) {
            Catalogue.error(x, 404, "unknown path");
            return;
        }
        Lease lease = LEASES.get(m.group(1));
        String action = m.group(2);
        if (lease == null || !lease.device.equals(device)) {
            Catalogue.error(x, 410, "unknown lease");
            return;
        }
        if (action.equals("status")) {
            send(x, 200, Catalogue.json(Catalogue.map("sequence", lease.sequence, "state", lease.state)));
            return;
        }
        Matcher s = SEQUENCE.matcher(body);
        long sequence = s.find() ? Long.parseLong(s.group(1)) : -1;
        if (sequence <= lease.sequence) {
            Catalogue.error(x, 409, "stale sequence");
            return;
        }
        lease.sequence = sequence;
        if (action.equals("release")) {
            LEASES.remove(lease.id);
            send(x, 200, "{}");
            return;
        }
        if (now >= lease.expiresAt) {
            LEASES.remove(lease.id);
            Catalogue.error(x, 410, "lease expired");
            return;
        }
        if (action.equals("failover")) {
            String incident = hex();
            INCIDENTS.put(incident, lease.id);
            lease.expiresAt = now + lifetime(dir) * 1000L;
            send(x, 200, "{\"incident_id\":\"" + incident + "\",\"outcome\":\"replaced\",\"lease\":" + lease(lease, now) + "}");
            return;
        }
        if (!action.equals("heartbeat")) lease.state = action;
        lease.expiresAt = now + lifetime(dir) * 1000L;
        send(x, 200, lease(lease, now));
    }

    static void visibility(HttpExchange x, Path dir) throws IOException {
        Path file = dir.resolve("hidden.txt");
        List<String> lines = Files.isRegularFile(file) ? Files.readAllLines(file) : new ArrayList<>();
        String etag = "\"" + Integer.toHexString(lines.hashCode()) + "\"";
        if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
            x.sendResponseHeaders(304, -1);
            return;
        }
        List<Object> channels = new ArrayList<>(), categories = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.split("\\|", 2);
            if (f.length == 2 && f[0].equals("channel")) channels.add(f[1]);
            if (f.length == 2 && f[0].equals("category")) categories.add(f[1]);
        }
        x.getResponseHeaders().set("ETag", etag);
        send(x, 200, Catalogue.json(Catalogue.map("hidden_channels", channels, "hidden_categories", categories)));
    }

    static long lifetime(Path dir) throws IOException {
        Path file = dir.resolve("expires.txt");
        return Files.isRegularFile(file) ? Long.parseLong(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim()) : 120;
    }

    static String lease(Lease lease, long now) {
        String host = lease.playlist.replaceFirst("^https?://([^/:]+).*$", "$1");
        return Catalogue.json(Catalogue.map("lease_id", lease.id, "state", lease.state, "playlist_url", lease.playlist,
                "playlist_domain", lease.alternatives.isEmpty() ? host : "", "alternative_domains", lease.alternatives, "sequence", lease.sequence,
                "expires_in", Math.max(0, (lease.expiresAt - now) / 1000L)));
    }

    static String hex() {
        return String.format("%016x", RANDOM.nextLong());
    }

    static void send(HttpExchange x, int status, String json) throws IOException {
        StubServers.send(x, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
