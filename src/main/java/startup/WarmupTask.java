package startup;

import android.content.Context;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpConfig;

import drataren.TaskRunner;

import eventstore.TransportBridge;
import tv.fenreren.android.ui.WebViewWarmup;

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

    /**
     * The start-up result is not inspected; completion alone triggers the ready notice. The notice
     * is posted through WebViewWarmup.mainHandler, so it runs on that handler's thread, not the
     * callback's.
     */
    @Override
    public void run() {
        // On success (UI thread) TaskRunner kind 1 reports the WebView ready; a start-up that throws
        // here reaches ui.StartupTask, which reports the failure (TaskRunner 19).
        WebViewCompat.startUpWebView(context, config,
                result -> WebViewWarmup.mainHandler.post(new TaskRunner(bridge, config)));
    }
}
