// The stand-in servers for the outside hosts the app calls (README, "Stand-ins"). One separate JVM on
// 127.0.0.1: HTTPS on 443 and HTTP on 80, the service chosen by the Host header. The app reaches it
// unchanged through the hosts file and trust store made by build/stub-tls.sh. Each service works on
// the data it is given: files under the data folder, target/stub-data/<host>/<path>, that a test or
// a user writes; a host with no file for the path answers 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    /** Services by host name; a host not listed gets the data folder's files. */
    static final Map<String, HttpHandler> SERVICES = new HashMap<>();

    static {
        SERVICES.put("events.example", new OnboardingEventsService());
        SERVICES.put("us.i.posthog.com", new PostHogCaptureService());
        SERVICES.put("content-service.example", new ContentService());
        SERVICES.put("content-mirror.example", new ContentService());
        SERVICES.put("v3-cinemeta.strem.io", new CinemetaService());
        SERVICES.put("metadata.example", new MetadataService());
        SERVICES.put("announcements-primary.example", new AnnouncementsService());
        SERVICES.put("announcements-backup.example", new AnnouncementsService());
        SERVICES.put("sports.example", new SportsService());
        SERVICES.put("rest.opensubtitles.org", new OpenSubtitlesService());
        SERVICES.put("proxy-1.relay-host.example", new UpstreamProxyService());
        SERVICES.put("proxy-2.relay-host.example", new UpstreamProxyService());
        SERVICES.put("auth.relay-host.example", new AttestationService());
        SERVICES.put("media-one.example", new MediaDownloadService());
        SERVICES.put("tv-streams.example", new DvrStreamService());
        SERVICES.put("vpn-api.example", new VpnApiService());
        SERVICES.put("vpn-nl.example", new VpnApiService());
        SERVICES.put("vpn-de.example", new VpnApiService());
        SERVICES.put("livetv-api.example", new LiveTvApiService());
        SERVICES.put("iptv.example", new IptvService());
    }

    /** The loopback address the servers take: STUB_IP, or 127.0.0.1 (build/stub-tls.sh names the same). */
    static final String IP = System.getenv().getOrDefault("STUB_IP", "127.0.0.1");

    static Path dataRoot;

    public static void main(String[] args) throws Exception {
        String keyStore = args.length > 0 ? args[0] : "target/tls/server.p12";
        dataRoot = Paths.get(args.length > 1 ? args[1] : "target/stub-data").toAbsolutePath();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(IP, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        HttpServer http = HttpServer.create(new InetSocketAddress(IP, 80), 64);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", StubServers::route);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub servers up on " + IP + ":443 and :80, data in " + dataRoot);
    }

    static void route(HttpExchange x) throws IOException {
        try {
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            HttpHandler service = SERVICES.get(host);
            if (service != null) {
                service.handle(x);
            } else {
                serveFile(x, host);
            }
        } catch (RuntimeException e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            x.close();
        }
    }

    /** GET or HEAD of target/stub-data/<host>/<path>; a Range "bytes=N-" answers 206 from N. */
    static void serveFile(HttpExchange x, String host) throws IOException {
        Path file = dataRoot.resolve(host).resolve(x.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(dataRoot.resolve(host)) || !Files.isRegularFile(file)) {
            send(x, 404, "text/plain", ("no stand-in data for " + host + x.getRequestURI().getPath()).getBytes());
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String range = x.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            body = java.util.Arrays.copyOfRange(body, Math.min(from, body.length), body.length);
            status = 206;
        }
        String name = file.getFileName().toString();
        send(x, status, name.endsWith(".json") ? "application/json" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream", body);
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        }
    }

    /** Starts the servers in their own JVM unless port 443 already answers; used by the runner and tests. */
    public static synchronized void ensureRunning() throws Exception {
        if (answers()) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", "target/test-classes", "server.StubServers", "target/tls/server.p12", "target/stub-data")
                .redirectErrorStream(true).redirectOutput(Paths.get("target/stub-servers.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    static boolean answers() {
        try (Socket s = new Socket(IP, 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
