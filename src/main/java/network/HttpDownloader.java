package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import tv.fenreren.android.livetv.PlaylistDomainPolicy;

/**
 * Downloads one small body (a poster image) into memory: a GET of url with the given referer,
 * failing once the body passes maxBytes, when cancelled() turns true, or when no byte arrives for
 * idleMs. At most five redirects are followed, never from https down to http; with checkOrigins
 * every hop is checked by PlaylistDomainPolicy first. A referer that is not an http(s) URL (a
 * route label such as "vod-movie") is not sent.
 */
public final class HttpDownloader {
    public static final HttpDownloader INSTANCE = new HttpDownloader();

    private HttpDownloader() {
    }

    public static byte[] fetchBytes(HttpDownloader downloader, String url, String referer, int maxBytes,
            BooleanSupplier cancelled, long idleMs, boolean checkOrigins) throws java.io.IOException {
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("Download cancelled");
            String scheme = current.getProtocol();
            if (!scheme.equals("https") && !scheme.equals("http")) throw new IOException("Unsupported scheme " + scheme);
            if (checkOrigins) PlaylistDomainPolicy.checkOriginAllowed(HttpUrl.get(current.toString()));
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            try {
                connection.setConnectTimeout(7000);
                connection.setReadTimeout((int) Math.max(1L, Math.min(idleMs, 10000L)));
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "image/*");
                connection.setRequestProperty("User-Agent", "FenreRen-Android/0.11.6");
                if (referer != null && referer.matches("https?://.+")) connection.setRequestProperty("Referer", referer);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects >= 5) throw new IOException("Too many or empty redirects");
                    URL next = new URL(current, location);
                    // e.g. https://a/p.png -> http://a/p.png is refused.
                    if (scheme.equals("https") && !next.getProtocol().equals("https")) throw new IOException("Refused https to http redirect");
                    current = next;
                    continue;
                }
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                if (connection.getContentLengthLong() > maxBytes) throw new IOException("Body over " + maxBytes + " bytes");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (cancelled.getAsBoolean()) throw new InterruptedIOException("Download cancelled");
                        if (out.size() + n > maxBytes) throw new IOException("Body over " + maxBytes + " bytes");
                        out.write(buffer, 0, n);
                    }
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        }
    }
}
