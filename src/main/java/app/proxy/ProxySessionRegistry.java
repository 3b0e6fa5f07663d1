package app.proxy;

/** The proxied sessions; reset() drops them all after a proxy mode change (ProxyModeChangeListener). */
public final class ProxySessionRegistry {
    private ProxySessionRegistry() {
    }

    public static void reset() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
