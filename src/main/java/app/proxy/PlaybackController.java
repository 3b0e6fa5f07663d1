/*
 * Drives one WebView playback source and its proxy recovery. load records the URL and headers,
 * tags the VodSession with a host key, and either queues a ProxyTask on the shared pendingTasks
 * queue (when the WebView supports proxy override) or runs a callback and loads the page itself.
 * Failures arrive through onRequestFailed and tryRecover, which under the session's lock pick a
 * new UpstreamProxy, bump the route generation and post a UI restart; scheduleRetry holds recovery
 * off until retryDeadline. createEngine swaps in a new LocalProxyServer as the process-wide active
 * engine, and attemptId ties retry counts to the latest load.
 */
package app.proxy;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import com.google.android.gms.internal.measurement.f5_2;

import app.callback.MediaHelper;
import app.challenge.DiagnosticsHelper;
import app.diagnostics.DiagnosticsManager;
import app.diagnostics.UiCallbackTask;
import app.dispatch.TaskRunnable;
import app.events.EngineCallback;
import tv.fenreren.android.ui.PlayerConsumer;
import tv.fenreren.android.ui.PlayerTask;

import java.util.concurrent.ConcurrentHashMap;
import okhttp3.HttpUrl;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public final class PlaybackController {
    /**
     * Posts UI work to the main thread for tryRecover and cancelLoad.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of load tasks shared by all controllers; load starts a task only when it is the head,
     * and runNextPending pops the head and starts the next.
     */
    public static final ArrayDeque pendingTasks = new ArrayDeque<>();
    /**
     * Set by createEngine to the controller that built the latest engine.
     */
    public static PlaybackController current;
    /**
     * Weak keys: a controller stays listed only until it is garbage collected.
     */
    public static final Set instances = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Maps a failed URL to an attempt id; onRequestFailed counts a failure only when no entry
     * exists or it equals the current attemptId.
     */
    public final Map urlRetryCounts = Collections.synchronizedMap(new BoundedLinkedMap(0));
    public final String sourceId;
    public PlayerConsumer stateConsumer;
    /**
     * Both reasons start at these defaults; tryRecover switches them to recovery values and reset
     * restores them.
     */
    public String loadReason = "user_selection";
    public String recoveryReason = "initial_load";
    /**
     * Lower-case host names that isAllowedHost accepts outright.
     */
    public final Set allowedHosts = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public PlayerTask onStall;
    public String currentUrl;
    public PlayerTask onRetry;
    public LocalProxyServer engine;
    public Map requestHeaders = Collections.emptyMap();
    public PlayerTask onProxyLoad;
    public boolean restarting;
    public int loadState;
    /** Stall retries of the current load; the fourth stall gives up (UrlResultConsumer). */
    public int loadAttempts;
    /** The provider and stream now playing, logged when playback restarts, e.g. "vidsrc", "hls". */
    public String currentProvider;
    public String currentStream;
    /**
     * elapsedRealtime milliseconds before which tryRecover refuses to switch routes; scheduleRetry
     * only ever moves it later.
     */
    public long retryDeadline;
    public boolean released;
    /**
     * volatile so an increment made on one thread is seen by others reading it.
     */
    public volatile int attemptId;
    public PlayerTask onReset;
    public boolean loadCancelled;
    public PlayerTask onDirectLoad;
    public boolean nativeMode;
    public boolean playingReported;
    public final WebView webView;
    /**
     * Per-source session; its monitor guards the route fields read and written below.
     */
    public VodSession routeState;

    public PlaybackController(WebView webView, String str) {
        this.webView = webView;
        this.sourceId = str;
        this.routeState = new VodSession(str);
        instances.add(this);
    }

    /** Drops the finished head task and starts the next queued one. */
    public static void runNextPending() {
        ArrayDeque tasks = pendingTasks;
        tasks.remove();
        if (!tasks.isEmpty()) {
            ((Runnable) tasks.peek()).run();
        }
    }

    public final void createEngine() throws UnknownHostException {
        VodSession session = this.routeState;
        // One-element holder so both RouteBinding objects can reach the engine, which exists only
        // after they are built.
        LocalProxyServer[] engineHolder = {null};
        RouteBinding failureHandler = new RouteBinding(this, engineHolder, session);
        boolean nativeMode = this.nativeMode;
        LocalProxyServer created;
        // Locking on the class serializes swaps of LocalProxyServer.active across controllers.
        synchronized (LocalProxyServer.class) {
            LocalProxyServer previous = LocalProxyServer.active;
            created = new LocalProxyServer(nativeMode);
            created.session = session;
            created.failureHandler = failureHandler;
            // The relay reads the same binding as routeState (its 429 back-off).
            created.routeState = failureHandler;
            LocalProxyServer.active = created;
            // The old engine is stopped only after the new one is active, so LocalProxyServer.active is
            // never null during the swap.
            if (previous != null) {
                previous.stop();
            }
        }
        engineHolder[0] = created;
        this.engine = created;
        created.callback = new EngineCallback(1, this);
        this.engine.fallbackHandler = new RouteBinding(this, engineHolder, session);
        current = this;
    }

    public final void cancelLoad() {
        // Ignored once released or while a recovery restart is in progress.
        if (!this.released && !this.restarting) {
            this.loadCancelled = true;
            VodSession session = this.routeState;
            synchronized (session) {
                if (!session.closed) {
                    // For a rotated, non-dedicated proxy route, the current proxy's cooldown entry
                    // and stored VOD endpoint are dropped.
                    if (session.proxyActive && session.currentProxy != null && !session.isDedicatedRoute()) {
                        VodSession.cooldowns.remove(session.cooldownKey(session.currentProxy));
                        ProxyEvidenceStore.clearVodEndpoint(session.currentProxy);
                    }
                    // Reported once per session, and only with a positive routeDuration; the
                    // reason is "vod_denial" when the session was denied.
                    if (session.proxyActive && !session.failureReported) {
                        long duration = session.routeDuration;
                        if (duration > 0L) {
                            session.failureReported = true;
                            String contentId = session.contentId;
                            String reason = session.denied ? "vod_denial" : "vod_direct_failure";
                            String label = session.routeLabel;
                            ProxyEvidenceStore reporter = ProxyEvidenceStore.instance;
                            // Recorded only when ProxyUtils.mode is 0 and an evidence store
                            // instance exists.
                            if (reporter != null && ProxyUtils.mode == 0) {
                                reporter.recordCandidate(contentId, duration, reason, true, label, "vod-movie");
                            }
                        }
                    }
                }
            }
            // A dedicated route with a live engine also posts a TaskRunnable to the main thread.
            if (this.engine != null && this.routeState.isDedicatedRoute()) {
                mainHandler.post(new TaskRunnable(14, this));
            }
        }
    }

    public final void onRequestFailed(int status, long retryAfterMillis, String url) {
        // Native mode ignores page failures, as do URLs that MediaHelper.isMediaRequest rejects
        // against currentUrl.
        if (this.nativeMode || !MediaHelper.isMediaRequest(url, this.currentUrl)) {
            return;
        }
        // A 401 from the Cloudflare private access token endpoint is part of the normal challenge flow.
        boolean expectedChallenge = false;
        // A parse error leaves expectedChallenge false, so a malformed URL is handled as a real
        // failure.
        try {
            URI create = URI.create(url);
            String rawPath = create.getRawPath();
            expectedChallenge = status == 401 && "challenges.cloudflare.com".equalsIgnoreCase(create.getHost())
                    && rawPath != null && rawPath.startsWith("/cdn-cgi/challenge-platform/")
                    && rawPath.contains("/pat/");
        } catch (IllegalArgumentException | NullPointerException e) {
        }
        if (expectedChallenge) {
            f5_2.i("expected_challenge_response", "", this.routeState);
            return;
        }
        f5_2.i("web_failure_" + status, "", this.routeState);
        // Status 0 or below (no response) and any 4xx or 5xx count; 1xx to 3xx are ignored.
        if (!this.released && (status <= 0 || 400 <= status)) {
            Integer num = (Integer) this.urlRetryCounts.get(url);
            // A URL whose recorded attempt differs from attemptId belongs to an older load and is
            // skipped.
            if (num == null || num.intValue() == this.attemptId) {
                // 429 defers recovery by the server's delay instead of switching routes.
                if (status == 429) {
                    scheduleRetry(retryAfterMillis);
                    return;
                }
                try {
                    HttpUrl failedUrl = HttpUrl.get(url);
                    ConcurrentHashMap blocked = StreamProxy.blockedUntil;
                    String host = failedUrl.host();
                    // Only valid endpoints count, and a favicon miss never does.
                    if (StreamProxy.isValidEndpoint(failedUrl.port(), host) && !failedUrl.encodedPath().equals("/favicon.ico")) {
                        String pageUrl = this.currentUrl;
                        if (pageUrl != null) {
                            String failedHost = failedUrl.host();
                            // The session records a failure only for the page's own host or one
                            // fixed extra host, while recovery is tried for any counted endpoint.
                            if (failedHost.equals(HttpUrl.get(pageUrl).host()) || failedUrl.host().equals("popflix.dev")) {
                                this.routeState.recordFailure(status, failedUrl.host());
                            }
                        }
                        tryRecover(failedUrl.host(), false);
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    public final void load(String url, Map headers) {
        // Copies the headers so later changes to the caller's map do not reach this load.
        LinkedHashMap headerCopy = new LinkedHashMap<>(headers);
        this.requestHeaders = headerCopy;
        this.currentUrl = url;
        try {
            // Three fixed hosts switch the session to a dedicated route and share one host key; a
            // null host becomes the empty key, and a parse failure leaves hostKey as it was.
            String host = URI.create(url).getHost();
            if ("vidsrc.ir".equals(host) || "stellarconductornexus.com".equals(host)
                    || "cloudorchestranova.com".equals(host)) {
                enableDedicatedRoute();
            }
            VodSession session = this.routeState;
            synchronized (session) {
                if (host != null && (host.equals("vidsrc.ir") || host.equals("stellarconductornexus.com")
                        || host.equals("cloudorchestranova.com"))) {
                    host = "vidsrc";
                } else if (host == null) {
                    host = "";
                }
                session.hostKey = host;
            }
        } catch (Exception e) {
        }
        // These flags are cleared even when released, before the early return.
        this.nativeMode = false;
        this.loadCancelled = false;
        if (this.released) {
            return;
        }
        f5_2.i("load", null, this.routeState);
        this.playingReported = false;
        // Each load gets a new attemptId, which its ProxyTask carries.
        int attempt = ++this.attemptId;
        // Without proxy override, a proxied session runs onProxyLoad and the page is not loaded
        // here; otherwise onDirectLoad runs and the page loads directly with the copied headers.
        if (!WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
            if (shouldUseProxy() && this.routeState.isProxied()) {
                this.restarting = false;
                if (this.onProxyLoad != null) {
                    this.onProxyLoad.run();
                }
            } else {
                this.restarting = false;
                if (this.onDirectLoad != null) {
                    this.onDirectLoad.run();
                }
                this.webView.loadUrl(url, headerCopy);
            }
        } else {
            // Queued; it runs now only if the queue was empty, else once earlier tasks call
            // runNextPending.
            ProxyTask proxyTask = new ProxyTask(this, attempt, url, headerCopy, 0);
            pendingTasks.add(proxyTask);
            if (pendingTasks.size() == 1) {
                proxyTask.run();
            }
        }
    }

    public final void reportPlaying() {
        // At most once per load or restart; load, startNativePlayback and tryRecover clear
        // playingReported.
        if (this.released || this.restarting || this.playingReported) {
            return;
        }
        this.playingReported = true;
        f5_2.i("playing", null, this.routeState);
        DiagnosticsManager.recordCriticalEvent("vod_route_playing", DiagnosticsManager.jsonWith("route", this.routeState.isProxied() ? "proxy" : "direct"));
    }

    public final void startNativePlayback() throws UnknownHostException {
        // Bumps attemptId so failures recorded for the web load no longer match, and native mode
        // makes onRequestFailed ignore page errors.
        this.attemptId++;
        this.nativeMode = true;
        this.loadCancelled = false;
        createEngine();
        f5_2.i("native_start", null, this.routeState);
        this.restarting = false;
        this.playingReported = false;
    }

    public final boolean shouldUseProxy() {
        // ProxyUtils.mode 2 turns proxying off; otherwise the catalogue decides per source.
        return ProxyUtils.mode != 2 && ProxyCatalogue.supportsSource(this.sourceId);
    }

    /** Pushes the retry deadline out by the given delay, clamped to 1 s .. 1 h. */
    public final void scheduleRetry(long delayMillis) {
        if (this.released) {
            return;
        }
        long previousDeadline = this.retryDeadline;
        long now = SystemClock.elapsedRealtime();
        // Example: 500 ms at now 10000 gives max(old, 11000); a shorter delay never pulls an
        // existing deadline earlier.
        this.retryDeadline = Math.max(previousDeadline, Math.max(1000L, Math.min(3600000L, delayMillis)) + now);
        if (this.onRetry != null) {
            this.onRetry.run();
        }
    }

    public final boolean tryRecover(String host, boolean stalled) {
        // Hosts DiagnosticsHelper marks as challenge probes never trigger recovery.
        if (DiagnosticsHelper.isChallengeProbe(host)) {
            f5_2.i("expected_challenge_probe", host, this.routeState);
            return false;
        }
        f5_2.i("failure", host, this.routeState);
        // No recovery when released, when proxying is off for this source, or before
        // retryDeadline.
        if (this.released || !shouldUseProxy() || SystemClock.elapsedRealtime() < this.retryDeadline) {
            return false;
        }
        // A restart already in flight counts as recovered, so repeated failures do not switch
        // routes twice.
        if (this.restarting) {
            return true;
        }
        VodSession session = this.routeState;
        boolean routeChanged = false;
        synchronized (session) {
            if (!session.closed && ProxyUtils.mode != 2) {
                // Dedicated mode builds a new proxy at the fixed address with the current account
                // and a fresh 32-hex-char session id; on the dedicated route it stops after 4
                // attempts unless a reset is pending, which zeroes the count and allows 4 more.
                if (session.dedicatedMode) {
                    if (!session.isDedicatedRoute() || session.dedicatedAttempts < 4 || session.resetPending) {
                        if (session.resetPending) {
                            session.wasReset = true;
                            session.resetPending = false;
                            session.dedicatedAttempts = 0;
                        }
                        UpstreamProxy account = ProxyAttestor.currentProxy();
                        session.currentProxy = new UpstreamProxy(UpstreamProxy.fixedAddress("203.0.113.7"), 8453, account.username, account.password, UUID.randomUUID().toString().replace("-", ""));
                        session.dedicatedAttempts++;
                        session.proxyActive = true;
                        session.routeGeneration++;
                        routeChanged = true;
                    }
                } else {
                    // Rotating mode remembers the failed proxy in the session and marks it failed
                    // in the catalogue; a new proxy is picked only while fewer than 10 routes have
                    // failed.
                    UpstreamProxy failedProxy = session.currentProxy;
                    if (failedProxy != null) {
                        session.failedRoutes.add(ProxyCatalogue.keyOf(failedProxy));
                        ProxyCatalogue.markFailed(ProxyCatalogue.keyOf(session.currentProxy));
                    }
                    if (session.failedRoutes.size() < 10) {
                        UpstreamProxy nextProxy = session.nextProxy();
                        if (nextProxy != null) {
                            session.proxyActive = true;
                            session.currentProxy = nextProxy;
                            session.routeGeneration++;
                            routeChanged = true;
                        }
                    }
                }
            }
        }
        // A route change sets restarting, which blocks further recoveries and cancelLoad, and
        // posts the UI restart with the session's route version.
        if (routeChanged) {
            this.restarting = true;
            this.playingReported = false;
            f5_2.i("restart", host, this.routeState);
            this.loadReason = "automatic_recovery";
            this.recoveryReason = stalled ? "vod_stall_recovery" : "vod_network_recovery";
            this.routeState.routeVersion();
            int version = this.routeState.routeVersion();
            mainHandler.post(new UiCallbackTask(version, 2, this));
            return true;
        }
        f5_2.i("exhausted", host, this.routeState);
        this.routeState.routeVersion();
        return false;
    }

    public final boolean isAllowedHost(String str) {
        String host = null;
        // A null or malformed currentUrl leaves the page host null, so only allowedHosts and
        // MediaHelper decide.
        try {
            host = URI.create(this.currentUrl).getHost();
        } catch (Exception e) {
        }
        // A null host is never allowed; allowedHosts is matched in lower case, while
        // MediaHelper.isTrustedHost gets the name as given.
        if (str != null) {
            String lowerHost = str.toLowerCase(Locale.ROOT);
            if (this.allowedHosts.contains(lowerHost) || MediaHelper.isTrustedHost(str, host)) {
                return true;
            }
        }
        return false;
    }

    public final void enableDedicatedRoute() {
        VodSession session = this.routeState;
        synchronized (session) {
            // A closed session or one already dedicated is left alone, so firstRoute runs at most
            // once per session.
            if (session.closed || session.dedicatedMode) {
                return;
            }
            session.dedicatedMode = true;
            // Its first route is a sticky session where the mode calls for the proxy, else direct.
            session.firstRoute();
        }
    }

    /** Alias of runNextPending (ProxyTask). */
    public static void runNextQueued() {
        runNextPending();
    }

    /** Alias of createEngine (ProxyTask). */
    public final void startProxy() throws UnknownHostException {
        createEngine();
    }

    /** Alias of scheduleRetry for a server-given rate-limit delay (lt.DeferredAction). */
    public final void retryLater(long delayMillis) {
        scheduleRetry(delayMillis);
    }

    /** Alias of isAllowedHost (ItemPredicate). */
    public final boolean isAllowedUrl(String host) {
        return isAllowedHost(host);
    }

    /** A bridge failure on a web page counts only for an allowed host (DeferredTask); same rule as isAllowedHost. */
    public final boolean isRecoverable(String host) {
        return isAllowedHost(host);
    }

    /**
     * Prepares for a new user load (lt.PlaybackRunnable): the reasons go back to their initial
     * values and the session's dedicated attempt count starts over on its next recovery.
     */
    public final void reset() {
        this.loadReason = "user_selection";
        this.recoveryReason = "initial_load";
        VodSession session = this.routeState;
        synchronized (session) {
            // Set under the session lock because tryRecover reads and clears resetPending under
            // it.
            session.resetPending = true;
        }
    }
}
