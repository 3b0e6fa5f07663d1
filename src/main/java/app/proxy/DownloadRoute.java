/*
 * Builds per-download HTTP clients that either connect directly or go through a dedicated
 * LocalProxyServer listening on loopback. forSession picks the route from a session string, and
 * the constructor points a java.net.Proxy at the server's bound port. client() lazily builds one
 * OkHttpClient on that proxy. close() marks the route closed under the instance lock and hands the
 * detached client to the shared two-thread executor for cleanup; after that, client() throws.
 */
package app.proxy;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import app.dispatch.NamedThreadFactory;

/**
 * HTTP client for downloads, routed through a local proxy server when a session is set.
 */
public final class DownloadRoute implements AutoCloseable {
    /**
     * Shared by every route; close() submits its cleanup task here, so the teardown runs off the
     * calling thread.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new NamedThreadFactory(12));

    public final String sessionId;
    public final Proxy proxy;
    public final LocalProxyServer localServer;
    /**
     * Built on the first client() call; this class reads and writes client and closed only inside
     * synchronized (this) in client() and close().
     */
    public OkHttpClient client;
    public boolean closed;

    public DownloadRoute(String sid, LocalProxyServer srv) {
        sessionId = sid;
        localServer = srv;
        // A null server means a direct connection. Otherwise the proxy targets loopback on the
        // server's bound port, so the server socket must already be bound (an unbound ServerSocket
        // reports port -1).
        proxy = srv == null ? Proxy.NO_PROXY
            : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", srv.serverSocket.getLocalPort()));
    }

    public static DownloadRoute createSession() throws IOException {
        // UUID text without dashes is 32 lowercase hex digits, which is exactly what the session
        // pattern in forSession accepts.
        return forSession(UUID.randomUUID().toString().replace("-", ""));
    }

    public static void logCleanupFailure(RuntimeException e) {
        // Only logs the warning; the exception is not rethrown.
        Log.w("DownloadRoute", "Download cleanup failed", e);
    }

    // "internal:host:port" reuses a catalogued proxy; a 32-hex id is a session on the fixed download proxy.
    public static DownloadRoute forSession(String sessionId)
            throws IOException {

        // No session gives a direct route with an empty id and no local server.
        if (sessionId == null || sessionId.isEmpty())
            return new DownloadRoute("", null);

        if (sessionId.startsWith("internal:")) {
            // Mode 2 rejects internal routes before the catalogue is searched.
            if (ProxyUtils.mode == 2)
                throw new IOException("Proxy is disabled");
            for (UpstreamProxy route : ProxyCatalogue.selectAllowed()) {
                // Only proxies returned by selectAllowed can match, and the id must equal
                // internal:host:port exactly.
                if (sessionId.equals("internal:" + route.host + ":" + route.port)) {
                    LocalProxyServer server = new LocalProxyServer(false);
                    server.session = new VodSession(route);
                    server.fallbackSession = null;
                    return new DownloadRoute(sessionId, server);
                }
            }
            throw new IOException("Saved download proxy is unavailable");
        }

        // The format is checked before the mode, so a malformed id is reported as invalid even
        // while the proxy is off.
        if (!sessionId.matches("[a-f0-9]{32}"))
            throw new IOException("Invalid download session");
        if (ProxyUtils.mode == 2)
            throw new IOException("This download requires its saved proxy session; enable the proxy to resume");

        UpstreamProxy mediaBase = ProxyAttestor.currentProxy();
        // The session id travels on the upstream route, together with the credentials of the
        // current proxy, on a fixed address and port.
        UpstreamProxy sessionRoute = new UpstreamProxy(
            UpstreamProxy.fixedAddress("203.0.113.7"), 8453,
            mediaBase.username, mediaBase.password, sessionId);
        LocalProxyServer server = new LocalProxyServer(false);
        server.session = new VodSession(sessionRoute);
        server.fallbackSession = null;
        return new DownloadRoute(sessionId, server);
    }

    /** The name app.dispatch.DispatchRunnable uses for client(). */
    public final OkHttpClient getClient() {
        return client();
    }

    public final OkHttpClient client() {
        synchronized (this) {
            if (closed)
                throw new IllegalStateException("Download route is closed");
            // Built once and reused; later calls return the same instance until close() clears it.
            if (client == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.proxy(proxy);
                builder.connectTimeout(15L, TimeUnit.SECONDS);
                builder.readTimeout(55L, TimeUnit.SECONDS);
                // Connection failures reach the caller instead of being retried by OkHttp.
                builder.retryOnConnectionFailure(false);
                client = builder.build();
            }
            return client;
        }
    }

    @Override
    public final void close() {
        OkHttpClient current;
        synchronized (this) {
            // A second close() returns here, so cleanup is submitted at most once.
            if (closed)
                return;
            closed = true;
            current = client;
            client = null;
        }
        // Runs outside the lock; current is null when client() was never called.
        EXECUTOR.execute(new app.dispatch.TaskRunnable2(28, this, current));
    }
}
