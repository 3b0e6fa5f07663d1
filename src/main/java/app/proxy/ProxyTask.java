/*
 * Runnable with two kinds that together load a URL in a PlaybackController's WebView. Kind 0
 * starts the controller's proxy, then clears or sets the WebView proxy override to the local
 * server, passing a kind-1 task as the completion callback. Kind 1 then loads the URL with its
 * headers. Both kinds check that the controller isn't released and that generation still matches
 * attemptId. runNextQueued is called on stale or failed starts and after kind 1 finishes, so
 * queued work keeps moving.
 */
package app.proxy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import tv.fenreren.android.ui.PlayerTask;

public final class ProxyTask implements Runnable {
    public final int kind;
    public final PlaybackController owner;
    public final int generation;
    public final String url;
    public final LinkedHashMap headers;

    public ProxyTask(PlaybackController owner, int generation, String url,
              LinkedHashMap headers, int types) {
        this.kind = types;
        this.owner = owner;
        this.generation = generation;
        this.url = url;
        this.headers = headers;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PlaybackController c = owner;
                int gen = generation;
                String url = this.url;
                LinkedHashMap headers = this.headers;
                // A released controller or a newer attempt makes this task stale, but it still
                // advances the queue.
                if (c.released || c.attemptId != gen) {
                    PlaybackController.runNextQueued();
                    return;
                }
                try {
                    c.startProxy();
                    ProxyTask task = new ProxyTask(c, gen, url, headers, 1);
                    // Without the proxy the override is cleared. Either way the kind-1 task runs
                    // once the change is applied, on the reporting thread, because the executor
                    // runs callbacks inline.
                    if (!c.shouldUseProxy()) {
                        Executor executor = Runnable::run;
                        // getInstance throws UnsupportedOperationException without PROXY_OVERRIDE.
                        ProxyController proxy = ProxyController.getInstance();
                        proxy.clearProxyOverride(executor, task);
                    } else {
                        ArrayList proxies = new ArrayList();
                        ArrayList exclusions = new ArrayList();
                        // The rule points the WebView at the engine's server socket port on the
                        // loopback address.
                        String httpUrl = "http://127.0.0.1:" + c.engine.serverSocket.getLocalPort();
                        proxies.add(httpUrl);
                        ProxyConfig config = new ProxyConfig.Builder().addProxyRule(httpUrl).build();
                        ProxyController proxy = ProxyController.getInstance();
                        proxy.setProxyOverride(config, Runnable::run, task);
                    }
                } catch (Exception error) {
                    PlaybackController.runNextQueued();
                    if (!c.released && c.attemptId == gen) {
                        c.restarting = false;
                        PlayerTask onProxyLoad = c.onProxyLoad;
                        if (onProxyLoad != null) onProxyLoad.run();
                    }
                }
                return;
            }
            default: {
                PlaybackController c = owner;
                int gen = generation;
                String url = this.url;
                LinkedHashMap headers = this.headers;
                try {
                    // Loads only when the attempt is still current, and onDirectLoad runs before
                    // loadUrl.
                    if (!c.released && c.attemptId == gen) {
                        c.restarting = false;
                        PlayerTask onDirectLoad = c.onDirectLoad;
                        if (onDirectLoad != null) onDirectLoad.run();
                        c.webView.loadUrl(url, headers);
                    }
                } finally {
                    PlaybackController.runNextQueued();
                }
            }
        }
    }
}
