package app.proxy;

/**
 * A Request tag (tag(ProxyTag.class, ...)) marking a response served through the proxy
 * (ProxyAwareCall). Kind 0 is the only kind used.
 */
public final class ProxyTag {
    public final int kind;

    public ProxyTag(int kind) {
        this.kind = kind;
    }
}
