package tv.fenreren.android.livetv;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * M3U parsing rules. ATTRIBUTE_PATTERN finds key="value" pairs in an #EXTINF line, e.g.
 * {@code tvg-id="bbc1" group-title="News"} gives (tvg-id, bbc1) and (group-title, News).
 */
public final class PlaylistParser {
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    private PlaylistParser() {
    }

    /**
     * Accepts only absolute http(s) addresses with a host and at most 4096 characters, e.g.
     * "http://host/live/1.ts" passes and "file:///sdcard/x" or "javascript:1" throw.
     */
    public static void validateStreamUrl(String url) throws IOException {
        // Empty and oversized input is rejected before parsing, so java.net.URI never sees more
        // than 4096 characters.
        if (url == null || url.isEmpty() || url.length() > 4096) throw new IOException("Invalid stream address");
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid stream address", e);
        }
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IOException("Unsupported stream address scheme");
        }
        // java.net.URI leaves the host null when the authority is not a valid server name, so such
        // addresses fail here too.
        if (uri.getHost() == null || uri.getHost().isEmpty()) throw new IOException("Stream address has no host");
    }
}
