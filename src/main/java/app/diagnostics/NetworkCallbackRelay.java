package app.diagnostics;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.dispatch.DispatchRunnable;
import app.foreground.NetworkWatcher;

/**
 * Relays network callbacks to their tracker: capability changes go to NetworkDiagnostics
 * (DispatchRunnable kind 1) or to a network watcher (kind 14); link changes go to a network
 * watcher (kind 13). A network appearing or going away makes the tracker read the whole state again.
 */
public final class NetworkCallbackRelay extends ConnectivityManager.NetworkCallback {
    public final Object target;

    public NetworkCallbackRelay(Object target) {
        this.target = target;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Diagnostics take kind 1 and every other target takes kind 14, so this relay serves only
        // these two target types.
        new DispatchRunnable(this, network, capabilities, target instanceof NetworkDiagnostics ? 1 : 14).run();
    }

    /** A new default network: its whole state is read again (debounced for the diagnostics). */
    @Override
    public void onAvailable(Network network) {
        if (target instanceof NetworkDiagnostics) {
            NetworkDiagnostics diagnostics = (NetworkDiagnostics) target;
            // Removing the pending check before posting it again debounces. Several callbacks
            // within 150 ms lead to one full re-read.
            diagnostics.handler.removeCallbacks(diagnostics.legacyCheck);
            diagnostics.handler.postDelayed(diagnostics.legacyCheck, 150L);
        } else {
            NetworkWatcher.refreshAll((NetworkWatcher) target);
        }
    }

    @Override
    public void onLost(Network network) {
        // Losing the default network is handled like a new one: the whole state is read again.
        onAvailable(network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Only a watcher records link properties; the diagnostics snapshot does not use them.
        if (!(target instanceof NetworkDiagnostics)) {
            new DispatchRunnable(this, network, linkProperties, 13).run();
        }
    }
}
