package network;

import java.util.function.BooleanSupplier;

/**
 * Downloads one small body (a poster image) into memory: a GET of url with the given referer,
 * failing once the body passes maxBytes, when cancelled() turns true, or when no byte arrives for
 * idleMs.
 */
public final class HttpDownloader {
    public static final HttpDownloader INSTANCE = new HttpDownloader();

    private HttpDownloader() {
    }

    public static byte[] fetchBytes(HttpDownloader downloader, String url, String referer, int maxBytes,
            BooleanSupplier cancelled, long idleMs, boolean flag) throws java.io.IOException {
        throw new UnsupportedOperationException("not yet: MainActivity: home, catalogue, details, search, watch history, language");
    }
}
