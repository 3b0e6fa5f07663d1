package app.proxy;

import android.os.SystemClock;

import app.dispatch.NamedThreadFactory;

import java.io.EOFException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * A loopback HLS relay for the native player: it maps ids to upstream URLs, serves them with the
 * page's Referer/Origin and headers, and rewrites playlists so every segment and key goes through
 * the relay too. Example: registerUrl("https://cdn.example/a/master.m3u8", ".m3u8") gives
 * "http://127.0.0.1:PORT/SESSION/ID.m3u8". urlsById is read and written while holding the relay.
 */
public final class VodRelay implements AutoCloseable {
    static final Pattern MEDIA_EXT = Pattern.compile("\\.(m3u8|ts|m4s|mp4|aac|m4a|mp3|vtt|webvtt|srt|key|ac3|ec3|bin)$");
    static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

    public OkHttpClient client;
    public volatile boolean closed;
    public ServerSocket serverSocket;
    public Set openSockets;
    public Executor workers;
    public Collection<Call> activeCalls;
    public String sessionId;
    public Map urlsById;
    public LocalProxyServer proxyServer;
    public final String referer;
    public String baseUrl;
    public final String origin;
    public String fallbackHost;
    public final Map<String, String> headers;

    public VodRelay(String referer, String origin, Map<String, String> headers, String url) {
        this.referer = referer;
        this.origin = origin;
        this.headers = headers;
        HttpUrl page = HttpUrl.parse(referer == null ? "" : referer);
        // The Origin sent upstream is the referer's scheme, host and port, e.g. "https://a.example".
        this.baseUrl = page == null ? "" : page.newBuilder().encodedPath("/").query(null).fragment(null).build().toString().replaceFirst("/$", "");
        this.fallbackHost = HttpUrl.get(url).host();
        this.sessionId = UUID.randomUUID().toString().replace("-", "");
        this.urlsById = new HashMap<>();
        this.openSockets = ConcurrentHashMap.newKeySet();
        this.activeCalls = new ConcurrentLinkedQueue<>();
        this.workers = Executors.newCachedThreadPool(new NamedThreadFactory(14));
        // Upstream requests go through the active proxy engine, so they follow the playback route.
        LocalProxyServer engine = LocalProxyServer.getInstance();
        this.proxyServer = engine != null ? engine : new LocalProxyServer(true);
        this.client = new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", this.proxyServer.serverSocket.getLocalPort())))
                .followRedirects(false).followSslRedirects(false)
                .connectTimeout(10L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();
        try {
            this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.workers.execute(new ProxyServerTask(this, 1));
    }

    /**
     * Checks that a media URL may be relayed; throws IllegalArgumentException when it may not. The
     * relay reaches upstreams over TLS only, so "https://media-one.example/a/master.m3u8" passes and
     * "http://…", "https://user:pass@…" or a URL with a #fragment do not.
     */
    public static HttpUrl parseMediaUrl(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        if (!parsed.isHttps() || !parsed.username().isEmpty() || !parsed.password().isEmpty() || parsed.fragment() != null) {
            throw new IllegalArgumentException("Media URL may not be relayed");
        }
        return parsed;
    }

    /**
     * A redirect target or playlist entry: any http(s) URL without user info; a #fragment is
     * dropped. Example: "https://cdn.example/seg1.ts#t" gives "https://cdn.example/seg1.ts".
     */
    public static HttpUrl parseUrl(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        if (!parsed.username().isEmpty() || !parsed.password().isEmpty()) {
            throw new IllegalArgumentException("Media URL may not be relayed");
        }
        return parsed.newBuilder().fragment(null).build();
    }

    /**
     * Reads one header line in ISO-8859-1 up to LF, without the line end (CRLF or LF). Example:
     * "GET /a HTTP/1.1\r\n" gives "GET /a HTTP/1.1". Throws EOFException at end of input and
     * IOException for a line over 8 KiB.
     */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            if (b == '\n') {
                break;
            }
            if (line.size() >= 8192) {
                throw new IOException("Header line too long");
            }
            line.write(b);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1.name());
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /** Registers an upstream URL and returns its local relay URL. */
    public final synchronized String registerUrl(String url, String forcedExt) {
        HttpUrl parsed = parseUrl(url);
        String id = null;
        for (Object entry : this.urlsById.entrySet()) {
            if (((Map.Entry) entry).getValue().equals(parsed)) {
                id = (String) ((Map.Entry) entry).getKey();
            }
        }
        if (id == null) {
            id = Integer.toString(this.urlsById.size() + 1);
            this.urlsById.put(id, parsed);
        }
        // The extension tells the player the media type: forced, else the upstream path's own.
        String ext = forcedExt;
        if (ext == null) {
            Matcher matcher = MEDIA_EXT.matcher(parsed.encodedPath());
            ext = matcher.find() ? matcher.group() : "";
        }
        return "http://127.0.0.1:" + this.serverSocket.getLocalPort() + "/" + this.sessionId + "/" + id + ext;
    }

    /**
     * A failed upstream request is retried at most twice, within 15 s of its start, and only
     * before any response byte went to the player.
     */
    public final boolean shouldRetry(boolean headersSent, int retries, long startedAt, Call call) {
        return !headersSent && !this.closed && !call.isCanceled() && retries < 2 && SystemClock.elapsedRealtime() - startedAt < 15000L;
    }

    /**
     * Points every URI of an HLS playlist at the relay: plain entry lines and URI="..." attributes
     * (keys, maps, renditions), each resolved against the playlist URL first.
     */
    public final String rewritePlaylist(HttpUrl playlistUrl, String manifest) {
        StringBuilder out = new StringBuilder();
        for (String line : manifest.split("\\r?\\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                out.append(line);
            } else if (trimmed.startsWith("#")) {
                Matcher matcher = URI_ATTRIBUTE.matcher(line);
                StringBuffer rewritten = new StringBuffer();
                while (matcher.find()) {
                    HttpUrl target = playlistUrl.resolve(matcher.group(1));
                    matcher.appendReplacement(rewritten, Matcher.quoteReplacement(target == null ? matcher.group() : "URI=\"" + registerUrl(target.toString(), null) + "\""));
                }
                matcher.appendTail(rewritten);
                out.append(rewritten);
            } else {
                HttpUrl target = playlistUrl.resolve(trimmed);
                out.append(target == null ? line : registerUrl(target.toString(), null));
            }
            out.append('\n');
        }
        return out.substring(0, out.length() - 1);
    }

    @Override
    public final void close() {
        this.closed = true;
        try {
            this.serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Object socket : this.openSockets) {
            LiveTlsProxyServer.closeQuietly((java.net.Socket) socket);
        }
        for (Call call : this.activeCalls) {
            call.cancel();
        }
        this.workers.execute(new ProxyServerTask(this, 0));
        ((ExecutorService) this.workers).shutdown();
        // An engine of the relay's own (no playback engine was active) goes with it.
        if (this.proxyServer != LocalProxyServer.getInstance()) {
            this.proxyServer.stop();
        }
    }
}
