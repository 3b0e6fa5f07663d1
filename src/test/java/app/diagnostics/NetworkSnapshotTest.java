package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** J97: a changed default network stores one network_change event; an unchanged snapshot none. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkSnapshotTest {
    /**
     * This is captured before the manager replaces the default handler, then restored after each
     * test.
     */
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        DiagnosticsManager.instance = null;
    }

    @Test
    public void changesAreStoredOnceAndRepeatsNot() throws Exception {
        DiagnosticsManager manager = new DiagnosticsManager(DiagnosticsTestSupport.app());
        CountDownLatch timerIdle = new CountDownLatch(1);
        // Waits for the timer's queued start-up work, so the manager's own network callback exists
        // before it is removed below.
        manager.timer.post(timerIdle::countDown);
        timerIdle.await(10, TimeUnit.SECONDS);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only this test's watcher (on the paused main looper) follows the network from here on.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) connectivity.unregisterNetworkCallback(callback);
        // With callbacks enabled the shadow notifies watchers itself, e.g. onLost when the default
        // network goes inactive.
        shadowOf(connectivity).setNetworkCallbacksEnabled(true);
        // Start-up may already have stored network events, so counts are taken relative to this
        // baseline.
        int stored = DiagnosticsTestSupport.events(manager, "network_change").size();

        NetworkDiagnostics diagnostics = NetworkDiagnostics.watch(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // Idling delivers the initial availability to the new watcher, which stores one event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored + 1, DiagnosticsTestSupport.events(manager, "network_change").size());
        // The same network again: nothing new is stored.
        diagnostics.callback.onAvailable(diagnostics.network);
        // Advancing the looper clock also runs work posted with a delay. idle() alone runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(stored + 1, DiagnosticsTestSupport.events(manager, "network_change").size());

        // New capabilities of the tracked network (DispatchRunnable 1, NetworkCheckTask 1).
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        diagnostics.callback.onCapabilitiesChanged(diagnostics.network, ethernet);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        List<JSONObject> events = DiagnosticsTestSupport.events(manager, "network_change");
        assertEquals(stored + 2, events.size());
        // The transports array holds lowercase names, and the only transport here is ethernet.
        assertEquals("ethernet", events.get(events.size() - 1).getJSONObject("data").getJSONArray("transports").get(0));

        // The default network goes away: the shadow fires onLost, one check reads "not available".
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        events = DiagnosticsTestSupport.events(manager, "network_change");
        assertEquals(stored + 3, events.size());
        // A lost default network is stored as a change with available false.
        assertFalse(events.get(events.size() - 1).getJSONObject("data").getBoolean("available"));
    }
}
