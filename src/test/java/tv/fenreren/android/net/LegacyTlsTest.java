package tv.fenreren.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callback.MediaHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.StubServers;
import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.R;

/** J77: the start's TLS set-up adds the bundled legacy roots to the system's trust. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTlsTest {

    /**
     * The start's TLS set-up runs off the test thread, so this test waits for its result before
     * reading any of the shared state.
     */
    @Test
    public void startMergesBundledRootsIntoDefaultTrust() throws Exception {
        StubServers.ensureRunning();
        RuntimeEnvironment.getApplication();
        // Polls up to 10 s (100 × 100 ms); the factory being set marks the set-up as finished.
        for (int i = 0; i < 100 && MediaHelper.sslSocketFactory == null; i++) {
            Thread.sleep(100);
        }
        // The aliases go through a TreeSet so the comparison does not depend on the key store's
        // enumeration order.
        assertEquals("[legacy-isrg-root-x1, legacy-isrg-root-x2]",
                new java.util.TreeSet<>(Collections.list(MediaHelper.legacyKeyStore.aliases())).toString());
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore asks for the default trust, so X2 being listed shows the merge reached
        // the process-wide default.
        factory.init((KeyStore) null);
        List<String> issuers = new ArrayList<>();
        for (X509Certificate root : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
            issuers.add(root.getSubjectX500Principal().getName());
        }
        assertTrue(issuers.toString(), issuers.contains("CN=ISRG Root X2,O=Internet Security Research Group,C=US"));
        // The system's roots stay: a stand-in host signed by this machine's test CA still verifies.
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url("https://files.example/").build()).execute()) {
            // Any status code means the TLS handshake succeeded.
            assertTrue(response.code() > 0);
        }
    }

    @Test
    public void wrongFingerprintAndMissingRootsAreRefused() throws Exception {
        FenreRenApplication app = (FenreRenApplication) RuntimeEnvironment.getApplication();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        try {
            MediaHelper.addCaCertificate(app, store, "x2", R.raw.isrg_root_x2,
                    "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6");
            fail();
        } catch (CertificateException expected) {
            assertEquals("Public CA fingerprint mismatch", expected.getMessage());
        }
        // The store holds nothing after the refusal.
        assertEquals(0, store.size());
        KeyStore before = MediaHelper.legacyKeyStore;
        // With no legacy store, building trust managers must fail rather than fall back; finally
        // puts the store back for other tests.
        MediaHelper.legacyKeyStore = null;
        try {
            MediaHelper.createTrustManagers();
            fail();
        } catch (KeyStoreException expected) {
            assertEquals("Legacy roots unavailable", expected.getMessage());
        } finally {
            MediaHelper.legacyKeyStore = before;
        }
    }
}
