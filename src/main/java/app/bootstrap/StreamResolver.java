package app.bootstrap;

import java.net.Proxy;

import b1.c_2;
import b1.y0_2;

import resolver.DownloadTaskFactory;

/**
 * Resolves a title straight to a playable stream, without the web player: resolveDownload("movie"
 * or "tv", imdb id, season, episode) gives the stream URI and its headers. With useProxy the
 * requests go through proxy (the app's local proxy).
 */
public final class StreamResolver {
    public boolean useProxy;
    public Proxy proxy;

    public DownloadTaskFactory resolveDownload(String mediaType, String id, int season, int episode) throws Exception {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    /**
     * Resolves a download request (DispatchRunnable kind 2) to its provider, audio language,
     * sources and download session, e.g. ("vidsrc", "en", [source], "") for a plain HTTP download.
     */
    public static y0_2 resolveRequest(DownloadRequest request, c_2 options, IdentityResolver identity) throws Exception {
        return DownloadResolver.resolve(request);
    }
}
