package tv.fenreren.android.ui;

/**
 * Hands a web-player event about one frame host to the bridge's owner on the UI thread, only while
 * the bridge lives and generation is still its current one (a reload bumps it, so an event of
 * generation 2 is dropped once 3 has started). Kind 0 (captcha shown) goes to tertiaryCallback,
 * kind 1 (verification resumed) to gatedConfigCallback, kind 2 (rate-limited) to onStreamError.
 */
public final class StringDispatchTask implements Runnable {
    public final PlayerDiagnosticsBridge bridge;
    public final int generation;
    public final String frameHost;
    public final int kind;

    public StringDispatchTask(PlayerDiagnosticsBridge bridge, int generation, String frameHost, int kind) {
        this.bridge = bridge;
        this.generation = generation;
        this.frameHost = frameHost;
        this.kind = kind;
    }

    @Override
    public void run() {
        // This is checked when the task runs, not when it is posted, so a reload or destroy in
        // between drops the event.
        if (bridge.destroyed || generation != bridge.generation) return;
        switch (kind) {
            case 0:
                // Each callback is optional; an unset one drops the event without notice.
                if (bridge.tertiaryCallback != null) bridge.tertiaryCallback.accept(frameHost);
                return;
            case 1:
                if (bridge.gatedConfigCallback != null) bridge.gatedConfigCallback.accept(frameHost);
                return;
            default:
                // Every kind other than 0 and 1 counts as rate-limited and passes a fixed 60000 ms
                // (60 s) back-off with the host.
                if (bridge.onStreamError != null) bridge.onStreamError.accept(frameHost, Long.valueOf(60000L));
                return;
        }
    }
}
