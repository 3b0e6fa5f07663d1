/*
 * Keeps a tokenized HLS live session working after its token expires. registerSessionUrls records
 * a tokenless playlist URL that redirected to a tokenized one. updatePlaylist and renewals map
 * each segment URL to a sequence:name key. When a request fails, renewSessionUrl requests the
 * tokenless URL again, parses the new media playlist and returns the new URL for the failed
 * playlist or segment. resolveCachedUrl rewrites later requests to the newest URLs without any
 * network call.
 */
package tv.fenreren.android.livetv;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.diagnostics.DiagnosticsManager;
import app.proxy.BoundedLinkedMap;
import app.proxy.ProxyAwareCall;
import app.proxy.ProxyUtils;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import okhttp3.Request;
import okhttp3.Response;

public final class LiveHlsSessionManager {
    /**
     * The tokenless playlist URL; once set, registerSessionUrls ignores any later call.
     */
    public String originalUrl;
    /**
     * The newest tokenized playlist URL, which is also the base that updatePlaylist accepts.
     */
    public String currentUrl;
    public final Object lock = new Object();
    public long lastRenewTime = 0;
    public long lastRefreshTime = 0;
    /**
     * Playlist URLs that belong to this session, both old and new; a URL in this set is treated as
     * the playlist and not as a segment.
     */
    public final HashSet knownUrls = new HashSet<>();
    /**
     * Maps segment URL to a "sequence:name" key and holds at most 512 entries.
     */
    public final BoundedLinkedMap segmentKeys = new BoundedLinkedMap(3);
    /**
     * Maps sequence:name keys to segment URLs from the newest parsed playlist; it is replaced as a
     * whole on each update and never merged.
     */
    public HashMap sequenceUrls = new HashMap<>();

