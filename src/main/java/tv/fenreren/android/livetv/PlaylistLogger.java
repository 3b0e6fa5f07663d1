package tv.fenreren.android.livetv;

import diagnostics.Breadcrumbs;

/** URL breadcrumb for playlist and logo fetches: the host only, e.g. "playlist: a.example". */
public final class PlaylistLogger {
    private PlaylistLogger() {
    }

    public static void log(String url) {
        // A null or unparsable address logs "-", and only the host is kept, so no path or query
        // reaches the log.
        okhttp3.HttpUrl parsed = url == null ? null : okhttp3.HttpUrl.parse(url);
        Breadcrumbs.log("playlist", parsed == null ? "-" : parsed.host());
    }
}
