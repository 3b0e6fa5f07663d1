package app.challenge;

/**
 * Recognises the hosts of an anti-bot challenge probe, whose failures are expected and never
 * trigger a route switch (PlaybackController.tryRecover).
 */
public final class DiagnosticsHelper {
    private DiagnosticsHelper() {
    }

    public static boolean isChallengeProbe(String host) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
