package tv.fenreren.android.livetv;

import java.util.ArrayList;
import java.util.List;
import okhttp3.HttpUrl;

/**
 * One provider's host set: the primary host first, then the alternates. A URL matches when its
 * host is one of them, e.g. primary http://a.example:8080/ with alternates ["b.example"] matches
 * http://b.example/live/1.ts.
 */
public final class PlaylistCacheEntry {
    public final HttpUrl primaryUrl;
    public final List<String> hosts;

    public PlaylistCacheEntry(HttpUrl primaryUrl, ArrayList<String> alternates) {
        this.primaryUrl = primaryUrl;
        ArrayList<String> all = new ArrayList<>();
        // The primary host is added first, so it is always hosts.get(0).
        all.add(primaryUrl.host());
        // A repeated host, including one equal to the primary, is added only once.
        for (String host : alternates) if (!all.contains(host)) all.add(host);
        this.hosts = all;
    }

    public final boolean matches(HttpUrl url) {
        return url != null && hosts.contains(url.host());
    }
}
