package startup;

import android.content.Context;

import androidx.webkit.WebViewStartUpConfig;

import eventstore.TransportBridge;

/**
 * Starts the WebView ahead of the first player (kind 3) on the start-up config's executor; when
 * start-up finishes, WebViewWarmup is told the WebView is ready.
 */
public final class WarmupTask implements Runnable {
    public final WebViewStartUpConfig config;
    public final TransportBridge bridge;
    public final Context context;
    public final int kind;

    public WarmupTask(WebViewStartUpConfig config, TransportBridge bridge, Context context, int kind) {
        this.config = config;
        this.bridge = bridge;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
