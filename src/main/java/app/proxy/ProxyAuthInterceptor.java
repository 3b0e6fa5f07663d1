/*
 * OkHttp interceptor that removes any Proxy-Authorization header from each request. For plain HTTP
 * URLs only, it then sets that header to the config's current authHeader.
 */
package app.proxy;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.Interceptor.Chain;
import okhttp3.Request;

import java.io.IOException;

public final class ProxyAuthInterceptor implements Interceptor {
    public final LiveTlsProxyServer config;

    public ProxyAuthInterceptor(LiveTlsProxyServer config) {
        this.config = config;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read on every request, so a changed value on the config applies to later requests.
        String header = this.config.authHeader;
        Request.Builder builder = request.newBuilder();
        // Removed first so a header already on the request never reaches an HTTPS request.
        builder.removeHeader("Proxy-Authorization");
        // Only plain HTTP requests carry the proxy credentials in the request headers
        if (!((HttpUrl) request.url()).isHttps())
            builder.header("Proxy-Authorization", header);
        return chain.proceed(builder.build());
    }
}
