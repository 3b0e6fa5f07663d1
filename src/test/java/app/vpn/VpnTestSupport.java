package app.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.vpnclient.ConnectionState;
import tv.fenreren.easyvpn.vpn.EasyVpnService;

/** The VPN tests' stand-in data (S15 at vpn-api.example, vpn-nl.example, vpn-de.example) and waits. */
final class VpnTestSupport {
    /**
     * The test servers read and write their files under this directory.
     */
    static final Path API = Paths.get("target/stub-data/vpn-api.example");
    /**
     * The test servers listen on STUB_IP, loopback when it is unset.
     */
    static final String STUB_IP = System.getenv().getOrDefault("STUB_IP", "127.0.0.1");

    private VpnTestSupport() {
    }

    /** Fresh stand-in data: the servers (one line each), nothing received, no host down. */
    static void servers(String lines, String preferred) throws IOException {
        // Each host's directory is emptied, so no earlier run's requests or down flags remain.
        for (String dir : new String[] {"vpn-api.example", "vpn-nl.example", "vpn-de.example"}) {
            Path p = Paths.get("target/stub-data", dir);
            if (Files.exists(p)) {
                try (Stream<Path> walk = Files.walk(p)) {
                    // Reverse order deletes files before their directories; File.delete does not
                    // remove a directory that is not empty.
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        }
        // Recreated because the loop above deleted it.
        Files.createDirectories(API);
        Files.writeString(API.resolve("servers.txt"), lines);
        // With null, no preferred.txt is written.
        if (preferred != null) {
            Files.writeString(API.resolve("preferred.txt"), preferred);
        }
    }

    static String diagnostics() throws IOException {
        Path file = API.resolve("diagnostics.jsonl");
        // Empty until the first event arrives, so contains() checks read false instead of
        // throwing.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    static void reset() {
        EasyVpnService.resetState();
        // commit() writes at once, so the next service start sees cleared preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("easyvpn", 0).edit().clear().commit();
    }

    /** Starts the service as Android does for the intent the app sent. */
    static EasyVpnService start(Intent intent) {
        ServiceController<EasyVpnService> controller = Robolectric.buildService(EasyVpnService.class, intent).create();
        // Delivers onStartCommand with flags 0 and start id 1 after onCreate.
        controller.startCommand(0, 1);
        return controller.get();
    }

    static Intent startIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent with no action, as the app sends it.
        return new Intent(app, EasyVpnService.class);
    }

    static void awaitState(ConnectionState state, long ms) throws Exception {
        await(() -> EasyVpnService.connectionState.getValue() == state, ms, "state " + state + ", is "
                + EasyVpnService.connectionState.getValue() + " (" + EasyVpnService.errorMessage.getValue() + ")");
    }

    static void await(Callable<Boolean> condition, long ms, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked first, so one that already holds returns without sleeping.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what + "; events: " + diagnostics(), System.currentTimeMillis() < end);
            // Runs the work posted to the main looper, which does not run by itself under
            // Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void stop(EasyVpnService service) throws Exception {
        // Waits for DISCONNECTED and a null tunnel, so the next test starts with no tunnel.
        service.shutdown();
        awaitState(ConnectionState.DISCONNECTED, 5000);
        await(() -> service.tunnel == null, 5000, "teardown");
    }
}
