package app.proxy;

/**
 * One encrypted VOD proxy route from vod_tls_proxies.json: the TLS host and port to dial and the
 * SNI server name. Example: ("203.0.113.9", 443, "edge.example").
 */
public final class VodRoute {
    public final String host;
    public final int port;
    public final String serverName;

    public VodRoute(String host, int port, String serverName) {
        this.host = host;
        this.port = port;
        this.serverName = serverName;
    }
}
