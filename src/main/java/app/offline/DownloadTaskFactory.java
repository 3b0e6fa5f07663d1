package app.offline;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.Downloader;
import androidx.media3.exoplayer.offline.DownloaderFactory;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * Makes the downloaders of the download manager: each one reads over HTTP with the stored request
 * headers (e.g. {"Referer":"https://player.example/"}) and writes into the download cache, using
 * the shared download executor for parallel segment fetches.
 */
public final class DownloadTaskFactory implements DownloaderFactory {
    public final SimpleCache cache;
    public final ExecutorService executor;
    public final HashMap<String, String> headers;
    private final DefaultDownloaderFactory delegate;

    public DownloadTaskFactory(SimpleCache cache, ExecutorService executor, HashMap<String, String> headers) {
        this.cache = cache;
        this.executor = executor;
        this.headers = headers == null ? new HashMap<>() : headers;
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(this.headers);
        CacheDataSource.Factory cached = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(http);
        this.delegate = new DefaultDownloaderFactory(cached, executor);
    }

    @Override
    public Downloader createDownloader(DownloadRequest request) {
        return delegate.createDownloader(request);
    }
}
