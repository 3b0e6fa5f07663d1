package app.vpn;

/**
 * One SOCKS5 request: command (1 CONNECT, 3 UDP ASSOCIATE), port and host (address text or
 * domain name). Example: (1, 443, "example.com").
 */
public final class BackCallback {
    public final int command;
    public final int port;
    public final String host;

    /**
     * Values are stored as given; port and command are not checked here.
     */
    public BackCallback(int command, int port, String host) {
        this.command = command;
        this.port = port;
        this.host = host;
    }
}
