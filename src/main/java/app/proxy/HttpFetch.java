/*
 * Performs small HTTP GETs through a shared OkHttp client that ignores system proxies. Each
 * request goes to ProxyRequests.fetchWithRetry with a CatalogueDownloader that enforces a byte
 * limit and feeds the action. fetchString and its two aliases use a derived client with 2-second
 * timeouts and decode the result as UTF-8.
 */
package app.proxy;

import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.control.ProxyRequests;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class HttpFetch {
    public static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // NO_PROXY makes these requests connect directly, whatever proxy the system has set.
        builder.proxy(Proxy.NO_PROXY);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(5L, unit);
        builder.readTimeout(8L, unit);
        builder.writeTimeout(5L, unit);
        client = builder.build();
    }

    public static byte[] fetchBytes(OkHttpClient client, String url, String label,
                             int limit, ByteConsumer action, long deadline, boolean stream) {
        Request.Builder rb = new Request.Builder();
        rb.url(url);
        rb.header("Accept", "application/json,image/*,text/plain,*/*");
        rb.header("User-Agent", "StreamBox-Android/1.2.104");
        Request request = rb.build();
        // The request host is passed separately, and fetchWithRetry returns the downloaded bytes
        // as an Object that is cast to byte[].
        return (byte[]) ProxyRequests.fetchWithRetry(client, request.url().host(), label, null, deadline,
                stream, false, new CatalogueDownloader(request, limit, action));
    }

    public static String fetchString(String url, String label, BodyHandler action, long deadline) {
        OkHttpClient.Builder b = client.newBuilder();
        b.connectTimeout(2L, TimeUnit.SECONDS);
        b.readTimeout(2L, TimeUnit.SECONDS);
        // The write timeout is at most 2000 ms, or deadline if that is smaller.
        b.writeTimeout(Math.min(2000L, deadline), TimeUnit.MILLISECONDS);
        OkHttpClient shortLived = b.build();
        // Allows up to 64 MiB (67,108,864 bytes) and wraps action in the kind-13 ComponentName.
        return new String(fetchBytes(shortLived, url, label, 64 * 1024 * 1024,
                new callbacks.ComponentName(13, action), deadline, true), StandardCharsets.UTF_8);
    }

    /** The names EmbedHostSettings (fetchText) and app.callbacks.DispatchTask (fetch) use for fetchString. */
    public static String fetchText(String url, String label, BodyHandler action, long deadline) {
        return fetchString(url, label, action, deadline);
    }

    public static String fetch(String url, String label, BodyHandler action, long deadline) {
        return fetchString(url, label, action, deadline);
    }
}
