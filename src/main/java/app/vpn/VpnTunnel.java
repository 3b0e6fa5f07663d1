package app.vpn;

/** The WireGuard backend tunnel handle: a VPN resource the service closes on teardown (DispatchRunnable kind 21); close() may throw. */
public interface VpnTunnel extends AutoCloseable {
}
