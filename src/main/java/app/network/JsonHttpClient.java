/*
 * Builds one OkHttp client for JSON calls against a base URL, with fixed timeouts and an optional
 * custom socket factory and DNS resolver, and tears that client down on close. The base URL,
 * client and JSON media type are set once in the constructor and read afterwards; close should be
 * the last call, since it cancels calls in flight and shuts the dispatcher's executor.
 */
package app.network;

import okhttp3.OkHttpClient;
import okhttp3.MediaType;

import java.io.Closeable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import kotlin.jvm.internal.Intrinsics;

public final class JsonHttpClient implements Closeable {

    public final String baseUrl;
    public final OkHttpClient httpClient;
    public final MediaType jsonMediaType;

    public JsonHttpClient(String baseUrl, SocketFactory socketFactory, DnsResolver dnsResolver) {
        this.baseUrl = baseUrl;
        MediaType.Companion companion = MediaType.Companion;
        this.jsonMediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        httpClientBuilder.connectTimeout(30L, unit);
        httpClientBuilder.readTimeout(15L, unit);
        httpClientBuilder.writeTimeout(15L, unit);
        Intrinsics.checkNotNullParameter(unit, "unit");
        // In OkHttp the call timeout spans the whole call, connect and read included, so each call
        // is bounded to 15 seconds end to end.
        httpClientBuilder.callTimeout(15L, unit);
        // A null socket factory or resolver leaves OkHttp's default in place.
        if (socketFactory != null) {
            httpClientBuilder.socketFactory(socketFactory);
        }
        if (dnsResolver != null) {
            httpClientBuilder.dns(dnsResolver);
        }
        this.httpClient = httpClientBuilder.build();
    }

    @Override
    public final void close() {
        OkHttpClient httpClient = this.httpClient;
        httpClient.dispatcher().cancelAll();
        ((ThreadPoolExecutor) httpClient.dispatcher().executorService()).shutdown();
        httpClient.connectionPool().evictAll();
    }
}
