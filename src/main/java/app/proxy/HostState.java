/*
 * Tracks the outcome of playback requests for one host under the object's lock and turns it into
 * an access state. recordResult classifies a response as an authorization error, a startup result,
 * a temporary failure or a denial with a reason. recordFailure counts failures and deactivates,
 * and accessState compares the failure count with the mark set when a denial was first seen.
 * putRecentUrl keeps a bounded host-to-URL history that recordResult uses to spot a stream host
 * moving to a new URL.
 */
package app.proxy;

import java.util.LinkedHashMap;

public final class HostState {
    public final LinkedHashMap<String, String> recentUrls = new LinkedHashMap<>();

    public boolean active;
    public boolean denied;
    public boolean knownHost;
    public String lastUrl = "";
    public String currentUrl = "";
    public String host = "";
    public String reason = "";
    public String lastError = "";
    public int failureCount;
    public int failureMark = -1;
    public long checkedAt = -1;
    public long expiry = -1;
    public long retryAt = -1;
    public long deniedUntil;
    /** A result was recorded for the current host (RouteEvidence.hasAcceptedOrigin). */
    public boolean recorded;
    /** A known host's result was confirmed. */
    public boolean confirmed;

    /**
     * Returns 0 when no result is active. For an unknown host it returns 1 only after a
     * source-authorization response, otherwise 2. For a known host it returns 2 only once denied
     * and after a failure has been counted past the mark.
     */
    public final synchronized int accessState() {
        if (!active) return 0;
        if (!knownHost) return "source_authorization".equals(reason) ? 1 : 2;
        return denied && failureCount > failureMark ? 2 : 1;
    }

    /**
     * Deactivates, so accessState returns 0 until the next recordResult; the raised count is what
     * later lets a denial reach state 2.
     */
    public final synchronized void recordFailure() {
        failureCount++;
        active = false;
        retryAt = -1;
    }

    public final synchronized void recordResult(String host, String url, int networkStatus, boolean explicitDrm, long now) {
        this.host = host == null ? "" : host;
        active = true;
        checkedAt = now;
        retryAt = -1;
        // A 401 or 403 without DRM is an authorization problem rather than a denial, and it clears
        // the failure mark.
        if ((networkStatus == 401 || networkStatus == 403) && !explicitDrm) {
            denied = false;
            failureMark = -1;
            reason = "source_authorization";
            currentUrl = url;
            deniedUntil = now;
            return;
        }
        // Before the host is known, only DRM or HTTP 451 count as a denial, and status 0 means the
        // network failed.
        if (!knownHost) {
            denied = explicitDrm || networkStatus == 451;
            reason = denied ? "startup_denial" : networkStatus == 0 ? "startup_network_failure" : "startup_origin_error";
            currentUrl = url;
            deniedUntil = now;
            return;
        }
        // Both checks need non-empty URLs; hostChanged compares with the URL that putRecentUrl
        // last stored for this host.
        boolean urlChanged = !url.isEmpty() && !lastUrl.isEmpty() && !url.equals(lastUrl);
        boolean hostChanged = !this.host.isEmpty() && !url.isEmpty() && !url.equals(recentUrls.get(this.host));
        boolean systemDenial = explicitDrm || networkStatus == 451;
        // For a known host this falls back to a temporary failure when the URL is empty, when
        // another HTTP status arrived without a system denial, or when nothing changed and there
        // was no system denial. A status-0 failure on a changed URL still counts as a denial.
        if (url.isEmpty() || (networkStatus != 0 && !systemDenial) ||
                (!urlChanged && !hostChanged && !systemDenial)) {
            denied = false;
            reason = "temporary_known_host_failure";
            return;
        }
        // The mark is reset only for a new URL. Example: with count 3, a denial gives mark 3 and
        // state 1; after recordFailure (count 4) and another result on the same URL, the state is
        // 2.
        if (failureMark < 0 || !url.equals(currentUrl)) {
            failureMark = failureCount;
            currentUrl = url;
            deniedUntil = now;
        }
        denied = true;
        reason = urlChanged ? "network_changed" : hostChanged ? "new_stream_host" : "repeated_denial";
    }

    public final synchronized void putRecentUrl(String host, String url) {
        if (host == null || host.isEmpty()) return;
        recentUrls.put(host, url);
        // Removes hosts in insertion order until at most 128 remain; putting an existing host
        // again does not move it.
        while (recentUrls.size() > 128)
            recentUrls.remove(recentUrls.keySet().iterator().next());
    }

    public final synchronized boolean isDenied() { return denied; }
    public final synchronized String getReason() { return reason; }
    public final synchronized long getDeniedUntil() { return deniedUntil; }
    public final synchronized String getCurrentUrl() { return currentUrl; }

    /** Forgets the startup result before the startup request is retried (ProxyAwareCall). */
    public final synchronized void reset() {
        active = false;
        denied = false;
        reason = "";
        currentUrl = "";
        checkedAt = -1;
        retryAt = -1;
        deniedUntil = 0;
    }
}
