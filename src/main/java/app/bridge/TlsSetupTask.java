package app.bridge;

import android.util.Log;

import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.callback.MediaHelper;
import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.R;
import tv.fenreren.android.net.LegacyTls;

/**
 * The TLS set-up of the native player (security provider, trust algorithm, legacy key store and
 * socket factory of MediaHelper), run once in the background from the start (StartupTask kind 2).
 * The bundled legacy roots (res/raw) join the system's: LegacyTls is installed first, so the
 * default trust manager factory of every HTTPS client merges them (MediaHelper.createTrustManagers).
 */
public final class TlsSetupTask implements Runnable {
    private final FenreRenApplication app;

    public TlsSetupTask(FenreRenApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
            // The platform's own trust provider and algorithm are read here, before LegacyTls is
            // inserted below.
            TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            MediaHelper.provider = platform.getProvider();
            MediaHelper.trustAlgorithm = platform.getAlgorithm();
            KeyStore legacy = KeyStore.getInstance(KeyStore.getDefaultType());
            // A key store must be loaded before entries go in. load(null, null) creates it empty.
            legacy.load(null, null);
            MediaHelper.addCaCertificate(app, legacy, "legacy-isrg-root-x1", R.raw.isrg_root_x1,
                    "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6");
            MediaHelper.addCaCertificate(app, legacy, "legacy-isrg-root-x2", R.raw.isrg_root_x2,
                    "69729b8e15a86efc177a57afb7171dfc64add28c2fca8cf1507e34453ccb1470");
            // Published only once both roots are added. A failure above leaves the fields set
            // earlier as they are and skips the rest.
            MediaHelper.legacyKeyStore = legacy;
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, MediaHelper.createTrustManagers(), null);
            MediaHelper.sslSocketFactory = context.getSocketFactory();
            // Position 1 puts LegacyTls ahead of all other providers. If a provider of that name
            // is already installed, nothing is added.
            Security.insertProviderAt(new LegacyTls(), 1);
        } catch (Exception e) {
            // Without the legacy roots the platform's trust stays as it is.
            Log.w("FenreRen", "Legacy TLS roots unavailable", e);
        }
    }
}
