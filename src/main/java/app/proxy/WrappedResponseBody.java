package app.proxy;

/**
 * Keeps the upstream body's length and content type but reads bytes from another source.
 */
public final class WrappedResponseBody extends f9.j0_2 {
    public final f9.j0_2 upstreamBody;
    public final v9.z_2 bodySource;

    public WrappedResponseBody(f9.j0_2 responseBody, v9.z_2 bodySource) {
        this.upstreamBody = responseBody;
        this.bodySource = bodySource;
    }

    @Override
    public final long h() {
        return this.upstreamBody.h();
    }

    @Override
    public final v9.g_2 j() {
        return this.bodySource;
    }

    @Override
    public final f9.z_2 i() {
        return this.upstreamBody.i();
    }
}
