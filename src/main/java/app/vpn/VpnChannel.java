package app.vpn;

/** The tunnel file descriptor channel: a VPN resource the service closes on teardown (DispatchRunnable kind 21); close() may throw. */
public interface VpnChannel extends AutoCloseable {
}
