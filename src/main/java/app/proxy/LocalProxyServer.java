package app.proxy;

import app.events.EngineCallback;

import android.util.Log;

import app.dispatch.NamedThreadFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okio.ByteString;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loopback HTTP proxy engine (also called ProxyEngine) that forwards WebView, native-player
 * and download traffic to the VodSession's current upstream and reports failures to its
 * RouteBinding handlers. One engine is active at a time (active, guarded by the class lock);
 * close() is stop(). Example: the WebView's proxy override points at
 * "http://127.0.0.1:" + serverSocket.getLocalPort().
 */
public final class LocalProxyServer implements AutoCloseable {
    /** The single active engine; swapped under the class lock (PlaybackController.createEngine). */
    public static LocalProxyServer active;

    public final boolean nativeMode;
    public ServerSocket serverSocket;
    /**
     * Keys only; values are always TRUE. Everything stop() must close is tracked here.
     */
    public final ConcurrentHashMap openSockets = new ConcurrentHashMap<>();
    /**
     * Read once per request in serve(), so a new session affects only later requests.
     */
    public volatile VodSession session;
    public volatile VodSession fallbackSession;
    public volatile RouteBinding routeState;
    public volatile boolean failedOver;
    public volatile RouteBinding failureHandler;
    public volatile RouteBinding fallbackHandler;
    /**
     * The names VodPlayerPane clears before stop(); probably failureHandler and fallbackHandler
     * under other names (MISSING-CLASSES 1.3).
     */
    public volatile RouteBinding requestListener;
    public volatile RouteBinding stateListener;
    public volatile EngineCallback callback;

    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(14));

    public LocalProxyServer(boolean nativeMode) {
        this.nativeMode = nativeMode;
        try {
            // Port 0 picks a free loopback port; a bind failure surfaces unchecked from the
            // constructor.
            this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.executor.execute(this::acceptLoop);
    }

    /** Hands each client to ProxyTask2 kind 5 until the server socket closes. */
    private void acceptLoop() {
        // Ends only once the server socket is closed; any other error goes straight back to
        // accept.
        while (!this.serverSocket.isClosed()) {
            try {
                Socket socket = this.serverSocket.accept();
                // Tracked before its task starts, so stop() also closes a client that is not
                // served yet.
                this.openSockets.put(socket, Boolean.TRUE);
                this.executor.execute(new ProxyTask2(5, this, socket));
            } catch (IOException | RuntimeException e) {
                // closed, or the pool is shut down
            }
        }
    }

    /** The active engine (SetSourceTask reads its port). */
    public static LocalProxyServer getInstance() {
        synchronized (LocalProxyServer.class) {
            return active;
        }
    }

    /** Copies one socket's input to the other's output until either side closes. */
    public static void pipe(Socket from, Socket to) {
        LiveTlsProxyServer.pipe(from, to);
    }

    /** Serves one accepted client connection (ProxyTask2 kind 5). */
    /**
     * Serves one proxy request: CONNECT host:port opens a tunnel, any other method with an
     * absolute URL is forwarded. With no session or a direct session it dials the target itself;
     * otherwise it goes through the session's upstream (TLS where VodSocketFactory has a route)
     * with Basic Proxy-Authorization, the user name carrying "-session-<id>" on the sticky route.
     * A refused or unreachable upstream answers 502 and fails the route over.
     */
    public final void serve(Socket socket) throws Exception {
        // 15 s for the request head; cleared once relaying starts.
        socket.setSoTimeout(15000);
        String[] lines = LiveTlsProxyServer.readHeader(socket.getInputStream()).split("\r\n");
        String[] request = lines[0].split(" ");
        if (request.length != 3) {
            throw new IOException("Invalid proxy request");
        }
        boolean connect = request[0].equals("CONNECT");
        HttpUrl url = connect ? HttpUrl.get("https://" + request[1] + "/") : HttpUrl.get(request[1]);
        String host = url.host();
        VodSession current = this.session;
        UpstreamProxy upstream = null;
        // Stays -1 without a session; markFailed and reportHttpError then do nothing.
        int routeSwitches = -1;
        if (current != null) {
            // Proxy and route count are read together under the session lock, so any failure
            // report names the route this request used.
            synchronized (current) {
                upstream = current.isProxied() ? current.currentProxy : null;
                routeSwitches = current.getRouteSwitches();
            }
        }
        StringBuilder head = new StringBuilder();
        head.append(request[0]).append(' ').append(upstream == null && !connect ? url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()) : request[1]).append(' ').append(request[2]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].toLowerCase(Locale.ROOT);
            // Drops the client's proxy and Connection headers. The lowercase copy is only for
            // matching; the original line is sent.
            if (!name.startsWith("proxy-") && !name.startsWith("connection:")) {
                head.append(lines[i]).append("\r\n");
            }
        }
        if (upstream != null) {
            // Example: user "u" with sessionId "42" authenticates as "u-session-42".
            String user = upstream.sessionId.isEmpty() ? upstream.username : upstream.username + "-session-" + upstream.sessionId;
            head.append("Proxy-Authorization: Basic ").append(ByteString.encodeString(user + ":" + upstream.password, StandardCharsets.ISO_8859_1).base64()).append("\r\n");
        }
        // Other requests ask the server to close after one response, since a client connection
        // carries one request here.
        head.append(connect ? "\r\n" : "Connection: close\r\n\r\n");
        OutputStream client = socket.getOutputStream();
        Socket target;
        try {
            // TLS only where a route is registered for this upstream's key; otherwise a plain
            // socket with a 10 s connect timeout.
            if (upstream != null && VodSocketFactory.routes.containsKey(ProxyCatalogue.keyOf(upstream))) {
                target = VodSocketFactory.openTlsSocket(upstream);
            } else {
                target = new Socket();
                target.connect(upstream != null ? new InetSocketAddress(upstream.host, upstream.port) : new InetSocketAddress(host, url.port()), 10000);
            }
        } catch (IOException e) {
            // A failed direct dial is only logged; only a failed upstream fails the route over.
            reportRequest(host, routeSwitches, "connect", 0, e, false, 0, false);
            if (upstream != null) {
                markFailed(routeSwitches, host, false);
            }
            client.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        this.openSockets.put(target, Boolean.TRUE);
        try {
            // A direct CONNECT sends no head: the target gets the client's TLS bytes straight
            // away.
            if (upstream != null || !connect) {
                target.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            if (connect) {
                if (upstream != null) {
                    String reply = LiveTlsProxyServer.readHeader(target.getInputStream());
                    // The status code sits at chars 9 to 11 of "HTTP/1.1 200 ..."; a short or
                    // non-numeric reply throws and ends the request.
                    int status = Integer.parseInt(reply.substring(9, 12));
                    if (status != 200) {
                        // 407: the upstream refused the credential, which the attestor hears of.
                        if (status == 407) {
                            ProxyAttestor.reportFailure(upstream);
                        }
                        reportHttpError(routeSwitches, status, host);
                        markFailed(routeSwitches, host, false);
                        client.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        return;
                    }
                }
                client.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            // Timeouts lifted for the long-lived relay.
            socket.setSoTimeout(0);
            target.setSoTimeout(0);
            // The task gets both sockets; this thread copies target to client.
            this.executor.execute(new ProxyTask2(6, socket, target));
            pipe(target, socket);
        } finally {
            // Runs on every exit, including the 502 return after a refused CONNECT.
            this.openSockets.remove(target);
            LiveTlsProxyServer.closeQuietly(target);
        }
    }

    /** Logs one relayed request's outcome with the route it took. */
    public final void reportRequest(String host, int routeSwitches, String stage, int status, Throwable cause, boolean headersSent, int retries, boolean willRetry) {
        Log.i("VodRoute", "request " + host + " stage=" + stage + " status=" + status + " retries=" + retries
                + (willRetry ? " retrying" : "") + (headersSent ? " after headers" : "")
                + (cause == null ? "" : " cause=" + cause.getClass().getSimpleName()) + " route=" + routeSwitches);
    }

    /**
     * Fails the route over once per engine: the controller's DeferredTask checks that the route
     * has not switched since (routeSwitches) and tries the next one. Ignored without a handler or
     * once the route has moved on.
     */
    public final void markFailed(int routeSwitches, String host, boolean stalled) {
        // failureHandler takes precedence over routeState.
        RouteBinding handler = this.failureHandler != null ? this.failureHandler : this.routeState;
        VodSession current = this.session;
        // A different route count means the route already moved on; a closed server socket means
        // this engine has stopped.
        if (handler == null || current == null || current.getRouteSwitches() != routeSwitches || this.serverSocket.isClosed()) {
            return;
        }
        // Check and set under the lock, so concurrent failures post only one task.
        synchronized (this) {
            if (this.failedOver) {
                return;
            }
            this.failedOver = true;
        }
        PlaybackController.mainHandler.post(new DeferredTask(handler.owner, handler.candidates, handler.context, routeSwitches, host, stalled));
    }

    /** An HTTP error of a relayed request: 403 and 451 deny the route, which fails over. */
    public final void reportHttpError(int routeSwitches, int status, String host) {
        VodSession current = this.session;
        if (current == null || current.getRouteSwitches() != routeSwitches) {
            return;
        }
        // Every error is recorded; only 403 and 451 on a proxied session fail over.
        current.recordFailure(status, host);
        if ((status == 403 || status == 451) && current.isProxied()) {
            markFailed(routeSwitches, host, false);
        }
    }

    /** Closes the server socket and every open connection; the active engine slot is freed. */
    public final void stop() {
        synchronized (LocalProxyServer.class) {
            // The slot is cleared only while this engine holds it, so stopping an old engine
            // leaves a newer one active.
            if (active == this) {
                active = null;
            }
        }
        try {
            // Closed first so acceptLoop exits.
            this.serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Object socket : this.openSockets.keySet()) {
            LiveTlsProxyServer.closeQuietly((Socket) socket);
        }
        this.openSockets.clear();
        this.executor.shutdownNow();
    }

    /** The name DownloadRoute uses for stop(). */
    @Override
    public final void close() {
        stop();
    }
}
