package app.challenge;

/**
 * Recognises the hosts of an anti-bot challenge probe, whose failures are expected and never
 * trigger a route switch (PlaybackController.tryRecover).
 */
public final class DiagnosticsHelper {
    private DiagnosticsHelper() {
    }

    /**
     * The suffix check includes the dot, so "xchallenges.cloudflare.com" is not a probe. Case is
     * ignored both ways.
     */
    public static boolean isChallengeProbe(String host) {
        // Example: "challenges.cloudflare.com" is a probe, "cdn.example" is not.
        return host != null && (host.equalsIgnoreCase("challenges.cloudflare.com") || host.toLowerCase(java.util.Locale.ROOT).endsWith(".challenges.cloudflare.com"));
    }
}
