package tv.fenreren.android.ui;

/**
 * The web player's start fallback, posted 1.5 s after the page starts loading (VodPlayerPane
 * startTask): when the page has not started playback by itself it runs the start script, and
 * handleScriptResult(task, json) acts on what the script returned. Backgrounding and closing
 * cancel it.
 */
public final class StartFallbackTask implements Runnable {
    public final VodPlayerPane pane;

    public StartFallbackTask(VodPlayerPane pane) {
        this.pane = pane;
    }

    @Override
    public void run() {
        VodPlayerPane pane = this.pane;
        // Nothing is done once the pane has closed, is still loading, uses the native player view,
        // has lost its WebView, or the tracker already saw playback.
        if (pane.closed || pane.loading || pane.playerView != null || pane.webViewDestroyed
                || pane.playbackTracker.playing) return;
        // The page's first video is started if it is paused; the answer says what was found.
        pane.webView.evaluateJavascript("(function(){var v=document.querySelector('video');"
                + "if(!v)return 'none';if(!v.paused)return 'playing';v.play();return 'started';})()",
                result -> handleScriptResult(this, result));
    }

    public static void handleScriptResult(StartFallbackTask task, String result) {
        // A page with no video yet, or one that refused, leaves the controls up so the user can
        // start it; "\"playing\"" and "\"started\"" need nothing more.
        VodPlayerPane pane = task.pane;
        // evaluateJavascript hands back the value as JSON, so strings arrive in quotes. Any other
        // answer, "none" or null included, shows the controls. closed is checked again because the
        // pane may close before the answer comes.
        if (pane.closed || "\"playing\"".equals(result) || "\"started\"".equals(result)) return;
        pane.showControls();
    }
}
