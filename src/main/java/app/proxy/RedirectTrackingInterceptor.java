/*
 * OkHttp interceptor that publishes a call's progress into shared atomics: the host being
 * contacted, a stage label, the last status code, and the redirect count and time. Before
 * proceeding it records the request host and waiting_headers; once headers arrive it stores the
 * code and waiting_body. For a 3xx it stamps the redirect time, counts it and sets
 * following_redirect. It also records the host in the route evidence when no upstream session is
 * set, and points lastUrl at the Location target's host.
 */
package app.proxy;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.Interceptor.Chain;
import okhttp3.Request;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class RedirectTrackingInterceptor implements Interceptor {
    public final ProxyAwareCall owner;
    public final AtomicReference stage;
    public final AtomicReference lastUrl;
    public final AtomicInteger statusCode;
    public final AtomicLong redirectStartNanos;
    public final AtomicInteger redirectCount;
    public final UpstreamProxy session;

    public RedirectTrackingInterceptor(ProxyAwareCall owner, AtomicReference lastUrl, AtomicReference stage, AtomicInteger statusCode, AtomicLong redirectStartNanos, AtomicInteger redirectCount, UpstreamProxy session) {
        this.owner = owner;
        this.lastUrl = lastUrl;
        this.stage = stage;
        this.statusCode = statusCode;
        this.redirectStartNanos = redirectStartNanos;
        this.redirectCount = redirectCount;
        this.session = session;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Stores only the host, not the full URL.
        this.lastUrl.set(((HttpUrl) request.url()).host());
        this.stage.set("waiting_headers");
        Response response = chain.proceed(request);
        HttpUrl url = (HttpUrl) request.url();
        int code = response.code();
        this.statusCode.set(code);
        this.stage.set("waiting_body");
        // Any 300–399 code counts, including one without a Location header.
        if (code >= 300 && code < 400) {
            long now = System.nanoTime();
            this.redirectStartNanos.set(now);
            this.redirectCount.incrementAndGet();
            this.stage.set("following_redirect");
            if (this.session == null) {
                RouteEvidence.recordHost(this.owner.routeState, url);
            }
            // Relative Location values resolve against the request URL, and a missing header
            // resolves to the request URL itself. An unparseable value gives null, and lastUrl
            // keeps the request host.
            HttpUrl target = url.resolve(response.header("Location", ""));
            if (target != null) {
                this.lastUrl.set(target.host());
            }
        }
        return response;
    }
}
