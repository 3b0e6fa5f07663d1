package app.vpn;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;

import kotlin.jvm.functions.Function1;

/**
 * The running WireGuard tunnel (EasyVpnService.tunnel). state 3 means up; stats() gives the
 * per-peer counters and last handshake. Example: tunnel.stats().getPeers().get(serverKey).rx.
 * When the backend takes an up tunnel down (another tunnel, the VPN revoked), onDown is told
 * (SocketAction kind 4); close() takes it down on teardown.
 */
public final class ImmutableSetBuilder implements Tunnel, VpnTunnel {
    /** 3 = up. */
    public volatile int state;
    public final GoBackend backend;
    public final String name;
    public final Function1 onDown;

    public ImmutableSetBuilder(GoBackend backend, String name, Function1 onDown) {
        this.backend = backend;
        this.name = name;
        this.onDown = onDown;
    }

    public final int getState() {
        return this.state;
    }

    public final Statistics stats() {
        return this.backend.getStatistics(this);
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final void onStateChange(Tunnel.State newState) {
        // Read before the overwrite, so onDown fires only on a change from up to not up, never for
        // a repeated DOWN or a tunnel that never came up.
        boolean wasUp = this.state == 3;
        // Every state other than UP, including TOGGLE, is stored as 0.
        this.state = newState == Tunnel.State.UP ? 3 : 0;
        if (wasUp && this.state != 3 && this.onDown != null) {
            this.onDown.invoke(this);
        }
    }

    @Override
    public final void close() throws Exception {
        // No configuration is passed because the tunnel is only being taken down.
        this.backend.setState(this, Tunnel.State.DOWN, null);
    }
}
