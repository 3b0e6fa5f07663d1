/*
 * Immutable host and port pair whose address() form is used as a lookup key.
 */
package app.proxy;

public final class ProxyAddress {
    public final String host;
    public final int port;

    public ProxyAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public final String address() {
        return host + ":" + port;
    }
}
