package resolver;

import android.net.Uri;

import java.util.LinkedHashMap;

/**
 * A stream resolved for direct playback: the media URI and the request headers it needs, e.g.
 * https://cdn.example/v/1/master.m3u8 with {Referer: https://host.example/}.
 */
public final class DownloadTaskFactory {
    public final Uri uri;
    public final LinkedHashMap<String, String> headers;

    /**
     * The header map is kept as passed, not copied, so later changes to it are seen here.
     */
    public DownloadTaskFactory(Uri uri, LinkedHashMap<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }
}
