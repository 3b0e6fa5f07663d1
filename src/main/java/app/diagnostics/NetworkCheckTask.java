package app.diagnostics;

/**
 * A network check of the diagnostics: kind 0 re-reads the whole network state (before API 24),
 * kind 1 re-reads the tracked network's capabilities.
 */
public final class NetworkCheckTask implements Runnable {
    public final NetworkDiagnostics owner;
    public final int kind;

    public NetworkCheckTask(NetworkDiagnostics owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }
}
