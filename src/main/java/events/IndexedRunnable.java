package events;

/**
 * A main-thread step picked by kind. Kind 10 runs after the proxy mode changed
 * (ProxyModeChangeListener).
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;

    public IndexedRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
