package app.proxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import android.os.SystemClock;

/**
 * Per-playback VOD route state: the chosen upstream, rotation, failure counts, dedicated-route
 * attempts and cooldowns. Callers synchronise on it. Stale work compares the counters: a task
 * posted with routeSwitches 3 does nothing once the session has moved on to 4.
 */
public final class VodSession {
    /** Route key ("host:port") to the elapsedRealtime() its cooldown ends. */
    public static final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public String contentId;
    public boolean closed;
    public boolean proxyActive;
    public boolean failureReported;
    public boolean denied;
    public boolean dedicatedMode;
    public boolean resetPending;
    public boolean wasReset;
    public boolean vodEnabled;
    /** The upstream in use (also read as currentRoute); null = direct. */
    public UpstreamProxy currentProxy;
    public UpstreamProxy currentRoute;
    /** The catalogue routes not tried yet, filled on the first nextProxy(). */
    public Collection routes = new ArrayList<>();
    public long routeDuration;
    public String routeLabel;
    public String hostKey = "";
    public int dedicatedAttempts;
    public int routeGeneration;
    public int generation;
    public int routeSwitches;
    public final Set<String> failedRoutes = new HashSet<>();

    public VodSession(String sourceId) {
        this.contentId = sourceId;
        this.vodEnabled = ProxyCatalogue.supportsSource(sourceId);
        firstRoute();
    }

    /**
     * Where a new session starts: through the proxy when its VOD kind may use one and the mode calls
     * for it (ProxyEvidenceStore.canUseProxyFor: "Always", or "Automatic" after a VOD failure or fresh
     * evidence on this network; never "Off"), else direct. The proxy is the next catalogue route, or a
     * new sticky session in dedicated mode. Example: "Always", vod-movie -> proxy-1.relay-host.example:3128.
     */
    public final synchronized void firstRoute() {
        UpstreamProxy account = ProxyAttestor.currentProxy();
        this.currentProxy = !this.vodEnabled || !ProxyEvidenceStore.canUseProxyFor(this.contentId) ? null
                : !this.dedicatedMode ? nextProxy()
                : new UpstreamProxy(UpstreamProxy.fixedAddress("203.0.113.7"), 8453, account.username, account.password, java.util.UUID.randomUUID().toString().replace("-", ""));
        this.proxyActive = this.currentProxy != null;
        this.dedicatedAttempts = this.dedicatedMode && this.proxyActive ? 1 : 0;
    }

    /** A session pinned to one upstream (DownloadRoute). */
    public VodSession(UpstreamProxy route) {
        this.currentProxy = route;
        this.currentRoute = route;
        this.proxyActive = route != null;
    }

    public final synchronized int getRouteSwitches() {
        return this.routeSwitches;
    }

    /**
     * Starts a new route version and returns it: PlaybackController posts it with its restart task,
     * which getGeneration() must still match when it runs (a later version or a replaced session
     * makes it stale).
     */
    public final synchronized int routeVersion() {
        return ++this.generation;
    }

    public final synchronized int getGeneration() {
        return this.generation;
    }

    /** The cooldown key of a route: "host:port", as ProxyCatalogue.keyOf gives it. */
    public final String cooldownKey(UpstreamProxy route) {
        return ProxyCatalogue.keyOf(route);
    }

    public final String routeKey(UpstreamProxy route) {
        return cooldownKey(route);
    }

    /**
     * Notes a failed request of this route: 403 and 451 mark the route as denied (reported as
     * "vod_denial" rather than "vod_direct_failure"); other statuses and network failures (0) only
     * name the failing host.
     */
    public final synchronized void recordFailure(int status, String host) {
        if (status == 403 || status == 451) {
            this.denied = true;
        }
        this.routeLabel = (isProxied() ? ProxyCatalogue.keyOf(this.currentProxy) : "direct") + " " + host + " " + status;
    }

    /** A page's HTTP status (ResultBiConsumer): an error status counts as a failure of its host. */
    public final void reportStatus(int status, String url) {
        if (status >= 400) {
            okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
            recordFailure(status, parsed == null ? "" : parsed.host());
        }
    }

    /** True while the session uses the sticky-session proxy (a route with a session id). */
    public final synchronized boolean isDedicatedRoute() {
        return this.dedicatedMode && this.currentProxy != null && !this.currentProxy.sessionId.isEmpty();
    }

    public final synchronized boolean isProxied() {
        return this.proxyActive && this.currentProxy != null;
    }

    /**
     * The next catalogue route to try: the first of routes (filled once from
     * ProxyCatalogue.selectAllowed) that has not failed in this session and is not cooling down,
     * here or in the catalogue (ProxyCatalogue.markFailed, 60 s). Null when none is left. Example:
     * routes [a:3128, b:3128] with a failed, or marked failed by an earlier session, give b:3128.
     */
    public final synchronized UpstreamProxy nextProxy() {
        if (this.routes.isEmpty() && this.failedRoutes.isEmpty()) {
            this.routes.addAll(java.util.Arrays.asList(ProxyCatalogue.selectAllowed()));
        }
        long now = SystemClock.elapsedRealtime();
        for (Iterator it = this.routes.iterator(); it.hasNext(); ) {
            UpstreamProxy route = (UpstreamProxy) it.next();
            it.remove();
            String key = cooldownKey(route);
            Long until = cooldowns.get(key);
            Long catalogueUntil;
            synchronized (ProxyCatalogue.class) {
                catalogueUntil = ProxyCatalogue.cooldowns.get(key);
            }
            if (!this.failedRoutes.contains(key) && (until == null || until <= now)
                    && (catalogueUntil == null || catalogueUntil <= System.currentTimeMillis())) {
                this.routeLabel = key;
                return route;
            }
        }
        return null;
    }
}
