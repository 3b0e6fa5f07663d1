package app.vpn;

/** The local SOCKS5 server's session: a VPN resource the service closes on teardown (DispatchRunnable kind 21); close() may throw. */
public interface VpnSession extends AutoCloseable {
}
