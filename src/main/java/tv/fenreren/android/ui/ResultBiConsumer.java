/*
 * BiConsumer callback whose owner and argument types depend on mode. Mode 0 takes a VodPlayerPane,
 * a URL and an origin, and switches the pane once from its WebView to a direct load with a Referer
 * header. Mode 1 takes a pane, a URL and a delay, and schedules a retry of the pane's loader after
 * that delay, ignoring the URL. Any other mode takes a PlaybackController, a URL and an HTTP
 * status: it retries after a minute on 429, and reports any other status to the loader's route
 * state.
 */
package tv.fenreren.android.ui;

import android.net.Uri;
import android.os.SystemClock;


import java.util.Collections;
import java.util.function.BiConsumer;

import app.proxy.PlaybackController;

public final class ResultBiConsumer implements BiConsumer {
    public final int mode;
    public final Object owner;

    public ResultBiConsumer(int mode, Object obj) {
        this.mode = mode;
        this.owner = obj;
    }

    @Override
    public final void accept(Object o, Object o1) {
        switch (this.mode) {
            case 0:
                {
                    VodPlayerPane pane = (VodPlayerPane) this.owner;
                    String url = (String) o;
                    String origin = (String) o1;
                    // Only an open pane with no error panel and no load in progress is switched;
                    // seekHandled set below blocks any later call.
                    if (!pane.closed && !pane.seekHandled && pane.errorPanel == null && !pane.loading) {
                        pane.seekHandled = true;
                        pane.lastSeek = SystemClock.elapsedRealtime();
                        pane.allowedHost = Uri.parse(url).getHost();
                        pane.playbackTracker.reset();
                        // The WebView stops loading before the loader takes over the source.
                        pane.webView.stopLoading();
                        PlaybackController loader = pane.sourceLoader;
                        loader.loadReason = "verification_layout";
                        loader.recoveryReason = "first_party_player_verification";
                        // The Referer is the origin plus a trailing slash, so an origin X is sent
                        // as X/.
                        loader.load(url, Collections.singletonMap("Referer", origin + "/"));
                    }
                    return;
                }
            case 1:
                {
                    VodPlayerPane pane = (VodPlayerPane) this.owner;
                    String url = (String) o;
                    Long delay = (Long) o1;
                    pane.sourceLoader.scheduleRetry(delay);
                    return;
                }
            default:
                {
                    PlaybackController loader = (PlaybackController) this.owner;
                    String url = (String) o;
                    // The status is unboxed here, so a null status throws a NullPointerException.
                    int status = (Integer) o1;
                    // 429: too many requests, back off for a minute
                    if (status == 429) {
                        // 60000 ms is the one-minute back-off; the status is not reported in this
                        // case.
                        loader.scheduleRetry(60000L);
                    } else {
                        loader.routeState.reportStatus(status, url);
                    }
                    return;
                }
        }
    }

    public BiConsumer andThen(BiConsumer consumer) {
        // Uses the interface's default composition unchanged.
        return BiConsumer.super.andThen(consumer);
    }
}
