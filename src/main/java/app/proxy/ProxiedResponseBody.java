/*
 * OkHttp response body that reports the wrapped body's content type and length but serves bytes
 * from a separately supplied source. This lets a caller put a wrapped stream in front of the
 * original while keeping its metadata.
 */
package app.proxy;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class ProxiedResponseBody extends ResponseBody {

    public final ResponseBody delegate;
    public final BufferedSource source;

    public ProxiedResponseBody(ResponseBody delegate, BufferedSource source) {
        this.delegate = delegate;
        this.source = source;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The delegate's own source is not used here; ResponseBody.close closes the source
        // returned by this method.
        return source;
    }

}
