package app.diagnostics;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.dispatch.DispatchRunnable;

/**
 * Relays network callbacks to their tracker: capability changes go to NetworkDiagnostics
 * (DispatchRunnable kind 1) or to a network watcher (kind 14); link changes go to a network
 * watcher (kind 13).
 */
public final class NetworkCallbackRelay extends ConnectivityManager.NetworkCallback {
    public final Object target;

    public NetworkCallbackRelay(Object target) {
        this.target = target;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        new DispatchRunnable(this, network, capabilities, target instanceof NetworkDiagnostics ? 1 : 14).run();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        if (!(target instanceof NetworkDiagnostics)) {
            new DispatchRunnable(this, network, linkProperties, 13).run();
        }
    }
}
