package app.vpn;

/** The tunnel session: a VPN resource the service closes on teardown (DispatchRunnable kind 21); close() may throw. */
public interface VpnSession extends AutoCloseable {
}
