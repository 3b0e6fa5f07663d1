package app.offline;

import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.Downloader;
import androidx.media3.exoplayer.offline.DownloaderFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import app.bootstrap.HlsPlaylistDataSource;
import app.bootstrap.RetryLimiter;
import app.proxy.DownloadRoute;

/**
 * Makes the downloaders of the download manager: each one reads over HTTP with the stored request
 * headers and the download's own (its metadata's "request_headers", e.g.
 * {"Referer":"https://content-service.example/"}) and writes into the download cache, using the
 * shared download executor for parallel segment fetches. HLS downloads read through
 * HlsPlaylistDataSource, all of them waiting out one shared 429 back-off. A download saved with a
 * "download_session" reads through that route (DownloadRoute.forSession, one per session); one the
 * route refuses fails with the route's message.
 */
public final class DownloadTaskFactory implements DownloaderFactory {
    public final SimpleCache cache;
    public final ExecutorService executor;
    public final HashMap<String, String> headers;
    public final RetryLimiter limiter = new RetryLimiter();
    public final HashMap<String, DownloadRoute> routes = new HashMap<>();

    public DownloadTaskFactory(SimpleCache cache, ExecutorService executor, HashMap<String, String> headers) {
        this.cache = cache;
        this.executor = executor;
        // A null map becomes empty. A given map is kept by reference, so later changes reach
        // downloaders made afterwards.
        this.headers = headers == null ? new HashMap<>() : headers;
        // Tickets count from 1: ticket 0 means "no probe taken" (RetryLimiter.release).
        limiter.blockCount = 1L;
    }

    @Override
    public Downloader createDownloader(DownloadRequest request) {
        // Copied per download, so one download's own headers never enter the shared map.
        HashMap<String, String> requestHeaders = new HashMap<>(headers);
        String session = "";
        try {
            JSONObject meta = new JSONObject(new String(request.data, StandardCharsets.UTF_8));
            // Read before the headers, so malformed headers do not lose the session. Empty means
            // the plain HTTP factory is used.
            session = meta.optString("download_session", "");
            JSONObject own = meta.optJSONObject("request_headers");
            for (Iterator<String> names = own == null ? null : own.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                // Own headers replace stored ones of the same name. A failure stops the loop, but
                // headers copied so far stay.
                requestHeaders.put(name, own.getString(name));
            }
        } catch (Exception ignored) {
            // Metadata that is not JSON carries no headers of its own.
        }
        // Cross-protocol redirects are followed, e.g. http to https. Connects get 15 s and each
        // read 55 s.
        DataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(55000)
                .setDefaultRequestProperties(requestHeaders);
        if (!session.isEmpty()) {
            try {
                // The lock makes concurrent downloads of one session share one route.
                synchronized (routes) {
                    DownloadRoute route = routes.get(session);
                    // Cached for this factory's life. If forSession throws, nothing is cached and
                    // the next download of that session asks again.
                    if (route == null) routes.put(session, route = DownloadRoute.forSession(session));
                    http = new OkHttpDataSource.Factory(route.client()).setDefaultRequestProperties(requestHeaders);
                }
            } catch (IOException refused) {
                // Fails when the download runs, so the download ends with the route's message.
                return new Downloader() {
                    @Override public void download(ProgressListener listener) throws IOException { throw refused; }
                    @Override public void cancel() { }
                    @Override public void remove() { }
                };
            }
        }
        DataSource.Factory reader = http;
        // Only HLS downloads get the playlist source, and all of them share limiter.
        DataSource.Factory upstream = MimeTypes.APPLICATION_M3U8.equals(request.mimeType)
                ? () -> new HlsPlaylistDataSource(reader.createDataSource(), limiter) : reader;
        CacheDataSource.Factory cached = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream);
        return new DefaultDownloaderFactory(cached, executor).createDownloader(request);
    }
}
