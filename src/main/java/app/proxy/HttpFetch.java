package app.proxy;

import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.control.ProxyRequests;

public abstract class HttpFetch {
    public static final http.HttpClient client;

    static {
        http.HttpClientBuilder builder = new http.HttpClientBuilder();
        // Fetches always bypass any system proxy.
        builder.proxy(Proxy.NO_PROXY);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeoutSeconds(5L);
        builder.readTimeout(8L, unit);
        builder.writeTimeout(5L, unit);
        client = new http.HttpClient(builder);
    }

    /**
     * Response size is capped by limit and the retry loop is bounded by deadline.
     */
    public static byte[] fetchBytes(http.HttpClient client, String url, String label,
                             int limit, ByteConsumer action, long deadline, boolean stream) {
        core.ComponentRegistry rb = new core.ComponentRegistry(4);
        rb.setUrl(url);
        rb.addHeader("Accept", "application/json,image/*,text/plain,*/*");
        rb.addHeader("User-Agent", "StreamBox-Android/1.2.104");
        requests.PreparedRequest request = new requests.PreparedRequest(rb);
        return (byte[]) ProxyRequests.fetchWithRetry(client, ((http.Headers) request.request).url, label, null, deadline,
                stream, false, new CatalogueDownloader(request, limit, action));
    }

    public static String fetchString(String url, String label, BodyHandler action, long deadline) {
        http.HttpClientBuilder b = client.newBuilder();
        b.connectTimeoutSeconds(2L);
        b.readTimeout(2L, TimeUnit.SECONDS);
        // Write timeout is the smaller of 2 s and deadline, e.g. a 1500 ms deadline gives 1500 ms.
        b.writeTimeout(Math.min(2000L, deadline), TimeUnit.MILLISECONDS);
        http.HttpClient shortLived = new http.HttpClient(b);
        // Bodies are capped at 64 MiB and decoded as UTF-8.
        return new String(fetchBytes(shortLived, url, label, 64 * 1024 * 1024,
                new callbacks.ComponentName(13, action), deadline, true), StandardCharsets.UTF_8);
    }
}
