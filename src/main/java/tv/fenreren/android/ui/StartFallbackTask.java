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
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public static void handleScriptResult(StartFallbackTask task, String result) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
