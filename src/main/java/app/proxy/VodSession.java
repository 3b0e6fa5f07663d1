package app.proxy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
    public Collection routes;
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

    /** The route counter PlaybackController posts with its UI task. */
    public final synchronized int routeVersion() {
        return this.routeGeneration;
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

    public final void recordFailure(int status, String host) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final void reportStatus(int status, String url) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final boolean isDedicatedRoute() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final boolean isProxied() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final UpstreamProxy nextProxy() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
