package app.vpn;

/** The channel to the VPN API server (its HTTP client): a VPN resource the service closes on teardown (DispatchRunnable kind 21); close() may throw. */
public interface VpnChannel extends AutoCloseable {
}
