/*
 * Holds shared static state for routing stream traffic through upstream proxies: block and failure
 * maps that are wiped when the network key changes, and cached OkHttp clients that reach each
 * upstream proxy through a local LiveTlsProxyServer endpoint. Also turns proxy failures, HTTP
 * statuses and I/O errors into retry decisions and short error codes. init creates the evidence
 * store and the download task factory; until it has run, refreshKey takes the key from
 * ProxyEvidenceStore.currentNetworkKey.
 */
package app.proxy;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import app.dispatch.NamedThreadFactory;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import tv.fenreren.android.livetv.OriginPolicyInterceptor;
import tv.fenreren.android.livetv.ProviderFallbackInterceptor;
import tv.fenreren.android.livetv.RedirectInterceptor;

public abstract class StreamProxy {
    /**
     * Maps a host to the epoch-millisecond time until which it is blocked.
     */
    public static final ConcurrentHashMap<String, Long> blockedUntil = new ConcurrentHashMap<>();
    /**
     * Failure marks per key; refreshKey clears them all and clearFailure drops one host.
     */
    public static final ConcurrentHashMap<String, Long> failedKeys = new ConcurrentHashMap<>();
    public static volatile core.DownloadTaskFactory proxyServer;
    public static String activeKey = "";
    public static final ExecutorService workers = Executors.newFixedThreadPool(4);
    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(13));
    public static final WeakHashMap<OkHttpClient, LinkedHashMap<String, OkHttpClient>> clientCache =
            new WeakHashMap<>();
    /**
     * One LiveTlsProxyServer per proxy digest, shared by clients built from any base client.
     */
    public static final HashMap<String, LiveTlsProxyServer> hostStates = new HashMap<>();
    public static final LinkedHashMap orderedEntries = new LinkedHashMap<>();
    /** Names the callers use for the maps and the pool above (ProxyAwareCall, ProxyModeChangeListener). */
    public static final LinkedHashMap recentKeys = orderedEntries;
    public static final ConcurrentHashMap<String, Long> hostFailures = failedKeys;
    public static final WeakHashMap<OkHttpClient, LinkedHashMap<String, OkHttpClient>> poolsByProxy = clientCache;
    public static final HashMap<String, LiveTlsProxyServer> clientsByProxy = hostStates;
    public static final ExecutorService executor = workers;
    /**
     * Hosts that are always routed through the proxy, as one pattern over the host name; null
     * when the catalogue names none. Example: "(.+\\.)?cdn\\.example" matches "a.cdn.example".
     */
    public static volatile kotlin.text.Regex hostRules;

    /** Forgets a host's direct-path failure mark once the proxy served it (ProxyAwareCall). */
    public static void clearFailure(String host) {
        failedKeys.remove(host);
    }

    /**
     * Rejects ports outside 1 to 65535 and null or empty hosts.
     */
    public static boolean isValidEndpoint(int port, String host) {
        return port >= 1 && port <= 65535 && host != null && !host.isEmpty();
    }

    public static void blockHost(String host) {
        // Blocks for 3 × 60 × 1000 = 180,000 ms from now.
        blockedUntil.put(host, System.currentTimeMillis() + 3L * 60L * 1000L);
    }

    public static void init(Context context) {
        // The evidence store is created only once, under its class lock, from the application
        // context.
        synchronized (ProxyEvidenceStore.class) {
            if (ProxyEvidenceStore.instance == null) {
                Context applicationContext = context.getApplicationContext();
                ProxyEvidenceStore.instance = new ProxyEvidenceStore(
                        applicationContext.getSharedPreferences("streaming_network_policy_v1", 0),
                        new app.bootstrap.IdentityResolver(applicationContext, 2), new app.crashlytics.CrashlyticsCallbacks(11));
            }
        }
        if (proxyServer == null)
            proxyServer = new core.DownloadTaskFactory(context.getApplicationContext());
    }

    public static synchronized String refreshKey() {
        // Without a factory the key comes from currentNetworkKey; with one, it is built from the
        // context of the factory's IdentityResolver handle.
        String key = proxyServer == null ? ProxyEvidenceStore.currentNetworkKey()
                : ProxyEvidenceStore.buildNetworkKey(((app.bootstrap.IdentityResolver) proxyServer.handle).context);
        // A new network key wipes both maps so that marks recorded under the previous key don't
        // carry over.
        if (!key.equals(activeKey)) {
            blockedUntil.clear();
            failedKeys.clear();
            activeKey = key;
        }
        return key;
    }

    public static RouteEvidence cloneForLive(RouteEvidence evidence) {
        // Builds a fresh evidence object once the host state confirms a denial.
        if (evidence == null || ProxyUtils.mode == 2
                || !ProxyCatalogue.isAllowed("live-tv"))
            return null;
        synchronized (evidence) {
            // No clone is made while an active evidence has a pending session, or while an
            // inactive one is not cancelled or still holds a current session. The host state must
            // also be in state 2 and denied.
            if ((evidence.active
                    ? evidence.pendingSession != null
                    : !evidence.cancelled || evidence.currentSession != null)
                    || evidence.state.accessState() != 2 ||
                    !evidence.state.isDenied()) return null;
            // The clone copies the denial time, URL and reason from the host state into a
            // verified, origin-accepted route.
            RouteEvidence route = new RouteEvidence();
            route.verified = true;
            route.timestamp = evidence.state.getDeniedUntil();
            route.originAccepted = true;
            route.lastAction = evidence.state.getCurrentUrl();
            route.lastReason = evidence.state.getReason();
            return route;
        }
    }

    public static synchronized OkHttpClient clientFor(OkHttpClient base, UpstreamProxy proxy)
            throws IOException {
        // Clients are cached per base client in a WeakHashMap, so an entry can go once its base
        // client is no longer referenced.
        LinkedHashMap<String, OkHttpClient> byEndpoint = clientCache.get(base);
        if (byEndpoint == null) {
            byEndpoint = new LinkedHashMap<>();
            clientCache.put(base, byEndpoint);
        }
        // The cache key joins host, port, username and password, so any change in them builds a
        // new client.
        String configDigest = proxy.host + ':' + proxy.port + ':' +
                proxy.username + ':' + proxy.password;
        OkHttpClient cached = byEndpoint.get(configDigest);
        if (cached != null) return cached;
        OkHttpClient.Builder builder = base.newBuilder();
        // Only OriginPolicyInterceptor application interceptors and RedirectInterceptor network
        // interceptors carry over from the base.
        builder.interceptors().clear();
        builder.networkInterceptors().clear();
        for (Interceptor interceptor : (List<Interceptor>) base.interceptors())
            if (interceptor instanceof OriginPolicyInterceptor)
                builder.interceptors().add(interceptor);
        for (Interceptor interceptor : (List<Interceptor>) base.networkInterceptors())
            if (interceptor instanceof RedirectInterceptor)
                builder.networkInterceptors().add(interceptor);
        // Endpoints are looked up by digest alone, so different base clients share the same local
        // endpoint for one proxy configuration.
        LiveTlsProxyServer endpoint = hostStates.get(configDigest);
        if (endpoint == null) {
            endpoint = new LiveTlsProxyServer(proxy);
            hostStates.put(configDigest, endpoint);
        }
        builder.networkInterceptors().add(new ProxyAuthInterceptor(endpoint));
        // Traffic goes as an HTTP proxy to the loopback port of the endpoint built from the
        // upstream proxy settings.
        builder.proxy(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", endpoint.serverSocket.getLocalPort())));
        callbacks.ComponentName authenticator = new callbacks.ComponentName(15, endpoint);
        // A different authenticator invalidates the route database inherited from the base
        // builder.
        // (the setter compares with equals and drops the route database itself)
        builder.proxyAuthenticator(authenticator);
        builder.connectTimeout(6L, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        byEndpoint.put(configDigest, client);
        // At most two clients stay cached per base, removed in insertion order: a third digest
        // evicts the first one added.
        while (byEndpoint.size() > 2)
            byEndpoint.remove(byEndpoint.keySet().iterator().next());
        return client;
    }

    // Returns true for a non-local proxy rejection on an account other than the built-in one.
    public static boolean handleFailure(UpstreamProxy proxy, IOException error) {
        boolean proxyFailure = error instanceof ProxyAuthException;
        // A rejection from the local scope is neither reported nor treated as a failure.
        if (proxyFailure && ((ProxyAuthException) error).proxyScope.equals("local"))
            return false;
        if (proxyFailure) {
            ProxyAttestor.reportFailure(proxy);
        }
        return proxyFailure && !proxy.username.equals(ProxyAttestor.SHARED_USER);
    }

    /**
     * Example: 404 gives false, while 429 and 503 give true.
     */
    public static boolean isRetryableStatus(int status) {
        return status == 403 || status == 408 || status == 429 ||
                status == 451 || status >= 500;
    }

    // Maps an I/O failure to a short error code.
    public static String classifyError(IOException error) {
        // A provider HTTP status takes priority over the cause chain, giving codes such as
        // http_403.
        int status = ProviderFallbackInterceptor.providerHttpStatus(error);
        if (status != 0) return "http_" + status;
        Throwable cause = error;
        // Walks at most 20 causes and the first match wins. ConnectException is tested before its
        // parent SocketException so that it keeps its own code.
        for (int depth = 0; cause != null && depth < 20; depth++, cause = cause.getCause()) {
            if (cause instanceof ProxyAuthException) return "proxy_auth_rejected";
            if (cause instanceof LiveErrorDocumentException) return "blocked_document";
            if (cause instanceof SocketTimeoutException || cause instanceof InterruptedIOException)
                return "timeout";
            if (cause instanceof SSLException) return "tls_error";
            if (cause instanceof UnknownHostException) return "dns_error";
            if (cause instanceof ConnectException) return "connect_error";
            if (cause instanceof SocketException) return "socket_error";
            if (cause instanceof EOFException) return "unexpected_eof";
        }
        return "io_error";
    }
}
