package app.diagnostics;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

/**
 * The network state the diagnostics follow: the tracked network and its last capabilities, and the
 * two checks posted (debounced by 150 ms) on the diagnostics handler when they change.
 */
public final class NetworkDiagnostics {
    public final Handler handler;
    public final NetworkCheckTask legacyCheck;
    public final NetworkCheckTask capabilitiesCheck;
    public volatile Network network;
    public volatile NetworkCapabilities capabilities;

    public NetworkDiagnostics(Handler handler) {
        this.handler = handler;
        this.legacyCheck = new NetworkCheckTask(this, 0);
        this.capabilitiesCheck = new NetworkCheckTask(this, 1);
    }
}
