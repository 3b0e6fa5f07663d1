package app.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;

/**
 * The network state the diagnostics follow: the tracked network and its last capabilities, and the
 * two checks posted (debounced by 150 ms) on the diagnostics handler when they change. Each check
 * stores a "network_change" event when the snapshot differs from the last one stored, e.g.
 * {"available":true,"transports":["wifi"],"validated":true,...}.
 */
public final class NetworkDiagnostics {
    public final Handler handler;
    public final NetworkCheckTask legacyCheck;
    public final NetworkCheckTask capabilitiesCheck;
    /**
     * These are volatile because callbacks and checks may run on different threads (before API 26
     * the callbacks do not use the handler).
     */
    public volatile Network network;
    public volatile NetworkCapabilities capabilities;
    public volatile Context context;
    public volatile ConnectivityManager.NetworkCallback callback;
    /** The last snapshot stored, as text; null before the first. */
    public volatile String lastSnapshot;

    /**
     * Each check is created once, so removeCallbacks finds the same instance that postDelayed
     * queued.
     */
    public NetworkDiagnostics(Handler handler) {
        this.handler = handler;
        this.legacyCheck = new NetworkCheckTask(this, 0);
        this.capabilitiesCheck = new NetworkCheckTask(this, 1);
    }

    /**
     * Follows the default network for the diagnostics (DiagnosticsManager starts it): registers a
     * NetworkCallbackRelay and reads the whole state once on the handler.
     */
    public static NetworkDiagnostics watch(Context context, Handler handler) {
        NetworkDiagnostics diagnostics = new NetworkDiagnostics(handler);
        // The application context is kept when there is one, so a passed Activity is not held for
        // as long as the callback lives.
        diagnostics.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCallbackRelay relay = new NetworkCallbackRelay(diagnostics);
        diagnostics.callback = relay;
        try {
            if (manager == null) {
                // Nothing to follow; the one check below stores the "unavailable" outcome.
            } else if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 the callbacks arrive on the handler, the same thread that runs the
                // checks.
                manager.registerDefaultNetworkCallback(relay, handler);
            } else if (Build.VERSION.SDK_INT >= 24) {
                // API 24 and 25 have no overload that takes a handler, so callbacks arrive on the
                // ConnectivityManager's own thread.
                manager.registerDefaultNetworkCallback(relay);
            } else {
                // Before API 24 there is no default-network callback. This follows any network
                // that matches a default request, not only the default one.
                manager.registerNetworkCallback(new NetworkRequest.Builder().build(), relay);
            }
        } catch (RuntimeException error) {
            DiagnosticsManager.recordException("network_callback_failed", error);
        }
        // The first full read runs even when registration failed or there is no manager.
        handler.post(diagnostics.legacyCheck);
        return diagnostics;
    }
}
