package app.proxy;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * The body source of a response served through a proxy: reads are tracked against that proxy, and
 * released is set once the body is finished with (ProxyAwareCall).
 */
public final class FallbackSource extends ForwardingSource {
    public final ProxyAwareCall call;
    public final AtomicBoolean released;
    public final UpstreamProxy proxy;

    public FallbackSource(ProxyAwareCall call, Source source, AtomicBoolean released, UpstreamProxy proxy) {
        super(source);
        this.call = call;
        this.released = released;
        this.proxy = proxy;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long read;
        try {
            read = super.read(sink, byteCount);
        } catch (IOException e) {
            // A body that breaks off counts against its proxy once: the endpoint cools down.
            if (released.compareAndSet(false, true)) {
                ProxyCatalogue.markFailed(ProxyCatalogue.keyOf(proxy));
            }
            // The error still reaches the reader after the mark.
            throw e;
        }
        // End of stream sets released without a failure mark, so a later error on this body is
        // never counted.
        if (read == -1L) {
            released.set(true);
        }
        return read;
    }
}
