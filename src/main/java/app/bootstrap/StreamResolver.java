package app.bootstrap;

import java.net.Proxy;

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
}
