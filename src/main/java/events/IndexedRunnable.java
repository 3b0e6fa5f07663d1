package events;

/**
 * A main-thread step picked by kind. Kind 10 runs after the proxy mode changed
 * (ProxyModeChangeListener).
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;

    public IndexedRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 10: the new proxy mode is noted in the diagnostics log, and every open web player
        // starts over on a fresh route under it (drataren.TaskRunner kind 10).
        app.diagnostics.DiagnosticsManager.recordCriticalEvent("proxy_mode_changed",
                app.diagnostics.DiagnosticsManager.jsonWith("mode", app.proxy.ProxyUtils.mode));
        new drataren.TaskRunner(10).run();
    }
}
