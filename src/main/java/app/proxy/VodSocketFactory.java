package app.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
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

    /**
     * Dials the proxy's route over TLS, naming the route's server_name in SNI and checking the
     * certificate against it. Example: "edge.example:3128" with route ("203.0.113.9", 443,
     * "edge.example") connects to 203.0.113.9:443 and expects a certificate for edge.example.
     */
    public static SSLSocket openTlsSocket(UpstreamProxy proxy) throws IOException {
        VodRoute route = routes.get(ProxyCatalogue.keyOf(proxy));
        if (route == null) {
            throw new IOException("No encrypted proxy route");
        }
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        try {
            socket.connect(new InetSocketAddress(route.host, route.port), 8000);
            socket.setSoTimeout(15000);
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(route.serverName)));
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            if (!hostnameVerifier.verify(route.serverName, socket.getSession())) {
                throw new SSLPeerUnverifiedException("Proxy certificate does not match " + route.serverName);
            }
            return socket;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }
}
