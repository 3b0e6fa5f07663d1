package app.proxy;

import http.HttpUrl;
import http.Interceptor;
import http.Response;
import httpchain.InterceptorChain;
import httpheaders.HeadersBuilder;
import device.RequestWrapper;
import httpsource.ComponentRegistry;

import java.io.IOException;

public final class ProxyAuthInterceptor implements Interceptor {
    public final LocalProxyServer2 config;

    public ProxyAuthInterceptor(LocalProxyServer2 config) {
        this.config = config;
    }

    @Override
    public Response intercept(InterceptorChain chain) throws IOException {
        RequestWrapper request = chain.request;
        String header = this.config.authHeader;
        ComponentRegistry builder = request.newBuilder();
        ((HeadersBuilder) builder.headers).removeAll("Proxy-Authorization");
        // Only plain HTTP requests carry the proxy credentials in the request headers
        if (!((HttpUrl) request.url).isHttps())
            builder.header("Proxy-Authorization", header);
        return chain.proceed(new RequestWrapper(builder));
    }
}
