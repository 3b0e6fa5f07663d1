package app.foreground;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.diagnostics.NetworkCallbackRelay;

/**
 * Follows the default network: network, linkProperties and capabilities hold its last known state
 * (updated by NetworkCallbackRelay through DispatchRunnable kinds 13/14, or re-read in full by
 * refreshAll). update() recomputes the summary, e.g. "wifi validated", and runs onChange when it
 * differs from the previous one. Once closed, nothing more is delivered (ProxyTask2 kind 10 drops
 * queued work then).
 */
public final class NetworkWatcher {
    public final ConnectivityManager connectivity;
    public final Runnable onChange;
    /**
     * Built with this watcher as target, so the relay routes its callbacks to the watcher paths
     * (kinds 13/14 and refreshAll).
     */
    public final NetworkCallbackRelay callback = new NetworkCallbackRelay(this);
    public volatile Network network;
    public volatile LinkProperties linkProperties;
    public volatile NetworkCapabilities capabilities;
    public volatile boolean closed;
    /**
     * Starting at "none" means an initial state with no network does not run onChange.
     */
    public volatile String summary = "none";

    public NetworkWatcher(Context context, Runnable onChange) {
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.onChange = onChange;
    }

    /** Registers for default-network callbacks and reads the current state. */
    public void start() {
        // Without a ConnectivityManager nothing is registered and the summary stays "none".
        if (connectivity == null) {
            return;
        }
        // This call needs API 24. With no handler given, callbacks arrive on the
        // ConnectivityManager's own thread, which is why the fields are volatile.
        connectivity.registerDefaultNetworkCallback(callback);
        // Reading after registering means a change between the read and the registration is not
        // missed.
        refreshAll(this);
    }

    /** Re-reads the active network, its link properties and capabilities, then updates. */
    public static void refreshAll(NetworkWatcher watcher) {
        ConnectivityManager manager = watcher.connectivity;
        Network active = manager == null ? null : manager.getActiveNetwork();
        watcher.network = active;
        // The network can go away between these calls, and then the reads for it give null.
        watcher.linkProperties = active == null ? null : manager.getLinkProperties(active);
        watcher.capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        watcher.update();
    }

    /** Recomputes the summary and runs onChange if it changed (never after close). */
    public void update() {
        if (closed) {
            return;
        }
        // Only network and capabilities shape the summary, so a change to link properties alone
        // never runs onChange.
        String next = describe(network, capabilities);
        if (next.equals(summary)) {
            return;
        }
        summary = next;
        if (onChange != null) {
            onChange.run();
        }
    }

    /** "none", or the transport ("wifi", "ethernet", "cellular", "vpn", "other") plus " validated". */
    public static String describe(Network network, NetworkCapabilities caps) {
        if (network == null || caps == null) {
            return "none";
        }
        String transport;
        // VPN is checked first, so a VPN running over wifi reads "vpn".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            transport = "vpn";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transport = "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transport = "ethernet";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transport = "cellular";
        } else {
            transport = "other";
        }
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? transport + " validated" : transport;
    }

    /** Stops the callbacks; later updates and queued work are dropped. */
    public void close() {
        // closed is set before unregistering, so callbacks already on their way are dropped by
        // update().
        closed = true;
        if (connectivity != null) {
            try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
                // never registered
            }
        }
    }
}
