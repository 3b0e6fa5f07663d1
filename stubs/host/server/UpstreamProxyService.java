// Stand-in for the upstream HTTP proxies (S11): the catalogue proxies the app reaches over TLS
// (vod_tls_proxies.json routes, SNI proxy-N.relay-host.example) on STUB_IP:3128, and the plain
// sticky-session proxy (the code's 203.0.113.7:8453) on STUB_IP:8453. Each speaks HTTP proxy:
// CONNECT host:port opens a tunnel, GET/HEAD/POST http://host/path is forwarded, both only with a
// Basic Proxy-Authorization the proxy accepts (PROXY_USERNAME:PROXY_PASSWORD, on 8453 also
// PROXY_USERNAME-session-<32 hex>); otherwise 407. Target host names resolve through the hosts
// file of build/stub-tls.sh (all outside hosts are the stand-ins on this machine); other names get
// 502. Each request is appended to target/stub-data/<proxy name>/requests.log ("user METHOD
// target"); a file target/stub-data/<proxy name>/down makes that proxy close connections at once.
// In the test or runner JVM the constructor only points the code's fixed addresses (203.0.113.10,
// 203.0.113.7) at this machine (UpstreamProxy.fixedAddress reads fenreren.address.<address>).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class UpstreamProxyService implements HttpHandler {
    static final String IP = System.getenv().getOrDefault("STUB_IP", "127.0.0.1");

    static boolean listening;

    UpstreamProxyService() {
        System.setProperty("fenreren.address.203.0.113.10", IP);
        System.setProperty("fenreren.address.203.0.113.7", IP);
        if (System.getProperty("sun.java.command", "").startsWith("server.StubServers") && !listening) {
            listening = true;
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("target/tls/server.p12")) {
                    ks.load(in, "stubpass".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "stubpass".toCharArray());
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                listen(ctx.getServerSocketFactory().createServerSocket(3128, 64, InetAddress.getByName(IP)), false);
                listen(new ServerSocket(8453, 64, InetAddress.getByName(IP)), true);
            } catch (Exception e) {
                throw new IllegalStateException("upstream proxy stand-in", e);
            }
        }
    }

    /** The proxy is not an HTTP service of its own host name. */
    @Override
    public void handle(HttpExchange x) throws IOException {
        StubServers.send(x, 421, "text/plain", "use this host as an HTTP proxy on port 3128".getBytes());
    }

    static void listen(ServerSocket server, boolean sticky) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client, sticky)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "upstream-proxy-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    static void serve(Socket client, boolean sticky) {
        try (Socket c = client) {
            String name = "sticky.relay-host.example";
            if (c instanceof SSLSocket) {
                ((SSLSocket) c).startHandshake();
                name = "";
                for (SNIServerName n : ((ExtendedSSLSession) ((SSLSocket) c).getSession()).getRequestedServerNames()) {
                    name = ((SNIHostName) n).getAsciiName();
                }
            }
            Path dir = Paths.get("target/stub-data", name.isEmpty() ? "unnamed-proxy" : name);
            if (Files.exists(dir.resolve("down"))) {
                return;
            }
            InputStream in = c.getInputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            String user = null;
            StringBuilder forwarded = new StringBuilder();
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (line.toLowerCase().startsWith("proxy-authorization:")) {
                    user = acceptedUser(line.substring(20).trim(), sticky);
                } else if (!line.toLowerCase().startsWith("proxy-connection:") && !line.toLowerCase().startsWith("connection:")) {
                    forwarded.append(line).append("\r\n");
                }
            }
            OutputStream out = c.getOutputStream();
            if (request.length != 3 || user == null) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"relay\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            Files.createDirectories(dir);
            Files.write(dir.resolve("requests.log"), (user + " " + request[0] + " " + request[1] + "\n").getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            boolean connect = request[0].equals("CONNECT");
            String authority = connect ? request[1] : request[1].replaceFirst("^http://", "").replaceFirst("/.*$", "");
            String host = authority.replaceFirst(":\\d+$", "");
            int port = authority.matches(".*:\\d+$") ? Integer.parseInt(authority.replaceFirst("^.*:", "")) : connect ? 443 : 80;
            String address = resolve(host);
            if (address == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket target = new Socket(address, port)) {
                if (connect) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    String path = request[1].replaceFirst("^http://[^/]*", "");
                    target.getOutputStream().write((request[0] + " " + (path.isEmpty() ? "/" : path) + " " + request[2] + "\r\n"
                            + forwarded + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread up = new Thread(() -> copy(in, target));
                up.start();
                copy(target.getInputStream(), c);
            }
        } catch (IOException | RuntimeException e) {
            // the client or target went away
        }
    }

    /** The user name of an accepted Basic credential, or null. */
    static String acceptedUser(String authorization, boolean sticky) {
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String user = pair.substring(0, Math.max(0, pair.indexOf(':')));
        boolean known = user.equals("PROXY_USERNAME") || sticky && user.matches("PROXY_USERNAME-session-[a-f0-9]{32}");
        return known && pair.endsWith(":PROXY_PASSWORD") ? user : null;
    }

    /** The address the hosts file gives a name (loopback literals pass as they are), or null. */
    static String resolve(String host) throws IOException {
        if (host.startsWith("127.")) {
            return host;
        }
        Map<String, String> hosts = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("target/tls/hosts"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                hosts.put(parts[1], parts[0]);
            }
        }
        return hosts.get(host.toLowerCase());
    }

    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (head.size() < 32768) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("end of request head");
            }
            head.write(b);
            String text = head.toString("ISO-8859-1");
            if (text.endsWith("\r\n\r\n")) {
                return text.substring(0, text.length() - 4);
            }
        }
        throw new IOException("request head too long");
    }

    static void copy(InputStream in, Object to) {
        try {
            OutputStream out = to instanceof Socket ? ((Socket) to).getOutputStream() : (OutputStream) to;
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            if (to instanceof Socket && !(to instanceof SSLSocket)) {
                ((Socket) to).shutdownOutput();
            }
        } catch (IOException e) {
            // closed
        }
    }
}
