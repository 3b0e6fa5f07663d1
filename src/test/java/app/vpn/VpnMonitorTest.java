package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.connectivity.ConnectivityKt;
import app.vpnclient.ConnectionState;
import app.vpnclient.TrafficStats;
import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * J80 (the five monitor loops), J79's network debounce and J82 (proxy restart, stop) on a
 * service connected to the S15 stand-in. The loops' waits (15 s, 20 s, 30 s) pass at once on a
 * clock that ends the loop after a given number of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnMonitorTest {
    /**
     * Set by connect() or by a test that starts the service itself; stays null when a test fails
     * before starting it.
     */
    EasyVpnService service;

    @Before
    public void setUp() throws Exception {
        // The service talks to these servers while it starts, so they must be up before any test
        // connects.
        server.StubServers.ensureRunning();
        // Clears the service's static state and the "easyvpn" preferences, so one test's state or
        // auto-connect flag cannot leak into the next.
        VpnTestSupport.reset();
        // Two servers with nl-1 preferred; the server-list test later moves the preference to
        // de-1.
        VpnTestSupport.servers("nl-1 vpn-nl.example NL Amsterdam\nde-1 vpn-de.example DE Berlin\n", "nl-1");
    }

    @After
    public void tearDown() throws Exception {
        // Tests that end by stopping the service are left as they are.
        if (service != null && !service.stopping) {
            VpnTestSupport.stop(service);
        }
    }

    void connect() throws Exception {
        service = VpnTestSupport.start(VpnTestSupport.startIntent());
        // STANDBY is the connected state the monitor loops start from.
        VpnTestSupport.awaitState(ConnectionState.STANDBY, 15000);
    }

    /** A dispatcher on one thread whose delays pass at once; after `limit` of them it cancels the loop. */
    static final class FastClock extends CoroutineDispatcher implements Delay {
        /**
         * One thread, so loop steps and resumed delays run one at a time, in order.
         */
        final ExecutorService thread = Executors.newSingleThreadExecutor();
        final AtomicInteger delays = new AtomicInteger();
        final int limit;
        volatile Job job;

        FastClock(int limit) {
            this.limit = limit;
        }

        @Override
        public void dispatch(CoroutineContext context, Runnable block) {
            thread.execute(block);
        }

        @Override
        public void scheduleResumeAfterDelay(long timeMillis, CancellableContinuation<? super Unit> continuation) {
            // The (limit + 1)th wait cancels the job, so a loop that never ends by itself reports
            // limit + 1 waits; loop(2, 2) then returns 3.
            if (delays.incrementAndGet() > limit) {
                job.cancel(null);
            }
            // Resuming is queued instead of run inline, so the loop never re-enters itself from
            // inside its own delay call.
            thread.execute(() -> continuation.resumeWith(Unit.INSTANCE));
        }

        @Override
        public Object delay(long time, kotlin.coroutines.Continuation<? super Unit> continuation) {
            // Kotlin interface defaults, reached from Java through DefaultImpls; only
            // scheduleResumeAfterDelay changes the timing.
            return Delay.DefaultImpls.delay(this, time, continuation);
        }

        @Override
        public DisposableHandle invokeOnTimeout(long timeMillis, Runnable block, CoroutineContext context) {
            return Delay.DefaultImpls.invokeOnTimeout(this, timeMillis, block, context);
        }
    }

    /** Runs monitor `variant` as the service does; returns how many waits it took. */
    int loop(int variant, int maxDelays) throws Exception {
        FastClock clock = new FastClock(maxDelays);
        try {
            // Blocks the test thread until the loop returns or the clock cancels it.
            BuildersKt.runBlocking(clock, (scope, cont) -> {
                // Captured before the loop's first wait; volatile because the clock thread reads
                // it.
                clock.job = JobKt.getJob(scope.getCoroutineContext());
                return new VpnMonitorCoroutine(scope, service, variant).run(cont);
            });
        } catch (CancellationException stopped) {
            // the clock ended the loop
        } finally {
            // Shut down on every call, or each loop would leave its executor thread running.
            clock.thread.shutdown();
        }
        // Below limit + 1 only when the loop ended by itself, as after the third stale handshake.
        return clock.delays.get();
    }

    @Test
    public void healthLoopReconnectsOnTheThirdStaleHandshakeAndRestartsADeadProxy() throws Exception {
        connect();
        // Healthy: the handshake is fresh and the SOCKS self-probe answers; the loop keeps going.
        loop(2, 2);
        assertEquals(0, service.getFailureCount());
        assertEquals(0, service.getRetryCount());
        // Two unresponsive SOCKS probes in a row restart the proxy (ProxyRestartJob, J82).
        SocksServer dead = service.getSocksServer$main();
        dead.stop();
        // Three waits: enough for two failed probes in a row before the clock ends the loop.
        loop(2, 3);
        // The restart runs apart from the loop, so wait for a new server that answers the probe.
        VpnTestSupport.await(() -> service.getSocksServer$main() != dead && service.getSocksServer$main() != null
                && SocksServer.Companion.probeServer(service.getSocksServer$main()), 5000, "proxy restart");
        VpnTestSupport.await(() -> VpnTestSupport.diagnostics().contains("proxy_restart_succeeded"), 5000, "restart event");
        VpnTestSupport.await(() -> VpnTestSupport.diagnostics().contains("\"reason\":\"listener_unresponsive\""), 5000, "probe failures");
        // The server's key no longer matches a peer: a stale handshake, reconnecting on the third.
        service.setServerPublicKey("YKHrFBmUS3vL1jAB0Hb7fOz0Ki/l4vxfkoRxG51u2ms=");
        // The loop ends by itself after 3 waits, well before the clock's limit of 10.
        assertEquals(3, loop(2, 10));
        assertEquals(3, service.getFailureCount());
        VpnTestSupport.await(() -> VpnTestSupport.diagnostics().contains("\"reason\":\"handshake_stale\""), 5000, "stale handshakes");
        VpnTestSupport.awaitState(ConnectionState.STANDBY, 10000);
        VpnTestSupport.await(() -> service.getFailureCount() == 0, 5000, "new connection");
        // The reconnect fetched the server's key again, so the value set above is replaced.
        assertNotEquals("YKHrFBmUS3vL1jAB0Hb7fOz0Ki/l4vxfkoRxG51u2ms=", service.getServerPublicKey());
    }

    @Test
    public void statsDiagnosticsAndServerListLoops() throws Exception {
        connect();
        // Stats (every 2 s): WireGuard peer bytes plus the SOCKS counters; one accepted connection.
        assertTrue(SocksServer.Companion.probeServer(service.getSocksServer$main()));
        // One wait is one stats pass.
        loop(4, 1);
        TrafficStats stats = EasyVpnService.statusFlow.getValue();
        assertTrue(stats.bytesIn >= 92 && stats.bytesOut >= 148); // one handshake each way
        assertTrue(stats.totalConnections >= 1);
        // Diagnostics heartbeat (every 20 s) reaches the stand-in.
        loop(1, 1);
        VpnTestSupport.await(() -> VpnTestSupport.diagnostics().contains("foreground_service_heartbeat"), 5000, "heartbeat event");
        // Server list (every 30 s): unchanged keeps the server; a new preference moves to it.
        loop(0, 2);
        assertEquals("nl-1", service.getPreferences().getServerInfo().id);
        // The API now prefers de-1; the next list refresh picks it up.
        Files.writeString(VpnTestSupport.API.resolve("preferred.txt"), "de-1");
        // A third wait gives the refresh after the change a chance to run before the clock ends
        // the loop.
        loop(0, 3);
        VpnTestSupport.await(() -> service.getPreferences().getServerInfo() != null
                && "de-1".equals(service.getPreferences().getServerInfo().id)
                && EasyVpnService.connectionState.getValue() == ConnectionState.STANDBY, 10000, "move to de-1");
        assertEquals("vpn-de.example:51820", service.getRegistration().serverEndpoint);
    }

    @Test
    public void networkChangeReconnectsAfterTheDebounceAndNoNetworkStopsTheService() throws Exception {
        connect();
        String key = service.currentNetworkKey();
        // The key is the assertion message, so a failure shows what was read.
        assertTrue(key, key != null && ConnectivityKt.hasNetworkAccess());
        // Same network after the 2 s debounce: nothing happens.
        debounce();
        assertEquals(key, service.getLastNetworkKey());
        Job before = service.getConnectJob();
        // Another network than the one connected on: reconnect.
        service.setLastNetworkKey("wifi/other");
        debounce();
        // A new connect job shows that a reconnect was started.
        assertNotEquals(before, service.getConnectJob());
        VpnTestSupport.awaitState(ConnectionState.STANDBY, 10000);
        // Recovery (every 15 s): up and healthy -> monitors kept; then no network -> stop (J82).
        loop(3, 1);
        assertTrue(service.getHeartbeatJob().isActive());
        // With no network left, the next recovery pass has to stop the service.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).clearAllNetworks();
        assertFalse(ConnectivityKt.hasNetworkAccess());
        // Up to five passes, so the stop does not depend on the first one.
        loop(3, 5);
        assertTrue(service.stopping);
        VpnTestSupport.awaitState(ConnectionState.DISCONNECTED, 5000);
        VpnTestSupport.await(() -> shadowOf(service).isStoppedBySelf(), 5000, "stopSelf");
        assertNull(service.tunnel);
        assertNull(service.getSocksServer$main());
        assertFalse(service.getHeartbeatJob().isActive());
    }

    @Test
    public void heartbeatDisconnectStopsAndTurnsAutoConnectOff() throws Exception {
        // The server answers the first heartbeat with "disconnect".
        Files.writeString(VpnTestSupport.API.resolve("commands.txt"), "disconnect\n");
        service = VpnTestSupport.start(VpnTestSupport.startIntent());
        VpnTestSupport.await(() -> service.stopping, 15000, "disconnect");
        VpnTestSupport.awaitState(ConnectionState.DISCONNECTED, 5000);
        assertFalse(service.getPreferences().isAutoConnect());
        // Heartbeats are recorded by the host of the preferred server, nl-1.
        String beat = Files.readString(java.nio.file.Paths.get("target/stub-data/vpn-nl.example/heartbeats.jsonl"));
        assertTrue(beat, beat.contains(service.getPreferences().getDeviceId()) && beat.contains("\"forward_mode\":false"));
    }

    @Test
    public void revokedVpnTakesTheTunnelDownWhichStopsTheService() throws Exception {
        connect();
        // Kept so the old tunnel can be checked and handed to the closed callback after the
        // service drops it.
        ImmutableSetBuilder tunnel = service.tunnel;
        // J84: the backend reports the tunnel down (SocketAction kind 4), and it is the current one.
        service.onRevoke();
        assertEquals(0, tunnel.state);
        VpnTestSupport.await(() -> service.stopping, 5000, "stop");
        VpnTestSupport.awaitState(ConnectionState.DISCONNECTED, 5000);
        assertFalse(service.getPreferences().isAutoConnect());
        // A tunnel that is no longer the current one going down changes nothing.
        new app.network.SocketAction(1, service, EasyVpnService.class, "onTunnelClosed", "", 0, 0, 4).invoke(tunnel);
        VpnTestSupport.await(() -> service.tunnel == null, 5000, "teardown");
    }

    void debounce() throws Exception {
        // The limit bounds the debounce's waits, which pass at once on this clock.
        FastClock clock = new FastClock(5);
        try {
            BuildersKt.runBlocking(clock, (scope, cont) -> new DelayedRefresh(service, 0).invoke(cont));
        } finally {
            clock.thread.shutdown();
        }
    }
}
