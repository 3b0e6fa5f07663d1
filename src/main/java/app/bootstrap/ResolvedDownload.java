package app.bootstrap;

import java.util.List;

/**
 * A resolved download (DispatchRunnable kind 2, DownloadRequestBuilder): the provider, the audio
 * language ("" = default track selection), the sources (List of DownloadSource, the first one is
 * used), the download session id ("" = plain HTTP, otherwise the sticky proxy route of that
 * session). For example ("vidsrc", "en", [source], "") downloads over plain HTTP with English
 * audio preferred.
 */
public final class ResolvedDownload {
    public final String provider;
    public final String audioLanguage;
    public final List sources;
    public final String sessionId;

    public ResolvedDownload(String provider, String audioLanguage, List sources, String sessionId) {
        // Null text fields become "", so callers can test isEmpty() without a null check. sources
        // is stored as given.
        this.provider = provider == null ? "" : provider;
        this.audioLanguage = audioLanguage == null ? "" : audioLanguage;
        this.sources = sources;
        this.sessionId = sessionId == null ? "" : sessionId;
    }
}
