package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J14's download rules: the body, the size cap and no https -> http redirect. */
public class HttpDownloaderTest {
    private HttpsServer https;
    private HttpServer http;
    /** The stand-in certificate names STUB_IP (build/stub-tls.sh), so the test servers listen there. */
    private final String ip = System.getenv().getOrDefault("STUB_IP", "127.0.0.1");
    /**
     * Seven bytes, so the cap of 4 below is exceeded.
     */
    private final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            // The password must match the one the keystore was written with.
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No trust managers: the server only presents its own key.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes a free port; 8 is the accept backlog.
        http = HttpServer.create(new InetSocketAddress(ip, 0), 8);
        https = HttpsServer.create(new InetSocketAddress(ip, 0), 8);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        // Built once the plain server exists, so its port is known.
        String down = "http://" + ip + ":" + http.getAddress().getPort() + "/p.png";
        // Both servers get the same three paths.
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/p.png", x -> { x.sendResponseHeaders(200, png.length); x.getResponseBody().write(png); x.close(); });
            // A relative Location resolves against the https origin, so it stays on https.
            s.createContext("/hop", x -> { x.getResponseHeaders().set("Location", "/p.png"); x.sendResponseHeaders(302, -1); x.close(); });
            // An absolute http URL, which the download must refuse to follow.
            s.createContext("/down", x -> { x.getResponseHeaders().set("Location", down); x.sendResponseHeaders(302, -1); x.close(); });
            s.start();
        }
    }

    @After
    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private byte[] get(String path, int max) throws IOException {
        return HttpDownloader.fetchBytes(HttpDownloader.INSTANCE, "https://" + ip + ":" + https.getAddress().getPort() + path,
                "vod-movie", max, () -> false, 5000L, false);
    }

    @Test
    public void followsSameSchemeRedirectsButNotHttpsToHttp() throws Exception {
        // A same-scheme hop is followed and returns the body unchanged.
        assertArrayEquals(png, get("/hop", 1024));
        try {
            get("/down", 1024);
            fail("followed an https -> http redirect");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("https to http"));
        }
        try {
            get("/p.png", 4);
            fail("accepted a body over the cap");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("over 4 bytes"));
        }
    }
}
