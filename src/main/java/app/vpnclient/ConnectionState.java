package app.vpnclient;

/**
 * The VPN service state (EasyVpnService.connectionState). DISCONNECTED: nothing running;
 * CONNECTING: the tunnel is being brought up; STANDBY: the tunnel and the local SOCKS server are
 * up but traffic is not forwarded; CONNECTED: up and forwarding. Reported in lower case, e.g.
 * "standby".
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    STANDBY,
    CONNECTED
}
