package b1;

import java.util.List;

/**
 * A resolved download (DispatchRunnable kind 2, DownloadRequestBuilder): v_3 the provider, w_2 the
 * audio language ("" = default track selection), x the sources (List of app.bootstrap.DownloadSource,
 * the first one is used), y the download session id ("" = plain HTTP, otherwise the sticky proxy
 * route of that session). For example ("vidsrc", "en", [source], "") downloads over plain HTTP with
 * English audio preferred. Callers read the fields as Object and cast them.
 */
public final class y0_2 {
    public final Object v_3;
    public final Object w_2;
    public final Object x;
    public final Object y;

    public y0_2(String provider, String audioLanguage, List sources, String sessionId) {
        this.v_3 = provider == null ? "" : provider;
        this.w_2 = audioLanguage == null ? "" : audioLanguage;
        this.x = sources;
        this.y = sessionId == null ? "" : sessionId;
    }
}
