package app.proxy;

import java.io.EOFException;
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
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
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

    public static HttpUrl parseUrl(String url) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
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
    public final String registerUrl(String url, String forcedExt) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final boolean shouldRetry(boolean headersSent, int retries, long startedAt, Call call) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final String rewritePlaylist(HttpUrl playlistUrl, String manifest) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    @Override
    public final void close() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
