/*
 * Handles a playlist by parsing live streams from the reader with XtreamUtils.parseLiveStreams,
 * always passing the stored url, headers and cancel tracker and true as the last flag. Kind 1
 * first wraps the listener in a MultiListener built with 5. Every other kind passes the listener
 * directly, so kind 0 and the default branch behave identically. providerKey is not passed on.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlaylistRequestTask implements PlaylistHandler {
    public final int kind;
    public final String url;
    public final Map<String, String> headers;
    public final PlaylistCancelTracker cancelSignal;
    public final ChannelInserter listener;

    public PlaylistRequestTask(String url, LinkedHashMap<String, String> headers, PlaylistCancelTracker cancelSignal, ChannelInserter listener, int kind) {
        this.kind = kind;
        this.url = url;
        this.headers = headers;
        this.cancelSignal = cancelSignal;
        this.listener = listener;
    }

    @Override
    public void handle(PlaylistLimitReader reader, String providerKey) throws IOException, InterruptedException, URISyntaxException {
        switch (kind) {
            case 0 -> XtreamUtils.parseLiveStreams(url, reader, headers, cancelSignal, listener, true);
            case 1 -> {
                MultiListener multi = new MultiListener(5, listener);
                XtreamUtils.parseLiveStreams(url, reader, headers, cancelSignal, multi, true);
            }
            default -> XtreamUtils.parseLiveStreams(url, reader, headers, cancelSignal, listener, true);
        }
    }
}
