/*
 * Keeps evidence that direct connections fail on the current network, in shared preferences and an
 * in-memory map, and uses it to decide whether a content type should go through the proxy.
 * Evidence is tied to a network key built from the boot count (or a per-process id) and the active
 * Network, so records from another network or boot never match. canUseProxyFor checks the global
 * mode and catalogue first, then a recorded failure under six hours old, then fresh candidates and
 * catalogue marks. recordCandidate turns two different candidate failures within ten minutes into
 * a failure. Movie and series evidence uses vod_-prefixed keys, while live-tv and other types use
 * the unprefixed ones.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import app.crashlytics.CrashlyticsCallbacks;
import app.bootstrap.IdentityResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public final class ProxyEvidenceStore {
    /**
     * Random per process; it goes into the network key when the boot count is unavailable, so such
     * keys never match across process restarts.
     */
    public static final String deviceSessionId = UUID.randomUUID().toString();
    /**
     * Each static helper reads this once into a local; null makes it return false or empty, or do
     * nothing.
     */
    public static volatile ProxyEvidenceStore instance;

    public final SharedPreferences prefs;
    public final IdentityResolver configSource;
    public final CrashlyticsCallbacks clock;
    /**
     * Maps candidate id to CandidateRecord. hasFreshEvidence prunes entries older than one minute,
     * and every access is made under the store's monitor.
     */
    public final HashMap candidates = new HashMap();

    public ProxyEvidenceStore(SharedPreferences prefs, IdentityResolver configSource,
            CrashlyticsCallbacks clock) {
        this.prefs = prefs;
        this.configSource = configSource;
        this.clock = clock;
        // Stores below version 3 have all listed keys removed once and the version set to 3, so
        // older evidence never affects decisions.
        int evidenceVersion = prefs.getInt("video_evidence_version", 0);
        if (evidenceVersion < 3) {
            prefs.edit()
                    .remove("network").remove("failure_at").remove("reason")
                    .remove("candidate_network").remove("candidate_at").remove("candidate_id")
                    .remove("vod_endpoint").remove("vod_endpoint_at").remove("vod_endpoint_network")
                    .remove("catalog_vod_network").remove("catalog_vod_at")
                    .remove("vod_network").remove("vod_failure_at").remove("vod_reason")
                    .remove("vod_candidate_network").remove("vod_candidate_at").remove("vod_candidate_id")
                    .putInt("video_evidence_version", 3)
                    .apply();
        }
    }

    /**
     * Mode 2 always refuses, a type the catalogue disallows is refused, and mode 1 always allows.
     * In any other mode, e.g. 0, the proxy is used only when evidence exists.
     */
    public static boolean canUseProxyFor(String type) {
        ProxyEvidenceStore store = instance;
        if (ProxyUtils.mode == 2) {
            return false;
        }
        if (!ProxyCatalogue.isAllowed(type)) {
            return false;
        }
        if (ProxyUtils.mode == 1) {
            return true;
        }
        if (store == null) {
            return false;
        }
        boolean failed;
        synchronized (store) {
            // Movie and series share the vod_ keys; every other type, including live-tv, uses
            // unprefixed ones.
            String prefix = isVodType(type) ? "vod_" : "";
            String currentNetwork = buildNetworkKey(store.configSource.context);
            long failureAt = store.prefs.getLong(prefix + "failure_at", -1);
            // Elapsed realtime in milliseconds, the same clock the stored timestamps use.
            long now = store.clock.getClass() != null
                    ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
            // E.g. a failure at 1,000,000 ms seen at 20,000,000 ms is 19,000,000 ms old, under
            // 21,600,000, so it still counts. An empty current key never matches.
            String failureNetwork = store.prefs.getString(prefix + "network", "");
            // A recorded failure counts for six hours on the same network
            failed = !currentNetwork.isEmpty()
                    && currentNetwork.equals(failureNetwork)
                    && failureAt >= 0
                    && now >= failureAt
                    && now - failureAt < 6 * 60 * 60 * 1000L;
        }
        // hasFreshEvidence runs after this monitor is released and takes it again itself.
        return failed || store.hasFreshEvidence(type);
    }

    // Remembers the network on which a catalogue request needed the proxy.
    public static void recordCatalogNetwork(long requestedAt, String networkKey, String type) {
        ProxyEvidenceStore store = instance;
        // Catalogue marks are recorded only in mode 0.
        if (store == null || ProxyUtils.mode != 0) {
            return;
        }
        long now;
        synchronized (store) {
            now = store.clock.getClass() != null
                    ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
            String currentNetwork = buildNetworkKey(store.configSource.context);
            // Rejects a key from another network or boot, a negative or future request time, and a
            // request six hours or older.
            if (networkKey.isEmpty() || !networkKey.equals(currentNetwork)
                    || requestedAt < 0 || now < requestedAt
                    || now - requestedAt >= 6 * 60 * 60 * 1000L) {
                return;
            }
            // live-tv writes catalog_all_ keys; any other type, VOD or not, writes catalog_vod_.
            String prefix = "live-tv".equals(type) ? "catalog_all_" : "catalog_vod_";
            store.prefs.edit()
                    .putString(prefix + "network", networkKey)
                    .putLong(prefix + "at", requestedAt)
                    .apply();
        }
    }

    public static String currentNetworkKey() {
        ProxyEvidenceStore store = instance;
        // Empty when no instance is set or there is no usable network.
        return store == null ? "" : buildNetworkKey(store.configSource.context);
    }

    public static void recordVodEndpoint(UpstreamProxy upstream) {
        ProxyEvidenceStore store = instance;
        if (store != null) {
            String key = ProxyCatalogue.keyOf(upstream);
            synchronized (store) {
                String network = buildNetworkKey(store.configSource.context);
                // A null or empty endpoint key, or no usable network, records nothing.
                if (key == null || key.isEmpty() || network.isEmpty())
                    return;
                long endpointAt = store.prefs.getLong("vod_endpoint_at", -1);
                long now = store.clock.getClass() != null
                        ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
                // Rewrite only when the endpoint changed or the stored entry is older than five minutes
                if (!key.equals(store.currentVodEndpoint()) || now < endpointAt
                        || now - endpointAt >= 5 * 60 * 1000L) {
                    // The timestamp is the current time, so the thirty-minute validity in
                    // currentVodEndpoint starts now. The same endpoint recorded 3 minutes ago is
                    // left as is and keeps its earlier time.
                    store.prefs.edit().putString("vod_endpoint", key)
                            .putString("vod_endpoint_network", network)
                            .putLong("vod_endpoint_at", now).apply();
                }
            }
        }
    }

    public static void clearVodEndpoint(UpstreamProxy upstream) {
        ProxyEvidenceStore store = instance;
        if (store != null) {
            String key = ProxyCatalogue.keyOf(upstream);
            synchronized (store) {
                // Removes the stored endpoint only when it matches this upstream's key, whatever
                // its network or age.
                if (key.equals(store.prefs.getString("vod_endpoint", "")))
                    store.prefs.edit().remove("vod_endpoint").remove("vod_endpoint_at")
                            .remove("vod_endpoint_network").apply();
            }
        }
    }

    public static void removeCandidate(String candidateId) {
        ProxyEvidenceStore store = instance;
        if (store != null) {
            synchronized (store) {
                // Ids not in the map are ignored.
                store.candidates.remove(candidateId);
            }
        }
    }

    /**
     * Persisted candidate evidence is a single slot per prefix. The first candidate on a network
     * opens a ten-minute window starting at its request time, and a different id inside that
     * window records a failure.
     */
    public synchronized void recordCandidate(String networkKey, long requestedAt, String error,
            boolean downgraded, String candidateId, String type) {
        long now = clock.getClass() != null
                ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
        String currentNetwork = buildNetworkKey(configSource.context);
        // Evidence from another network, with a negative or future request time, or more than ten
        // minutes old is ignored.
        if (networkKey == null || networkKey.isEmpty() || !networkKey.equals(currentNetwork)
                || requestedAt < 0 || now < requestedAt || now - requestedAt > 10 * 60 * 1000L)
            return;
        // A downgraded attempt counts as a failure at once, with its own error text.
        if (downgraded) {
            recordFailure(requestedAt, networkKey, error, type);
            return;
        }
        String evidencePrefix = isVodType(type) ? "vod_" : "";
        String first = prefs.getString(evidencePrefix + "candidate_network", "");
        long firstAt = prefs.getLong(evidencePrefix + "candidate_at", -1);
        // No open window: a new one starts with this candidate, unless its id is already the
        // stored one. E.g. a window opened at 0 ms has passed 600,000 ms by 700,000 ms, so a new
        // one starts.
        if (!networkKey.equals(first) || firstAt < 0 || now < firstAt || now - firstAt >= 10 * 60 * 1000L) {
            if (!candidateId.equals(prefs.getString(evidencePrefix + "candidate_id", "")))
                prefs.edit()
                        .putString(evidencePrefix + "candidate_network", networkKey)
                        .putLong(evidencePrefix + "candidate_at", requestedAt)
                        .putString(evidencePrefix + "candidate_id", candidateId)
                        .apply();
            return;
        }
        // A second, different candidate failing within ten minutes counts as a failure
        if (!candidateId.equals(prefs.getString(evidencePrefix + "candidate_id", "")))
            recordFailure(requestedAt, networkKey, "repeated_direct_failures_proxy_video", type);
    }

    /**
     * Prunes candidates older than one minute or timestamped in the future while scanning. A match
     * needs the current network and a compatible type: a live-tv record matches only live-tv
     * requests, and any other record matches only movie and series requests.
     */
    public synchronized boolean hasFreshEvidence(String type) {
        long now = clock.getClass() != null ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
        String network = buildNetworkKey(configSource.context);
        boolean found = false;
        Iterator iterator = candidates.values().iterator();
        while (iterator.hasNext()) {
            CandidateRecord candidate = (CandidateRecord) iterator.next();
            if (now < candidate.timestamp || now - candidate.timestamp > 60 * 1000L) {
                iterator.remove();
            } else if (!network.isEmpty() && network.equals(candidate.network)
                    && ("live-tv".equals(candidate.type)
                        ? "live-tv".equals(type) : isVodType(type))) found = true;
        }
        // Falls back to a catalogue mark: catalog_all_ for live-tv, catalog_vod_ for movies and
        // series. Other types get false.
        return found
                || ("live-tv".equals(type) && isCatalogFresh("catalog_all_"))
                || (isVodType(type) && isCatalogFresh("catalog_vod_"));
    }

    /**
     * True only when recorded on the current network and under six hours old. E.g. recorded at 0
     * ms, it is fresh at 21,599,999 ms and stale at 21,600,000.
     */
    public boolean isCatalogFresh(String prefix) {
        String network = buildNetworkKey(configSource.context);
        long at = prefs.getLong(prefix + "at", -1);
        long now = clock.getClass() != null ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
        return !network.isEmpty() && network.equals(prefs.getString(prefix + "network", ""))
                && at >= 0 && now >= at && now - at < 6 * 60 * 60 * 1000L;
    }

    public synchronized void recordFailure(long requestedAt, String networkKey, String error, String type) {
        long now = clock.getClass() != null
                ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
        String currentNetwork = buildNetworkKey(configSource.context);
        // Failures reported six hours or more after their request, or for another network, are
        // dropped.
        if (networkKey == null || networkKey.isEmpty() || !networkKey.equals(currentNetwork)
                || requestedAt < 0 || now < requestedAt || now - requestedAt >= 6 * 60 * 60 * 1000L)
            return;
        String evidencePrefix = isVodType(type) ? "vod_" : "";
        long knownAt = prefs.getLong(evidencePrefix + "failure_at", -1);
        // Keeps the newest failure: on the same network a stored time at or after requestedAt
        // wins, so a late report of an older failure cannot move the time back.
        if (networkKey.equals(prefs.getString(evidencePrefix + "network", ""))
                && knownAt >= requestedAt) return;
        prefs.edit()
                .putString(evidencePrefix + "network", networkKey)
                .putLong(evidencePrefix + "failure_at", requestedAt)
                .putString(evidencePrefix + "reason", error)
                .apply();
    }

    public synchronized String currentVodEndpoint() {
        // Empty when there is no usable network, so a stored endpoint is never returned without a
        // matching network.
        String network = buildNetworkKey(configSource.context);
        long at = prefs.getLong("vod_endpoint_at", -1);
        long now = clock.getClass() != null ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime();
        // The stored endpoint is valid for thirty minutes on the network it was recorded on
        return !network.isEmpty() && network.equals(prefs.getString("vod_endpoint_network", ""))
                && at >= 0 && now >= at && now - at < 30 * 60 * 1000L
                ? prefs.getString("vod_endpoint", "") : "";
    }

    public static boolean isVodType(String type) {
        // Only these two exact strings match; null gives false.
        return "vod-movie".equals(type) || "vod-series".equals(type);
    }

    // Identifies the active network for the current boot (or process, when the boot count is unavailable).
    public static String buildNetworkKey(Context context) {
        // Any RuntimeException from the system services gives an empty key, which every check in
        // this class treats as no usable network.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService("connectivity");
            if (connectivity == null) {
                return "";
            }
            Network network;
            // API 23 and later use the active Network directly. Older versions pick the single
            // connected network whose type matches the active NetworkInfo.
            if (Build.VERSION.SDK_INT >= 23) {
                network = connectivity.getActiveNetwork();
            } else {
                NetworkInfo fallbackInfo = connectivity.getActiveNetworkInfo();
                if (fallbackInfo == null || !fallbackInfo.isConnected())
                    return "";
                network = null;
                for (Network candidate : connectivity.getAllNetworks()) {
                    NetworkInfo info = connectivity.getNetworkInfo(candidate);
                    if (info == null || !info.isConnected() || info.getType() != fallbackInfo.getType())
                        continue;
                    if (network != null) {
                        // Two connected networks of the same type are ambiguous, so no key is
                        // produced.
                        return "";
                    }
                    network = candidate;
                }
            }
            if (network == null) {
                return "";
            }
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            // A network without the internet capability gives no key.
            if (capabilities == null
                    || !capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return "";
            }
            // BOOT_COUNT exists from API 24; -1 means unavailable, which falls back to the
            // per-process id.
            int bootCount = Build.VERSION.SDK_INT >= 24
                    ? Settings.Global.getInt(context.getContentResolver(),
                            Settings.Global.BOOT_COUNT, -1)
                    : -1;
            String bootIdentity = bootCount >= 0
                    ? "boot:" + bootCount
                    : "process:" + deviceSessionId;
            // E.g. boot:7/network:100, since Network's string form is its numeric id.
            return bootIdentity + "/network:" + network;
        } catch (RuntimeException error) {
            return "";
        }
    }
}
