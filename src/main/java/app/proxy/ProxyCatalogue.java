/*
 * Holds the relay proxy address list and the per-category playback policies, and turns them into
 * ordered proxy and credential candidates. fetchCatalogue downloads a size-capped document and
 * loadDocument validates it fully before replacing liveProxies and the three policy flags.
 * refreshCurrent keeps a current endpoint key and re-picks it at random, while markFailed puts an
 * address on a 60-second cooldown that the candidate builders and refreshCurrent skip. Candidates
 * pair each address with ProxyAttestor's credential and the shared one, and selectProxies and
 * selectAllowed keep only addresses present in VodSocketFactory.routes. Mutable state is guarded
 * by the class lock, with volatile fields for reads outside it.
 */
package app.proxy;

import android.content.SharedPreferences;


import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.language.AddressComparator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ProxyCatalogue {

    /**
     * Not used by the methods shown here, which run on their callers' threads.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Direct connections with redirects off, so only a direct 200 from the catalogue host is
     * accepted.
     */
    public static final OkHttpClient client;

    public static boolean enabled;

    /**
     * Addresses used by selectAllowed before any catalogue has loaded, or when no live address is
     * routed; starts empty.
     */
    public static volatile List<ProxyAddress> fallbackProxies;

    public static volatile SharedPreferences prefs;

    /**
     * host:port of the preferred endpoint, or empty when no address is available; kept consistent
     * by refreshCurrent.
     */
    public static volatile String currentKey;

    public static volatile boolean liveTvAllowed;

    public static volatile List<ProxyAddress> liveProxies;

    /**
     * Set once a document has been accepted; selectProxies and selectAllowed use it to choose live
     * versus fallback addresses.
     */
    public static volatile boolean loaded;

    public static volatile long lastRefresh;

    /**
     * address to wall-clock expiry in millis; only touched under the class lock.
     */
    public static final HashMap<String, Long> cooldowns;

    /**
     * Drives the shuffles and the random pick of the current endpoint.
     */
    public static final SecureRandom random;

    public static volatile boolean vodMovieAllowed;

    public static volatile boolean vodSeriesAllowed;

    static {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.proxy(Proxy.NO_PROXY);
        httpClientBuilder.followRedirects(false);
        TimeUnit unit = TimeUnit.SECONDS;
        httpClientBuilder.connectTimeout(8L, unit);
        httpClientBuilder.readTimeout(10L, unit);
        httpClientBuilder.writeTimeout(15L, unit);
        client = httpClientBuilder.build();
        // Both lists start empty, so every selection returns nothing until a catalogue or fallback
        // list is supplied.
        fallbackProxies = liveProxies = Collections.EMPTY_LIST;
        currentKey = "";
        // All categories start allowed until a document says otherwise.
        liveTvAllowed = true;
        vodMovieAllowed = true;
        vodSeriesAllowed = true;
        random = new SecureRandom();
        cooldowns = new HashMap<>();
    }

    /**
     * Keys on host:port:username, so the same endpoint can appear once per credential; the first
     * entry for a key wins and keeps its insertion position.
     */
    public static void addUnique(LinkedHashMap<String, UpstreamProxy> map, UpstreamProxy upstreamProxy) {
        String key = keyOf(upstreamProxy) + ":" + upstreamProxy.username;
        if (!map.containsKey(key)) {
            map.put(key, upstreamProxy);
        }
    }

    /**
     * Persists host:port of an endpoint that worked, skipping the write when it is already stored;
     * host and port only, no credential.
     */
    public static void confirmEndpoint(UpstreamProxy upstreamProxy) {
        synchronized (ProxyCatalogue.class) {
            String key = keyOf(upstreamProxy);
            if (prefs != null && !key.equals(prefs.getString("confirmed_endpoint", ""))) {
                prefs.edit().putString("confirmed_endpoint", key).apply();
            }
        }
    }

    // Any failure leaves the current catalogue in place.
    public static void fetchCatalogue() {
        try {
            OkHttpClient httpClient = client;
            Request.Builder request = new Request.Builder();
            request.url("https://relay-host.example/proxy.json");
            request.header("Cache-Control", "no-cache");
            Response response = httpClient.newCall(request.build()).execute();
            try {
                if (response.code() == 200 && response.body() != null) {
                    // One byte more than the limit is peeked so an oversized body can be detected;
                    // a body over 65536 bytes is ignored rather than truncated.
                    byte[] bytes = response.peekBody(65537L).bytes();
                    if (bytes.length <= 65536) {
                        // A malformed document throws here and is swallowed below, leaving the
                        // previous catalogue active.
                        loadDocument(new String(bytes, StandardCharsets.UTF_8));
                    }
                }
            } catch (Throwable th) {
                try {
                    response.close();
                } catch (Throwable suppressed) {
                    th.addSuppressed(suppressed);
                }
                throw th;
            }
            response.close();
        } catch (Exception unused) {
        }
    }

    /**
     * Refreshes before reading so expired cooldowns are dropped and a vanished endpoint is
     * replaced.
     */
    public static String getCurrentKey() {
        String key;
        synchronized (ProxyCatalogue.class) {
            refreshCurrent();
            key = currentKey;
        }
        return key;
    }

    /** True when the VOD source may be played through the proxy (PlaybackController.shouldUseProxy). */
    public static boolean supportsSource(String sourceId) {
        // Only the two VOD categories qualify; their policies come from the catalogue.
        return ("vod-movie".equals(sourceId) || "vod-series".equals(sourceId)) && isAllowed(sourceId);
    }

    /**
     * Any category other than the three known ones, including null, is not allowed.
     */
    public static boolean isAllowed(String category) {
        return "live-tv".equals(category) ? liveTvAllowed : "vod-movie".equals(category) ? vodMovieAllowed : "vod-series".equals(category) && vodSeriesAllowed;
    }

    /**
     * Accepts either an object with a proxies array and three boolean policies, or a bare array
     * that allows every category. Everything is parsed before any field changes, so a rejected
     * document leaves the old state untouched.
     */
    public static synchronized void loadDocument(String document) throws JSONException {
        List<ProxyAddress> proxies;
        boolean liveTv;
        boolean vodMovie;
        boolean vodSeries;
        Object value = new JSONTokener(document).nextValue();
        if (value instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) value;
            Object proxiesValue = jSONObject.opt("proxies");
            if (!(proxiesValue instanceof JSONArray)) {
                throw new JSONException("Expected proxies array");
            }
            // The array is serialised and parsed again by the same routine that handles the
            // bare-array form.
            proxies = parseProxyList(proxiesValue.toString());
            liveTv = readPolicy("live-tv", jSONObject);
            vodMovie = readPolicy("vod-movie", jSONObject);
            vodSeries = readPolicy("vod-series", jSONObject);
            // When present, this block's values replace the two VOD policies; the live-tv policy
            // is still taken from the top level.
            if (jSONObject.has("vod-fallback-v2")) {
                JSONObject fallbackPolicy = jSONObject.getJSONObject("vod-fallback-v2");
                vodMovie = readPolicy("vod-movie", fallbackPolicy);
                vodSeries = readPolicy("vod-series", fallbackPolicy);
            }
        } else {
            if (!(value instanceof JSONArray)) {
                throw new JSONException("Expected proxy configuration object");
            }
            proxies = parseProxyList(document);
            liveTv = true;
            vodMovie = true;
            vodSeries = true;
        }
        long now = System.currentTimeMillis();
        if (prefs != null) {
            // The raw accepted document is stored with its load time.
            prefs.edit().putString("document", document).putLong("updated", now).apply();
        }
        loaded = true;
        liveProxies = proxies;
        liveTvAllowed = liveTv;
        vodMovieAllowed = vodMovie;
        vodSeriesAllowed = vodSeries;
        // Re-checks the current endpoint against the new list, so a key that is no longer listed
        // is replaced.
        refreshCurrent();
    }

    /**
     * Used as the map key for cooldowns, routes and the confirmed endpoint.
     */
    public static String keyOf(UpstreamProxy upstreamProxy) {
        return upstreamProxy.host + ":" + upstreamProxy.port;
    }

    /**
     * Accepts 1 to 128 host:port strings and returns an unmodifiable list in first-seen order
     * without duplicates; any bad entry rejects the whole list.
     */
    public static List<ProxyAddress> parseProxyList(String json) throws JSONException {
        JSONArray jSONArray = new JSONArray(json);
        if (jSONArray.length() == 0 || jSONArray.length() > 128) {
            throw new JSONException("Invalid proxy list size");
        }
        LinkedHashMap<String, ProxyAddress> unique = new LinkedHashMap<>();
        for (int i = 0; i < jSONArray.length(); i++) {
            Object entry = jSONArray.get(i);
            if (!(entry instanceof String)) {
                throw new JSONException("Expected host:port");
            }
            String trimmed = ((String) entry).trim();
            // Letters, digits, dots and hyphens only, then a port of up to five digits;
            // surrounding spaces were trimmed just before.
            if (!trimmed.matches("[A-Za-z0-9.-]+:[0-9]{1,5}")) {
                throw new JSONException("Invalid proxy address");
            }
            // 58 is the colon, and the regex allows exactly one colon.
            int separator = trimmed.lastIndexOf(58);
            // Lowercased so entries differing only in case collapse into one address.
            String host = trimmed.substring(0, separator).toLowerCase(Locale.ROOT);
            int port = Integer.parseInt(trimmed.substring(separator + 1));
            // Five digits still allow values up to 99999, hence the range check; empty labels such
            // as a leading dot or .. are also refused.
            if (port < 1 || port > 65535 || host.startsWith(".") || host.endsWith(".") || host.contains("..")) {
                throw new JSONException("Invalid proxy address");
            }
            ProxyAddress proxyAddress = new ProxyAddress(host, port);
            // A repeated address replaces an equal value but keeps its first position in the
            // LinkedHashMap.
            unique.put(proxyAddress.address(), proxyAddress);
        }
        return Collections.unmodifiableList(new ArrayList<>(unique.values()));
    }

    /**
     * Builds the ordered candidate list from live addresses not cooling down. Each address yields
     * the current credential and, when that is attested, a shared-credential twin right after it.
     * Two addresses with an attested credential therefore give four entries: A attested, A shared,
     * B attested, B shared.
     */
    public static synchronized UpstreamProxy[] pickProxies() {
        UpstreamProxy credential = ProxyAttestor.currentProxy();
        refreshCurrent();
        ArrayList<ProxyAddress> candidates = new ArrayList<>();
        for (ProxyAddress proxyAddress : liveProxies) {
            if (!cooldowns.containsKey(proxyAddress.address())) {
                candidates.add(proxyAddress);
            }
        }
        // Shuffled before the stable sort, so entries the comparator ranks equal stay in random
        // order.
        Collections.shuffle(candidates, random);
        String preferred = currentKey;
        Collections.sort(candidates, new AddressComparator(1, preferred));
        LinkedHashMap<String, UpstreamProxy> unique = new LinkedHashMap<>();
        for (ProxyAddress proxyAddress : candidates) {
            addUnique(unique, new UpstreamProxy(proxyAddress.port, proxyAddress.host, credential.username, credential.password));
            // With the shared credential already in use, a twin would duplicate the entry, so none
            // is added.
            if (!credential.username.equals("PROXY_USERNAME")) {
                addUnique(unique, new UpstreamProxy(proxyAddress.port, proxyAddress.host, "PROXY_USERNAME", "PROXY_PASSWORD"));
            }
        }
        return unique.values().toArray(new UpstreamProxy[0]);
    }

    /**
     * Narrows the candidates to endpoints with a route in VodSocketFactory and no cooldown,
     * keeping order.
     */
    public static synchronized UpstreamProxy[] selectProxies() {
        ArrayList<UpstreamProxy> selected = new ArrayList<>();
        ScheduledExecutorService attestorExecutor = ProxyAttestor.executor;
        UpstreamProxy[] candidates = pickProxies();
        // Before any catalogue loads, an empty pick falls back to selectAllowed, which can draw on
        // fallbackProxies.
        if (!loaded && candidates.length == 0) {
            candidates = selectAllowed();
        }
        for (UpstreamProxy upstreamProxy : candidates) {
            if (VodSocketFactory.routes.containsKey(keyOf(upstreamProxy)) && !cooldowns.containsKey(keyOf(upstreamProxy))) {
                selected.add(upstreamProxy);
                // An attested entry also gets a shared-credential twin when the candidates lack
                // one; pickProxies output already contains the twin, but selectAllowed output does
                // not.
                if (!upstreamProxy.username.equals("PROXY_USERNAME")) {
                    boolean hasDefault = false;
                    for (UpstreamProxy other : candidates) {
                        if (keyOf(other).equals(keyOf(upstreamProxy)) && other.username.equals("PROXY_USERNAME")) {
                            hasDefault = true;
                            break;
                        }
                    }
                    if (!hasDefault) {
                        selected.add(new UpstreamProxy(upstreamProxy.port, upstreamProxy.host, "PROXY_USERNAME", "PROXY_PASSWORD"));
                    }
                }
            }
        }
        return selected.toArray(new UpstreamProxy[0]);
    }

    /**
     * Null or empty keys are ignored. Otherwise the address cools down for 60 s, and if it was the
     * current endpoint another one is chosen.
     */
    public static void markFailed(String key) {
        synchronized (ProxyCatalogue.class) {
            if (key != null) {
                if (!key.isEmpty()) {
                    // A repeated failure restarts the 60 s window rather than extending it.
                    cooldowns.put(key, Long.valueOf(System.currentTimeMillis() + 60000));
                    if (key.equals(currentKey)) {
                        // Clearing first guarantees refreshCurrent treats the key as gone and
                        // picks at random among the rest.
                        currentKey = "";
                        refreshCurrent();
                    }
                }
            }
        }
    }

    /**
     * The value must be a JSON boolean; a missing key or a string like "true" rejects the
     * document.
     */
    public static boolean readPolicy(String key, JSONObject object) throws JSONException {
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        throw new JSONException("Expected boolean policy: " + key);
    }

    // Drops expired cooldowns and keeps the current endpoint unless it is gone or cooling down.
    public static void refreshCurrent() {
        synchronized (ProxyCatalogue.class) {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<String, Long>> it = cooldowns.entrySet().iterator();
            while (it.hasNext()) {
                // Entries whose expiry is at or before now are dropped, so an address is usable
                // again exactly when its 60 s run out.
                if (it.next().getValue().longValue() <= now) {
                    it.remove();
                }
            }
            Iterator<ProxyAddress> it2 = liveProxies.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    ArrayList<ProxyAddress> available = new ArrayList<>();
                    for (ProxyAddress proxyAddress : liveProxies) {
                        if (!cooldowns.containsKey(proxyAddress.address())) {
                            available.add(proxyAddress);
                        }
                    }
                    // Otherwise a uniformly random available address becomes current, or empty
                    // when every address is cooling down; an empty key never matches, since
                    // addresses contain a colon.
                    currentKey = available.isEmpty() ? "" : available.get(random.nextInt(available.size())).address();
                    break;
                } else {
                    // The current key is kept only if it is still listed and not cooling down.
                    if (it2.next().address().equals(currentKey) && !cooldowns.containsKey(currentKey)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns every routed address with the current credential in random order, without checking
     * cooldowns or adding shared twins.
     */
    public static synchronized UpstreamProxy[] selectAllowed() {
        // Live addresses once a catalogue has loaded, fallback addresses before that.
        List<ProxyAddress> source = loaded ? liveProxies : fallbackProxies;
        ArrayList<ProxyAddress> shuffled = new ArrayList<>(source);
        Collections.shuffle(shuffled, random);
        UpstreamProxy credential = ProxyAttestor.currentProxy();
        boolean anyRouted = false;
        for (ProxyAddress proxyAddress : shuffled) {
            if (VodSocketFactory.routes.containsKey(proxyAddress.host + ":" + proxyAddress.port)) {
                anyRouted = true;
                break;
            }
        }
        if (!anyRouted) {
            // When none of the chosen source is routed, the fallback list is used instead, in its
            // stored order since it is not shuffled.
            shuffled = new ArrayList<>(fallbackProxies);
        }
        ArrayList<UpstreamProxy> routed = new ArrayList<>();
        for (ProxyAddress proxyAddress : shuffled) {
            UpstreamProxy upstreamProxy = new UpstreamProxy(proxyAddress.port, proxyAddress.host, credential.username, credential.password);
            if (VodSocketFactory.routes.containsKey(keyOf(upstreamProxy))) {
                routed.add(upstreamProxy);
            }
        }
        return routed.toArray(new UpstreamProxy[0]);
    }
}