    /**
     * Returns null for anything that is not a usable media playlist: no #EXTM3U header, a URI line
     * before any media-sequence tag, a parse error, or no segments. Example: sequence 100 with
     * lines a.ts and b.ts gives 100:a.ts and 101:b.ts.
     */
    public static HashMap parseMediaPlaylist(String absoluteBase, String playlist) {
        if (!playlist.startsWith("#EXTM3U")) return null;
        HashMap newSegments = new HashMap();
        long sequence = -1;
        try {
            for (String segmentLine : playlist.split("\\r?\\n")) {
                segmentLine = segmentLine.trim();
                if (segmentLine.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // 22 is the length of the media-sequence tag including its colon.
                    sequence = Long.parseLong(segmentLine.substring(22).trim());
                } else if (!segmentLine.isEmpty() && !segmentLine.startsWith("#")) {
                    if (sequence < 0) return null;
                    // Segment lines may be relative, so each one is resolved against the playlist
                    // URL.
                    String absolute = new URL(new URL(absoluteBase), segmentLine).toString();
                    String name = Uri.parse(absolute).getLastPathSegment();
                    newSegments.put(sequence + ":" + name, absolute);
                    sequence++;
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (sequence < 0 || newSegments.isEmpty()) return null;
        return newSegments;
    }

    /**
     * Only playlists fetched from the current session URL are accepted, so responses from an older
     * token are ignored.
     */
    public final synchronized void updatePlaylist(String absoluteBase, String playlist) {
        if (currentUrl == null || !currentUrl.equals(absoluteBase)) return;
        HashMap parsed = parseMediaPlaylist(absoluteBase, playlist);
        if (parsed == null) return;

        HashMap newSegments = parsed;
        this.sequenceUrls = newSegments;
        for (Map.Entry entry : (Set<Map.Entry>) newSegments.entrySet()) {
            // The reverse entries let a segment URL from any recent playlist be translated to its
            // key later.
            segmentKeys.put((String) entry.getValue(), (String) entry.getKey());
        }
    }

    /**
     * A session is recorded only for a .m3u8 path where the original URL has no token query
     * parameter and the resolved URL has one.
     */
    public final synchronized void registerSessionUrls(String original, String resolved) {
        if (this.originalUrl != null) return;
        String path = Uri.parse(original).getPath();
        boolean isPlaylist = path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
        if (isPlaylist && !original.equals(resolved)
                && Uri.parse(original).getQueryParameter("token") == null
                && Uri.parse(resolved).getQueryParameter("token") != null) {
            this.originalUrl = original;
            this.currentUrl = resolved;
            knownUrls.add(original);
            knownUrls.add(resolved);
        }
    }

    /**
     * Holding lock lets only one renewal run at a time, while other methods lock on this, so they
     * can still run during the network request.
     */
    public final String getRenewedUrl(String url, SourceEventRelay source) throws IOException {
        synchronized (lock) {
            return renewSessionUrl(url, source);
        }
    }

    // Re-requests the tokenless playlist URL so the server hands out a fresh tokenized session
    public final String renewSessionUrl(String failedUrl, SourceEventRelay source) throws IOException {
        String base;
        synchronized (this) {
            // Unknown URLs and streams without a registered session return null at once.
            if (originalUrl == null || (!knownUrls.contains(failedUrl) && !segmentKeys.containsKey(failedUrl))) {
                return null;
            }
            // If an earlier renewal already replaced this URL, its new mapping is returned without
            // asking the server again.
            String cached = resolveCachedUrl(failedUrl);
            if (!cached.equals(failedUrl)) return cached;
            long now = SystemClock.elapsedRealtime();
            // Within 1 s of a successful refresh the URL is returned unchanged and no new request
            // is made.
            if (lastRefreshTime != 0 && now - lastRefreshTime < 1000) {
                return cached;
            }
            // lastRenewTime is nonzero only while a renewal is running or after one failed, so
            // further attempts are refused for 10 s.
            if (lastRenewTime != 0 && now - lastRenewTime < 10000) {
                return null;
            }
            lastRenewTime = now;
            base = originalUrl;
        }
        TvStreamSource tvSource = source.owner;
        int attempt = 0;
        // The loop repeats only after retryable failures and ends with an exception once the
        // source is cancelled or its owner is closed.
        while (!tvSource.cancelled && !tvSource.owner.closed) {
            try {
                Request.Builder liveRequest = new Request.Builder();
                liveRequest.url(base);
                liveRequest.header("User-Agent", tvSource.owner.userAgent);
                liveRequest.header("Cache-Control", "no-cache");
                ProxyAwareCall polled = (ProxyAwareCall) tvSource.newCall(liveRequest.build());
                Response response = polled.execute();
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status is thrown as InvalidResponseCodeException so the catch
                        // below can read the HTTP status and decide whether to retry.
                        throw new InvalidResponseCodeException(response.code(), null, null, response.headers().toMultimap(), new DataSpec(Uri.parse(base)), new byte[0]);
                    }
                    if (response.body() == null) throw new IOException("Empty live playlist renewal");
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                    InputStream body = response.body().byteStream();
                    byte[] tmp = new byte[8192];
                    while (true) {
                        int n = body.read(tmp);
                        if (n == -1) break;
                        // The body is limited to 2 MiB (2097152 bytes) and reading stops as soon
                        // as that limit would be exceeded.
                        if (responseBytes.size() + n > 2097152) throw new IOException("Live playlist too large");
                        responseBytes.write(tmp, 0, n);
                    }
                    // The final URL after any redirects is used both as the base for segment paths
                    // and as the new current URL.
                    String url = response.request().url().toString();
                    String playlist = responseBytes.toString("UTF-8");
                    response.close();
                    HashMap parsed = parseMediaPlaylist(url, playlist);
                    if (parsed == null) throw new IOException("Live session renewal did not return a media playlist");
                    HashMap newSegments = parsed;
                    synchronized (this) {
                        // Once more than 32 URLs have built up, the set is reset to the original
                        // and the previous current URL before the new one is added.
                        if (knownUrls.size() > 32) {
                            knownUrls.clear();
                            knownUrls.add(originalUrl);
                            knownUrls.add(currentUrl);
                        }
                        knownUrls.add(url);
                        currentUrl = url;
                        sequenceUrls = newSegments;
                        lastRefreshTime = SystemClock.elapsedRealtime();
                        lastRenewTime = 0;
                        // The failed URL's key is read first; if the URL is a segment, this key
                        // finds the segment with the same sequence and name in the new playlist.
                        String failedKey = (String) segmentKeys.get(failedUrl);
                        for (Map.Entry entry : (Set<Map.Entry>) newSegments.entrySet()) {
                            segmentKeys.put((String) entry.getValue(), (String) entry.getKey());
                        }
                        DiagnosticsManager.recordCriticalEvent("live_hls_session_renewed",
                                ProviderFallbackInterceptor.jsonOf("resource_kind", knownUrls.contains(failedUrl) ? "playlist" : "segment"));
                        // For a segment, the new URL is returned, or null when the renewed
                        // playlist no longer contains that key.
                        if (!knownUrls.contains(failedUrl)) {
                            String key = failedKey;
                            return key != null ? (String) sequenceUrls.get(key) : null;
                        }
                        return currentUrl;
                    }
                } catch (Throwable th) {
                    // On any failure the response is closed; a failure while closing is attached
                    // to the original error instead of hiding it.
                    if (response != null) {
                        try {
                            response.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
            } catch (IOException e) {
                Bundle error = ProxyUtils.buildErrorBundle(e);
                int status = error.getInt("http_status", 0);
                // Only 403, 408, 429 and 5xx count as retryable; an error with no HTTP status
                // gives 0 and is thrown at once.
                boolean retry = status == 403 || status == 408 || status == 429 || status >= 500;
                if (!tvSource.cancelled && !tvSource.owner.closed && attempt < 2 && retry) {
                    // There are at most two retries, after 250 ms and then 750 ms, so three
                    // requests in all.
                    long delay = attempt == 0 ? 250L : 750L;
                    try {
                        Thread.sleep(delay);
                        attempt++;
                    } catch (InterruptedException stopped) {
                        // The interrupt flag is set again before the InterruptedIOException is
                        // thrown, so callers can still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Playback stopped");
                    }
                } else {
                    throw e;
                }
            }
        }
        throw new InterruptedIOException("Playback stopped");
    }

    /**
     * A known playlist URL maps to the current playlist URL. A segment URL maps to the newest URL
     * with the same sequence:name key. Any other URL is returned unchanged; for example, an old
     * 100:a.ts URL becomes the new 100:a.ts URL.
     */
    public final synchronized String resolveCachedUrl(String requestedUrl) {
         if (knownUrls.contains(requestedUrl))  return currentUrl;
         String key = (String) segmentKeys.get(requestedUrl);
         String mapped = key == null ? null : (String) sequenceUrls.get(key);
         return mapped != null ? mapped : requestedUrl;
    }
}
