/*
 * Acts as an OkHttp interceptor for GET requests whose URL matches an entry in the static
 * providers map. It swaps the host for each of the provider's hosts in order. A host counts as
 * failed on an exception, an empty successful body or a 4xx/5xx status. Each attempt is logged to
 * a JSON list, and each switch to the next host is reported to DiagnosticsManager. When the last
 * host fails, ProviderExhaustedException carries the final status, the cause and all attempts, and
 * the static helpers later pull that status out of cause chains.
 */
package tv.fenreren.android.livetv;

import config.PoolConfig;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import app.diagnostics.DiagnosticsManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sends GET requests for a known provider to each of its hosts in turn until one answers.
public final class ProviderFallbackInterceptor implements Interceptor {
    /**
     * Counts interceptions currently inside the host loop. Only provider GETs are counted, and the
     * finally block always decrements the count.
     */
    public static final AtomicInteger activeCalls = new AtomicInteger();
    /**
     * Insertion order matters, because findProvider searches from the newest entry.
     */
    public static final LinkedHashMap<Object, PlaylistCacheEntry> providers = new LinkedHashMap<>();
    public final int connectTimeout;
    public final int readTimeout;
    public final boolean honorProviderLimit;

    public ProviderFallbackInterceptor(PoolConfig pool, int connectSeconds, int readSeconds, boolean honorProviderLimit) {
        connectTimeout = connectSeconds;
        readTimeout = readSeconds;
        this.honorProviderLimit = honorProviderLimit;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) {
        try {
            Request request = chain.request();
            PlaylistCacheEntry provider = findProvider(request.url());
            // Non-provider requests and all other methods pass through untouched and are not
            // counted.
            if (provider == null || !request.method().equals("GET")) return chain.proceed(request);
            JSONArray attempts = new JSONArray();
            activeCalls.incrementAndGet();
            try {
                for (int index = 0; index < provider.hosts.size(); index++) {
                    if (chain.call().isCanceled()) throw new IOException("Canceled");
                    String endpoint = (String) provider.hosts.get(index);
                    Request.Builder replacement = request.newBuilder();
                    HttpUrl.Builder urlBuilder = request.url().newBuilder();
                    // Only the host changes; the scheme, port, path and query stay as requested.
                    urlBuilder.host(endpoint);
                    replacement.url(urlBuilder.build());
                    Request candidate = replacement.build();
                    long started = System.nanoTime();
                    Response successful = null;
                    IOException failure = null;
                    int status = 0;
                    try {
                        int timeout = readTimeout * 1000;
                        // For example, readTimeout 30 gives 30000 ms; with honorProviderLimit set
                        // and a 10000 ms chain limit, 10000 ms is used.
                        if (honorProviderLimit && chain.readTimeoutMillis() > 0) timeout = Math.min(timeout, chain.readTimeoutMillis());
                        successful = chain.withConnectTimeout(connectTimeout, TimeUnit.SECONDS).withReadTimeout(timeout, TimeUnit.MILLISECONDS).proceed(candidate);
                        status = successful.code();
                        // peekBody(1) reads at most one byte without consuming the body, so a 2xx
                        // response with no body at all becomes a failure.
                        if (successful.isSuccessful() && successful.peekBody(1L).bytes().length == 0) throw new IOException("Empty provider response");
                        // Any status outside 400 to 599, including redirects, is returned as the
                        // answer.
                        if (status < 400 || status > 599) return successful;
                    } catch (IOException error) {
                        failure = error;
                        // A failure raised as an exception, including the empty 2xx case, is
                        // recorded with status 0.
                        if (status < 400) status = 0;
                    }
                    attempts.put(jsonOf("host", endpoint, "http_status", status, "error", failure == null ? "" : failure.getClass().getSimpleName(), "duration_ms", Math.max(0L, (System.nanoTime() - started) / 1000000L)));
                    // Closes a rejected response before the next attempt so that its connection is
                    // released.
                    if (successful != null) successful.close();
                    if (chain.call().isCanceled()) throw new IOException("Canceled", failure);
                    // Only the last host throws; earlier failures fall through to the next host.
                    if (index == provider.hosts.size() - 1) throw new ProviderExhaustedException(status, failure, attempts);
                    DiagnosticsManager.recordCriticalEvent("provider_host_fallback", jsonOf("from_host", endpoint, "to_host", provider.hosts.get(index + 1), "http_status", status, "cause_class", failure == null ? "" : failure.getClass().getSimpleName()));
                }
                // Reached only when the provider lists no hosts.
                throw new ProviderExhaustedException(0, null, attempts);
            } finally {
                activeCalls.decrementAndGet();
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so an IOException reaches OkHttp as
            // itself even though intercept declares no checked exceptions.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static boolean isAllowedRedirect(URL previous, URL candidate) {
        // Protocol and port must match exactly. URL.getPort returns -1 when no port is written, so
        // an implicit default port and the same port written out count as different.
        if (!previous.getProtocol().equals(candidate.getProtocol()) || previous.getPort() != candidate.getPort()) return false;
        if (previous.getHost().equalsIgnoreCase(candidate.getHost())) return true;
        HttpUrl url = null;
        try {
            url = HttpUrl.get(previous.toString());
        } catch (IllegalArgumentException ignored) {}
        PlaylistCacheEntry provider = findProvider(url);
        // The candidate host is lowercased first, so it matches only if the provider's hosts are
        // stored in lowercase.
        return provider != null && provider.hosts.contains(candidate.getHost().toLowerCase(Locale.ROOT));
    }

    public static synchronized PlaylistCacheEntry findProvider(HttpUrl url) {
        // Searches a reversed copy, so the most recently added matching entry wins.
        ArrayList<PlaylistCacheEntry> values = new ArrayList<>(providers.values());
        Collections.reverse(values);
        for (PlaylistCacheEntry entry : values) if (entry.matches(url)) return entry;
        return null;
    }

    public static int providerHttpStatus(Throwable error) {
        ProviderExhaustedException exception = findProviderException(error);
        return exception == null ? 0 : exception.statusCode;
    }

    public static ProviderExhaustedException findProviderException(Throwable error) {
        // Walks at most 20 causes, which also stops the loop on a cyclic cause chain.
        for (int depth = 0; error != null && depth < 20; depth++, error = error.getCause()) {
            if (error instanceof ProviderExhaustedException) return (ProviderExhaustedException) error;
        }
        return null;
    }

    public static JSONObject jsonOf(Object... values) {
        JSONObject object = new JSONObject();
        try {
            // Arguments must alternate a String key and its value. A JSONException stops the
            // filling, and the partial object is returned.
            for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
        } catch (JSONException ignored) {}
        return object;
    }
}
