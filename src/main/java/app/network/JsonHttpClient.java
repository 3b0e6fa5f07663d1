package app.network;

import http.HttpClient;
import http.HttpClientBuilder;
import http.MediaType;
import http.MediaTypes;

import httputil.HttpUtil;

import java.io.Closeable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import runtime.Preconditions;

import text.TextPattern;

public final class JsonHttpClient implements Closeable {

    public final String baseUrl;
    public final HttpClient httpClient;
    public final MediaType jsonMediaType;

    /**
     * socketFactory and dnsResolver are optional; null keeps the builder's defaults.
     */
    public JsonHttpClient(String baseUrl, SocketFactory socketFactory, DnsResolver dnsResolver) {
        this.baseUrl = baseUrl;
        TextPattern tokenPattern = MediaType.TOKEN;
        this.jsonMediaType = MediaTypes.parse("application/json; charset=utf-8");
        HttpClientBuilder httpClientBuilder = new HttpClientBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Connect is allowed 30 s; write and the whole call are each capped at 15 s.
        httpClientBuilder.connectTimeout(30L, unit);
        httpClientBuilder.readTimeout(15L);
        httpClientBuilder.writeTimeout(15L, unit);
        Preconditions.checkParameterNotNull("unit", unit);
        // checkDuration validates the value and turns it into milliseconds, so 15 s is stored as
        // 15000.
        httpClientBuilder.callTimeoutMillis = HttpUtil.checkDuration("timeout", 15L, unit);
        if (socketFactory != null) {
            httpClientBuilder.socketFactory(socketFactory);
        }
        if (dnsResolver != null) {
            httpClientBuilder.dns(dnsResolver);
        }
        this.httpClient = new HttpClient(httpClientBuilder);
    }

    @Override
    public final void close() {
        HttpClient httpClient = this.httpClient;
        httpClient.dispatcher.cancelAll();
        ((ThreadPoolExecutor) httpClient.dispatcher.executorService()).shutdown();
        httpClient.connectionPool.evictAll();
    }
}
