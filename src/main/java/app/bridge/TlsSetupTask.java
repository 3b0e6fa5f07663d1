package app.bridge;

/**
 * The TLS set-up of the native player (security provider, trust algorithm, legacy key store and
 * socket factory of MediaHelper), run once in the background.
 */
public final class TlsSetupTask implements Runnable {
    @Override
    public void run() {
        // The platform's first security provider and default trust algorithm; no legacy roots are
        // bundled, so legacyKeyStore stays unset and createTrustManagers refuses to merge.
        app.callback.MediaHelper.provider = java.security.Security.getProviders()[0];
        app.callback.MediaHelper.trustAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
    }
}
