package tv.fenreren.android.net;

import java.security.Provider;

import app.callback.MediaHelper;

/**
 * The security provider installed by app.bridge.TlsSetupTask: its trust manager factory
 * (LegacyTls$Factory) adds the bundled legacy roots to the system's.
 */
public final class LegacyTls extends Provider {
    public LegacyTls() {
        super("FenreRenLegacyTls", 1.0, "System roots with the bundled legacy roots");
        // Callers request the factory by this algorithm name, so it must be the same value they
        // use.
        put("TrustManagerFactory." + MediaHelper.trustAlgorithm, LegacyTls$Factory.class.getName());
    }
}
