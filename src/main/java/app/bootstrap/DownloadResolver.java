package app.bootstrap;

import app.catalog.PlaybackApi;
import app.catalog.PlaybackSource;
import app.proxy.DownloadRoute;
import app.proxy.HttpStatusException2;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyUtils;
import app.proxy.UpstreamProxy;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The resolver a download's preparation calls (StreamResolver.resolveRequest, DispatchRunnable
 * kind 2): resolves the request's entry address at the content service at the highest resolution
 * and gives its provider, audio language, sources and download route (DownloadRoute.forSession):
 * while the proxy may carry the title's category, an answer from vidsrc (the provider the player
 * sends over the sticky-session proxy) gets a new sticky session, and the "always proxy" mode a
 * catalogue proxy ("internal:host:port"); otherwise plain HTTP (session "").
 * An HLS source carries its qualities in its playlist; a direct video file offered at several
 * resolutions, e.g. [1080, 720], gives one source per resolution (the session renewed at each),
 * and the user picks one. A 429 from the content service is a RateLimitException of its Retry-After
 * (e.g. "5" gives 5000 ms, none 60 s).
 */
public final class DownloadResolver {
    public static ResolvedDownload resolve(DownloadRequest request) throws IOException, JSONException {
        PlaybackSource playback;
        try {
            playback = PlaybackApi.resolvePlayback(0, request.url, null);
        } catch (HttpStatusException2 e) {
            // A 429 arrives wrapped. Its RateLimitException is rethrown by itself, so callers can
            // wait out its Retry-After delay.
            if (e.getCause() instanceof RateLimitException) {
                throw (RateLimitException) e.getCause();
            }
            throw e;
        }
        // Only a direct stream can be downloaded. Other kinds are refused before any alternative
        // or proxy work.
        if (!playback.kind.equals("direct")) {
            throw new IOException("This title can only be watched in the web player");
        }
        ArrayList<DownloadSource> sources = new ArrayList<>();
        // The first source keeps index 0 and the resolution the service chose. Alternatives take
        // the next indexes.
        DownloadSource source = new DownloadSource(playback.url, playback.mimeType, playback.headers, 0);
        source.height = playback.resolution;
        sources.add(source);
        if (source.isDirectVideo()) {
            for (int i = 0; i < playback.availableResolutions.length(); i++) {
                int height = playback.availableResolutions.optInt(i);
                // Skips unset entries and the resolution already resolved. For example, [1080,
                // 720, 0] with 1080 chosen makes one extra request, for 720.
                if (height <= 0 || height == playback.resolution) continue;
                // Each alternative is resolved with the first answer's session.
                PlaybackSource other = PlaybackApi.resolvePlayback(height, request.url, playback.session);
                DownloadSource alternative = new DownloadSource(other.url, other.mimeType, other.headers, sources.size());
                alternative.height = other.resolution;
                sources.add(alternative);
            }
        }
        String session = "";
        // Mode 2 never takes a route here. Otherwise a movie checks "vod-movie" and any other type
        // checks "vod-series".
        if (ProxyUtils.mode != 2 && ProxyCatalogue.supportsSource(request.type.equals("movie") ? "vod-movie" : "vod-series")) {
            UpstreamProxy[] catalogue = ProxyCatalogue.selectAllowed();
            if ("vidsrc".equals(playback.provider)) {
                // Only the new session's id is kept. The route object is closed when this block
                // ends.
                try (DownloadRoute route = DownloadRoute.createSession()) {
                    session = route.sessionId;
                }
            } else if (ProxyUtils.mode == 1 && catalogue.length > 0) {
                // Only the first allowed catalogue proxy is used, as "internal:" plus its host and
                // port.
                session = "internal:" + catalogue[0].host + ":" + catalogue[0].port;
            }
        }
        return new ResolvedDownload(playback.provider, playback.audioLanguage, sources, session);
    }
}
