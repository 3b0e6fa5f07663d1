package app.vpn;

import com.wireguard.android.backend.Statistics;

/**
 * The running WireGuard tunnel (EasyVpnService.tunnel). state 3 means up; stats() gives the
 * per-peer counters and last handshake. Example: tunnel.stats().getPeers().get(serverKey).rx.
 */
public final class ImmutableSetBuilder {
    /** 3 = up. */
    public volatile int state;

    public final int getState() {
        return this.state;
    }

    public final Statistics stats() {
        throw new UnsupportedOperationException("not yet: VPN: EasyVpnService, tunnel, local SOCKS server, monitors");
    }
}
