package app.proxy;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocket;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS dial with SNI for the upstream proxies. routes maps "host:port" (ProxyCatalogue.keyOf) to
 * the encrypted route; a proxy without a route is not used. The map is replaced whole.
 */
public final class VodSocketFactory {
    public static volatile Map<String, VodRoute> routes = Collections.emptyMap();
    public static final HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;

    private VodSocketFactory() {
    }

    public static SSLSocket openTlsSocket(UpstreamProxy proxy) throws IOException {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
