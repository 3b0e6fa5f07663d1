/*
 * A ResponseBody that reports the upstream body's length and content type but reads its bytes from
 * the supplied BufferedSource.
 */
package app.proxy;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class WrappedResponseBody extends ResponseBody {
    public final ResponseBody upstreamBody;
    public final BufferedSource bodySource;

    public WrappedResponseBody(ResponseBody responseBody, BufferedSource bodySource) {
        this.upstreamBody = responseBody;
        this.bodySource = bodySource;
    }

    @Override
    public final long contentLength() {
        return this.upstreamBody.contentLength();
    }

    @Override
    public final BufferedSource source() {
        // Closing this body closes bodySource, since ResponseBody.close closes what source()
        // returns.
        return this.bodySource;
    }

    @Override
    public final MediaType contentType() {
        return this.upstreamBody.contentType();
    }
}
