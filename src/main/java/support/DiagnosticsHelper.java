package support;

import java.net.URI;
import java.util.Locale;

/**
 * Keys of the live verified-format cache (lt.PlayerEventListener, prefs "live_verified_format_v1"):
 * a stream URL without its query, fragment and user info, host in lower case, e.g.
 * "http://Host.example:8080/live/u/p/42.ts?token=1" gives "http://host.example:8080/live/u/p/42.ts".
 * A URL that cannot be parsed, or has no scheme or host, gives "" (not cached).
 */
public final class DiagnosticsHelper {
    private DiagnosticsHelper() {
    }

    public static String cacheKey(String url) {
        if (url == null) {
            return "";
        }
        try {
            // Surrounding whitespace is ignored. Any parse failure lands in the catch and gives
            // "".
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A relative or opaque URL, e.g. "mailto:x", has no host and is not cached.
            if (scheme == null || host == null || host.isEmpty()) {
                return "";
            }
            StringBuilder key = new StringBuilder();
            key.append(scheme.toLowerCase(Locale.US)).append("://").append(host.toLowerCase(Locale.US));
            // getPort is -1 when no port is written, so an explicit :80 stays in the key and
            // differs from no port.
            if (uri.getPort() >= 0) {
                key.append(':').append(uri.getPort());
            }
            // The raw path keeps percent-escapes as written, and an empty path becomes "/".
            String path = uri.getRawPath();
            key.append(path == null || path.isEmpty() ? "/" : path);
            return key.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
