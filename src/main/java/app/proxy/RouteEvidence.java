/*
 * Keeps per-route evidence gathered while content is fetched. A HostState records the result for
 * each host, and this class copies its derived reason and action into plain fields. recordHost
 * tracks the current host and a bounded host-to-scheme map under the instance lock. logStatus
 * feeds each status into HostState and logs it. The predicates combine the active flag and the
 * pending session with HostState's access state. Most flags are volatile so other threads can read
 * them, and reads of HostState internals synchronize on that HostState.
 */
package app.proxy;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class RouteEvidence {

    public final HostState state = new HostState();
    public volatile UpstreamProxy currentSession;
    public final LinkedHashMap responses = new LinkedHashMap<>();
    public final String sessionId = UUID.randomUUID().toString();
    public volatile boolean active;
    public volatile String currentHost = "";
    public String lastAction = "";
    public String lastReason = "";
    public volatile boolean flagged;
    public boolean verified;
    public String notes = "";
    public volatile boolean cancelled;
    public volatile boolean strictMode;
    public volatile UpstreamProxy pendingSession;
    public boolean originAccepted;
    public long timestamp;
    /** The network key and time of the latest body progress (RecordingSource locks on it). */
    public final ProgressState progress = new ProgressState();
    /** Set when this route may only be served through a proxy (no direct attempt). */
    public volatile boolean proxyRequired;
    /** The upstream of the attempt under way; null for a direct attempt. */
    public volatile UpstreamProxy attemptProxy;

    public static void logStatus(RouteEvidence evidence, String host, int status, boolean fallback) {
        // The result is recorded first, with the current refresh key and monotonic elapsed time,
        // so the knownHost read under the HostState lock sees the updated state.
        evidence.state.recordResult(host, StreamProxy.refreshKey(), status, fallback, SystemClock.elapsedRealtime());
        HostState state = evidence.state;
        boolean knownHost;
        synchronized (state) {
            knownHost = state.knownHost;
        }

        // The denial flag, action and reason are copied only while the host is not yet known. A
        // reason of "startup_origin_error" leaves the action empty instead of the current URL.
        if (!knownHost) {
            evidence.originAccepted = evidence.state.isDenied();
            String action;
            if (evidence.state.getReason().equals("startup_origin_error")) {
                action = "";
            } else {
                action = evidence.state.getCurrentUrl();
            }

            evidence.lastAction = action;
            evidence.lastReason = evidence.state.getReason();
        }

        Log.i("AppRouteEvidence", "host=" + host + " status=" + status + " reason=" + evidence.state.getReason() + " action=" + evidence.state.accessState());
    }

    public static boolean shouldFallback(RouteEvidence evidence, int status) {
        boolean result;
        // Only in strict mode, and only for 401, 403, 404, 405 or 415. For example 404 with
        // strictMode false gives false, and 500 gives false in either mode.
        if (evidence.strictMode && (status == 401 || status == 403 || status == 404 || status == 405 || status == 415)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public static void recordHost(RouteEvidence evidence, okhttp3.HttpUrl url) {
        synchronized (evidence) {
            evidence.currentHost = url.host();
            evidence.state.putRecentUrl(url.host(), StreamProxy.refreshKey());
            evidence.responses.put(url.host(), url.scheme());

            // Evict the oldest entries once more than 128 hosts are stored.
            while (evidence.responses.size() > 128) {
                // The map keeps insertion order, so the iterator's first key is the oldest host.
                // Putting a host that is already present keeps its place, so adding a 129th
                // distinct host evicts the first one inserted.
                LinkedHashMap responses = evidence.responses;
                responses.remove(responses.keySet().iterator().next());
            }
        }
    }

    public final void beginStartup() {
        // A result of status 0 for the current host is recorded only while the route is active and
        // HostState's access state is still 0.
        if (this.isActive()) {
            if (this.state.accessState() == 0) {
                this.state.recordResult(
                        this.currentHost,
                        StreamProxy.refreshKey(),
                        0,
                        false,
                        SystemClock.elapsedRealtime());
            }
        }
    }

    public final boolean isActive() {
        boolean result;
        // Active means the active flag is set and no session is pending. A pending session makes
        // every predicate below false.
        if (this.active && this.pendingSession == null) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final boolean isSessionLive() {
        boolean result;
        if (this.isActive() && this.state.accessState() == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final boolean hasAcceptedOrigin() {
        if (this.isActive()) {
            HostState state = this.state;
            boolean accepted;
            synchronized (state) {
                // Accepted needs a recorded result, a reason other than "source_authorization",
                // and either an unknown host or a confirmed one, all read under the HostState
                // lock.
                accepted = state.recorded && !"source_authorization".equals(state.reason) && (!state.knownHost || state.confirmed);
            }
            if (accepted) {
                return true;
            }
        }

        return false;
    }
}
