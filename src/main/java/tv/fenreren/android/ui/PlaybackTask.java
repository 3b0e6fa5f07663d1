package tv.fenreren.android.ui;

/**
 * Resolves the pane's playback entry on VodPlayerPane.loadExecutor through cat.PlaybackApi and
 * posts the result as onPlaybackResolved(pane, generation, source, resumeMs, pendingDurationMs,
 * startPaused), or the error; a result whose generation is no longer the pane's is dropped there.
 */
public final class PlaybackTask implements Runnable {
    public final VodPlayerPane pane;
    public final String session;
    public final int generation;
    public final long resumeMs;
    public final long pendingDurationMs;
    public final boolean startPaused;

    /**
     * generation ties the result to the load that started it; resumeMs, pendingDurationMs and
     * startPaused are handed back unchanged with the result.
     */
    public PlaybackTask(VodPlayerPane pane, String session, int generation, long resumeMs, long pendingDurationMs, boolean startPaused) {
        this.pane = pane;
        this.session = session;
        this.generation = generation;
        this.resumeMs = resumeMs;
        this.pendingDurationMs = pendingDurationMs;
        this.startPaused = startPaused;
    }

    @Override
    public void run() {
        VodPlayerPane pane = this.pane;
        try {
            // An empty session resolves the entry anew; a known one is renewed at the pane's
            // maximum resolution.
            app.catalog.PlaybackSource source = app.catalog.PlaybackApi.resolvePlayback(pane.maxResolution, pane.localSource, session);
            // The result is posted to the pane's handler, so onPlaybackResolved runs on that
            // handler's thread, not on the load executor.
            pane.handler.post(() -> VodPlayerPane.onPlaybackResolved(pane, generation, source, resumeMs, pendingDurationMs, startPaused));
        } catch (Exception error) {
            // Any failure, runtime ones included, is posted with the same generation so it can be
            // matched to this load.
            pane.handler.post(new tasks.CheckLeaseTask(generation, 13, pane, error));
        }
    }
}
