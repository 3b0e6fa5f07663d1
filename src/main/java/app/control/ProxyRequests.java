/*
 * Runs HTTP calls and parses the JSON replies of a VPN-style control service. executeWithListener
 * wraps one OkHttp call so a ConnectionListener sees it open and close. fetchWithRetry drives
 * fetchWithProxyFallback, which tries a direct route and then catalogue proxies under one absolute
 * System.nanoTime deadline; withDeadline turns that deadline into per-client timeouts. isRetryable
 * decides whether a failure moves on to the next route, and checkCancelled runs between steps so
 * an interrupt or listener back-pressure stops the work. The other members are standalone parsers,
 * header and URL validators, coroutine-context and duration helpers, and analytics setup. Checked
 * exceptions leave through rethrow, so methods without a throws clause may still throw them.
 */
package app.control;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;


import app.callback.RequestInterceptor;
import app.diagnostics.DiagnosticsManager;
import kotlin.ranges.RangesKt;
import app.proxy.CandidateRecord;
import app.proxy.CatalogueException;
import app.proxy.ConnectionListener;
import app.proxy.DeadlineInterceptor;
import app.proxy.HttpStatusException;
import app.proxy.ListeningSource;
import app.proxy.ProxyAttestor;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyEvidenceStore;
import app.proxy.ProxyException;
import app.proxy.ProxyUtils;
import app.proxy.ResponseParser;
import app.proxy.StreamProxy;
import app.proxy.UpstreamProxy;
import app.proxy.WrappedResponseBody;
import app.vpnclient.HeartbeatResponse;
import app.vpnclient.RegistrationResponse;
import app.vpnclient.ServerDiscovery;
import app.vpnclient.ServerInfo;

import com.posthog.PostHog;

import com.posthog.android.PostHogAndroid;
import com.posthog.android.PostHogAndroidConfig;
import com.posthog.android.replay.PostHogSessionReplayConfig;

import okio.BufferedSource;

import kotlin.collections.CollectionsKt;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import okhttp3.Request;
import device.TvUtils;

import okhttp3.Headers;

import helpers.AnalyticsHandle;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okhttp3.internal.Util;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;
import com.google.common.base.Preconditions;


import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.fenreren.android.livetv.ProviderFallbackInterceptor;
import kotlin.text.CharsKt;
import okio.Okio;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class ProxyRequests {
    /** The names the live-TV, subtitle and download callers use: execute = executeWithListener,
     *  dismissQuietly = dismissSafely, checkMediaHeader = validateMediaHeader. */
    public static Response execute(OkHttpClient client, Request request, ConnectionListener listener) throws IOException {
        return executeWithListener(client, request, listener);
    }

    public static void dismissQuietly(DialogInterface dialog) {
        dismissSafely(dialog);
    }

    public static void checkMediaHeader(String header) {
        validateMediaHeader(header);
    }

    /**
     * Checks for cancellation before and after creating the call and reports the call to the
     * listener before running it. On success it returns a copy of the response whose body is read
     * through a ListeningSource built from the body's source, the listener and the call. A
     * response without a body gets onClosed at once, because there is nothing to wrap.
     */
    public static Response executeWithListener(OkHttpClient client, Request request, ConnectionListener listener) throws IOException {
        try {
            // Checked first so that an interrupted thread never creates or registers a call.
            checkCancelled(listener);
            Call call = client.newCall(request);
            if (listener != null) {
                // The listener learns of the call before execute, so it holds the call for the
                // whole time the call runs.
                listener.onOpened((Call) call);
            }
            try {
                checkCancelled(listener);
                Response response = ((Call) call).execute();
                ResponseBody body = response.body();
                if (body == null) {
                    if (listener != null) {
                        listener.onClosed((Call) call);
                    }
                    return response;
                }
                // The original body is kept inside WrappedResponseBody next to the buffered
                // listening source, so callers that read the returned response read through
                // ListeningSource.
                BufferedSource listeningSource = Okio.buffer(new ListeningSource(body.source(), listener, (Call) call));
                Response.Builder builder = response.newBuilder();
                builder.body(new WrappedResponseBody(body, listeningSource));
                return builder.build();
            } catch (Exception error) {
                // the listener is released only for I/O and runtime failures
                if (error instanceof IOException || error instanceof RuntimeException) {
                    if (listener != null) {
                        listener.onClosed((Call) call);
                    }
                }
                // The same exception object is rethrown, so callers see the original failure type.
                throw error;
            }
        } catch (Throwable thrown) {
            // rethrow passes checked exceptions such as IOException through unchanged, without
            // wrapping them in a RuntimeException.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the parser's result from the first route that succeeds: first direct when the rules
     * below require it, then each distinct catalogue proxy. deadlineNanos is an absolute
     * System.nanoTime value shared by every attempt. After any retryable failure, ipv4Only is
     * forced to true for all later attempts. If every route fails, the last retryable error is
     * thrown.
     */
    public static Object fetchWithProxyFallback(OkHttpClient client, String userAgent, String packageName, ConnectionListener listener, long deadlineNanos, boolean trackNetworkEvidence, boolean isProxyRequired, ResponseParser parser, boolean ipv4Only) {
        try {
            checkCancelled(listener);
            // Captured once and compared before every proxy attempt; a change there throws
            // CatalogueException, which fetchWithRetry may retry.
            String networkKey = ProxyEvidenceStore.currentNetworkKey();
            // This timestamp is the sequence stored both in the candidate record and in the
            // catalogue network evidence.
            long localSequence = SystemClock.elapsedRealtime();
            // Mode 2 turns the proxy route off entirely; in other modes the catalogue must also
            // allow this package name.
            boolean allowProxyRoute = ProxyUtils.mode != 2 && ProxyCatalogue.isAllowed(packageName);
            boolean directFailed;
            Exception lastError;
            // the direct route is tried first unless the proxy route may be used straight away
            if (!allowProxyRoute || ProxyUtils.mode != 1 && (isProxyRequired || !ProxyEvidenceStore.canUseProxyFor(packageName))) {
                // Direct runs when proxies are not allowed, or when the mode is not 1 and either
                // isProxyRequired is set or the evidence store does not yet clear this package.
                // For example, mode 1 with an allowed package goes straight to the proxies.
                try {
                    // An attemptMillis of 0 lets the direct try use the client's own call timeout,
                    // or the whole remaining deadline when that timeout is 0.
                    return parser.parse(withDeadline(client, deadlineNanos, 0L), ipv4Only);
                } catch (Exception error) {
                    checkCancelled(listener);
                    // Without a proxy route to fall back on, or for a non-retryable error, the
                    // direct failure propagates unchanged.
                    if (!allowProxyRoute || !isRetryable(error)) {
                        throw error;
                    }
                    reportRequestFailure(userAgent, packageName, "direct", error);
                    lastError = error;
                    ipv4Only = true;
                    directFailed = true;
                }
            } else {
                lastError = null;
                directFailed = false;
            }
            String candidateId;
            // A candidate record is stored only after a direct failure with evidence tracking on
            // and mode 0. Otherwise candidateId stays empty. removeCandidate in the finally block
            // runs on every path out of the proxy phase.
            if (directFailed && trackNetworkEvidence) {
                ProxyEvidenceStore store = ProxyEvidenceStore.instance;
                if (store != null && ProxyUtils.mode == 0) {
                    // The network check and the put happen under the store's monitor, so they
                    // cannot interleave with other code that holds the same lock.
                    synchronized (store) {
                        // The record is stored only if the key taken at the start is non-empty and
                        // still matches the store's freshly built key.
                        if (networkKey != null && !networkKey.isEmpty() && networkKey.equals(ProxyEvidenceStore.buildNetworkKey(store.configSource.context))) {
                            candidateId = UUID.randomUUID().toString();
                            store.candidates.put(candidateId, new CandidateRecord(localSequence, networkKey, packageName));
                        } else {
                            candidateId = "";
                        }
                    }
                } else {
                    candidateId = "";
                }
            } else {
                candidateId = "";
            }
            try {
                // The live-tv package draws from selectProxies; every other package draws from
                // selectAllowed.
                UpstreamProxy[] selected = "live-tv".equals(packageName) ? ProxyCatalogue.selectProxies() : ProxyCatalogue.selectAllowed();
                HashSet<String> attempted = new HashSet<>();
                int proxyAttempts = 0;
                for (UpstreamProxy proxy : selected) {
                    // Proxies with an already seen keyOf are skipped and do not count toward the
                    // limit.
                    if (!attempted.add(ProxyCatalogue.keyOf(proxy))) {
                        continue;
                    }
                    proxyAttempts++;
                    // At most 10 distinct proxies are tried. Each gives one or two routes, so
                    // there are at most 20 proxy attempts.
                    if (proxyAttempts > 10) {
                        break;
                    }
                    ScheduledExecutorService executor = ProxyAttestor.executor;
                    UpstreamProxy[] routeCandidates;
                    // A plain proxy is tried as listed and then again with the shared credential on
                    // the same host and port; a proxy that already has it gets a single
                    // attempt.
                    if (proxy.username.equals(ProxyAttestor.SHARED_USER)) {
                        routeCandidates = new UpstreamProxy[]{proxy};
                    } else {
                        String host = proxy.host;
                        int port = proxy.port;
                        // The extra route keeps the host and port and takes the password of
                        // ProxyAttestor.defaultProxy().
                        routeCandidates = new UpstreamProxy[]{proxy, new UpstreamProxy(port, host, ProxyAttestor.SHARED_USER, ProxyAttestor.defaultProxy().password)};
                    }
                    for (UpstreamProxy route : routeCandidates) {
                        checkCancelled(listener);
                        // A passed deadline ends this proxy's routes; the check after the loop
                        // then ends the outer loop.
                        if (System.nanoTime() >= deadlineNanos) {
                            break;
                        }
                        if (!networkKey.equals(ProxyEvidenceStore.currentNetworkKey())) {
                            throw new CatalogueException("Network changed during catalogue recovery");
                        }
                        // Permission is checked again before every route, so a mode or catalogue
                        // change made while the loop runs stops the recovery.
                        if (ProxyUtils.mode == 2 || !ProxyCatalogue.isAllowed(packageName)) {
                            throw new IOException("Proxy recovery no longer permitted");
                        }
                        Object response;
                        try {
                            OkHttpClient proxyClient = StreamProxy.clientFor(client, route);
                            // Each proxy attempt gets the smaller of 8000 ms and the time left.
                            // For example, with 5 s left the call timeout is 5000 ms.
                            response = parser.parse(withDeadline(proxyClient, deadlineNanos, 8000L), ipv4Only);
                            checkCancelled(listener);
                            if (trackNetworkEvidence && directFailed) {
                                // Network evidence is recorded only when a proxy recovered a
                                // request whose direct route had failed.
                                ProxyEvidenceStore.recordCatalogNetwork(localSequence, networkKey, packageName);
                            }
                            ProxyUtils.recordProxyRoute(userAgent, route, ProxyCatalogue.lastRefresh);
                            ProxyCatalogue.confirmEndpoint(route);
                        } catch (Exception error) {
                            lastError = error;
                            checkCancelled(listener);
                            // A non-retryable proxy failure ends the whole fallback instead of
                            // moving on to the next route.
                            if (!isRetryable(lastError)) {
                                throw lastError;
                            }
                            reportRequestFailure(userAgent, packageName, "proxy", lastError);
                            ipv4Only = true;
                            continue;
                        }
                        try {
                            // A failure while building or recording the diagnostics event is
                            // swallowed, so it cannot turn a success into an error.
                            DiagnosticsManager.recordCriticalEvent("catalogue_proxy_recovered", new JSONObject().put("host", userAgent).put("service", packageName).put("direct_failed", directFailed));
                        } catch (Exception e) {
                        }
                        return response;
                    }
                    if (System.nanoTime() >= deadlineNanos) {
                        break;
                    }
                }
                // If no proxy was tried, lastError can still be the direct failure. If there was
                // no direct failure either, a generic IOException is thrown.
                if (lastError != null) {
                    throw lastError;
                }
                throw new IOException("No catalogue proxy route available");
            } finally {
                ProxyEvidenceStore.removeCandidate(candidateId);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Derives a client whose call timeout is min(time left, attemptMillis). An attemptMillis of 0
     * or less falls back to the client's configured call timeout, or to the whole time left when
     * that is 0. For example, with 3 s left and an attempt of 8000 ms the timeout is 3000 ms; with
     * 20 s left, an attempt of 0 and a configured 10000 ms, it is 10000 ms.
     */
    public static OkHttpClient withDeadline(OkHttpClient client, long deadlineNanos, long attemptMillis) throws SocketTimeoutException {
        // toMillis truncates, so less than one millisecond left counts as 0 and is treated as
        // already expired.
        long remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
        if (remainingMillis <= 0L) {
            throw new SocketTimeoutException("Catalogue recovery deadline");
        }
        long configuredTimeout = client.callTimeoutMillis();
        if (attemptMillis <= 0L) {
            if (configuredTimeout > 0L) {
                attemptMillis = configuredTimeout;
            } else {
                attemptMillis = remainingMillis;
            }
        }
        long timeoutMillis = Math.min(remainingMillis, attemptMillis);
        OkHttpClient.Builder builder = client.newBuilder();
        // timeoutMillis is at least 1 here; the max also keeps it away from 0, which OkHttp treats
        // as no call timeout.
        builder.callTimeout(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS);
        // The absolute deadline is applied twice: through RequestInterceptor.applyDeadline and
        // through an added DeadlineInterceptor on the rebuilt client.
        OkHttpClient.Builder deadlineBuilder = RequestInterceptor.applyDeadline(new OkHttpClient(builder), deadlineNanos).newBuilder();
        deadlineBuilder.interceptors().add(new DeadlineInterceptor(deadlineNanos));
        return new OkHttpClient(deadlineBuilder);
    }

    /**
     * Throws InterruptedIOException when the current thread is interrupted, then defers to the
     * listener's awaitCapacity. Checked exceptions from that call leave through rethrow.
     */
    public static void checkCancelled(ConnectionListener listener) {
        try {
            // isInterrupted does not clear the flag, so every later check on this thread also sees
            // the cancellation.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Cancelled");
            }
            if (listener != null) {
                listener.awaitCapacity();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Accepts only 0 to 255. The arithmetic shift keeps the sign bits, so negative values fail
     * too. For example, 255 becomes the byte -1, while 256 and -1 are rejected.
     */
    public static byte toByteExact(long value) {
        Preconditions.checkArgument(value >> 8 == 0L, "out of range: %s", value);
        return (byte) (int) value;
    }

    /**
     * A null name or value fails at once with Kotlin's null-parameter exception before anything
     * reaches the builder.
     */
    public static final void addHeader(Headers.Builder headerBuilder, String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        // The name/value list and addLenient are internal; addUnsafeNonAscii adds the same
        // trimmed pair (after checking the name).
        headerBuilder.addUnsafeNonAscii(name, value);
    }

    /**
     * The servers array and each entry's host are required; a missing one makes getString or
     * getJSONArray throw JSONException and fails the whole parse. Every other field falls back to
     * a default.
     */
    public static ServerDiscovery parseServerConfig(String jsonResponse) throws JSONException {
        JSONObject json = new JSONObject(jsonResponse);
        JSONArray serversArray = json.getJSONArray("servers");
        List serverList = CollectionsKt.createListBuilder(10);
        int index = 0;
        int size = serversArray.length();
        while (index < size) {
            JSONObject serverJson = serversArray.getJSONObject(index);
            String id = serverJson.optString("id");
            Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
            // The index is advanced before the name fallback, so an unnamed first entry becomes
            // Server 1.
            index++;
            String name = serverJson.optString("name", "Server " + index);
            Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
            String host = serverJson.getString("host");
            Intrinsics.checkNotNullExpressionValue(host, "getString(...)");
            // The camelCase key is read first, then the snake_case key, then the fixed default;
            // the WireGuard port follows the same order.
            int apiPort = serverJson.optInt("apiPort", serverJson.optInt("api_port", 8080));
            int wgPort = serverJson.optInt("wgPort", serverJson.optInt("wg_port", 51820));
            String country = serverJson.optString("country");
            Intrinsics.checkNotNullExpressionValue(country, "optString(...)");
            String city = serverJson.optString("city");
            Intrinsics.checkNotNullExpressionValue(city, "optString(...)");
            String region = serverJson.optString("region");
            Intrinsics.checkNotNullExpressionValue(region, "optString(...)");
            String flag = serverJson.optString("flag");
            Intrinsics.checkNotNullExpressionValue(flag, "optString(...)");
            int load = serverJson.optInt("load");
            // A server without an online field counts as online.
            boolean online = serverJson.optBoolean("online", true);
            // Here snake_case is preferred over camelCase, unlike the port keys, and -1 marks an
            // unknown latency.
            int latencyMs = serverJson.optInt("latency_ms", serverJson.optInt("latencyMs", -1));
            String apiUrl = serverJson.optString("api_url");
            Intrinsics.checkNotNullExpressionValue(apiUrl, "optString(...)");
            serverList.add(new ServerInfo(id, name, host, apiPort, wgPort, country, city, region, flag, load, online, latencyMs, apiUrl));
        }
        List servers = CollectionsKt.build(serverList);
        // A negative version is raised to 0; a missing version is also 0.
        int version = json.optInt("version", 0);
        if (version < 0) {
            version = 0;
        }
        // preferred_server_id wins over preferredServerId; with neither present the id is empty.
        String preferredServerId = json.optString("preferred_server_id", json.optString("preferredServerId"));
        Intrinsics.checkNotNullExpressionValue(preferredServerId, "optString(...)");
        String selectionStrategy = json.optString("selection_strategy", "stable_random");
        Intrinsics.checkNotNullExpressionValue(selectionStrategy, "optString(...)");
        return new ServerDiscovery(version, preferredServerId, selectionStrategy, servers);
    }

    /**
     * Ignores a null dialog. It swallows only IllegalArgumentException or IllegalStateException
     * whose message names a detached window, logging a warning; any other message, or a null
     * message, is rethrown.
     */
    public static void dismissSafely(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException | IllegalStateException e) {
            String message = e.getMessage();
            // By operator precedence, this rethrows when the message is null or contains neither
            // phrase.
            if (message == null || !message.contains("not attached to window manager")
                    && !message.contains("ViewAncestor is attached to")) {
                throw e;
            }
            Log.w("LiveTvWindow", "Dialog window already detached during an activity transition");
        }
    }

    /**
     * Turns timeoutMs into one absolute deadline, at least 1 ms away, shared by every round. There
     * are up to three rounds. The first passes ipv4Only false and retries pass true; for example,
     * after one CatalogueException, attempts is 1 and the next round asks for IPv4 only.
     */
    public static Object fetchWithRetry(OkHttpClient client, String userAgent, String packageName, ConnectionListener listener, long timeoutMs, boolean trackNetworkEvidence, boolean isProxyRequired, ResponseParser parser) {
        try {
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMs));
            int attempts = 0;
            while (true) {
                checkCancelled(listener);
                try {
                    return fetchWithProxyFallback(client, userAgent, packageName, listener, deadlineNanos, trackNetworkEvidence, isProxyRequired, parser, attempts > 0);
                } catch (Exception e) {
                    // only catalogue failures are retried, at most twice and within the deadline
                    if (!(e instanceof CatalogueException) || attempts >= 2 || System.nanoTime() >= deadlineNanos) {
                        throw e;
                    }
                    // Any other exception type, a third failure, or an expired deadline ends the
                    // loop with that exception.
                    attempts++;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Acts as get for a context holding a single element: it returns the element itself when its
     * key matches and null otherwise.
     */
    public static CoroutineContext.Element getElement(CoroutineContext.Element element, CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (Intrinsics.areEqual(element.getKey(), key)) {
            return element;
        }
        return null;
    }

    /**
     * Rejects null, strings longer than 2048 chars, control chars below space, and DEL. Characters
     * above 127 pass. For example, a value ending in a newline is rejected.
     */
    public static void validateMediaHeader(String header) {
        if (header == null || header.length() > 2048) {
            throw new IllegalArgumentException("Invalid media header");
        }
        for (int i = 0; i < header.length(); i++) {
            if (header.charAt(i) < ' ' || header.charAt(i) == '\u007f') {
                throw new IllegalArgumentException("Invalid media header");
            }
        }
    }

    /**
     * Accepts only visible ASCII from '!' to '~', so spaces, DEL and non-ASCII are rejected. The
     * error gives the char in hex, its index and the name; for example, a space at index 3 gives
     * Unexpected char 0x20 at 3.
     */
    public static final void checkHeaderName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        if (name.length() <= 0) {
            throw new IllegalArgumentException("name is empty");
        }
        int length = name.length();
        int i = 0;
        while (i < length) {
            char character = name.charAt(i);
            if (!('!' <= character && character < '\u007f')) {
                StringBuilder builder = new StringBuilder("Unexpected char 0x");
                CharsKt.checkRadix(16);
                // Codes below 0x10 are padded to two digits; a tab (9) prints as 09.
                String hexString = Integer.toString(character, 16);
                Intrinsics.checkNotNullExpressionValue(hexString, "toString(...)");
                throw new IllegalArgumentException(builder.append(hexString.length() < 2 ? "0".concat(hexString) : hexString).append(" at ").append(i).append(" in header name: ").append(name).toString());
            }
            i++;
        }
    }

    /**
     * Allows tab plus ' ' through '~' and rejects other control chars, DEL and all non-ASCII. For
     * example, 'é' fails as 0xe9.
     */
    public static final void checkHeaderValue(String value, String name) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(name, "name");
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char character = value.charAt(i);
            if (character != '\t' && (' ' > character || character >= '\u007f')) {
                StringBuilder builder = new StringBuilder("Unexpected char 0x");
                CharsKt.checkRadix(16);
                String hexString = Integer.toString(character, 16);
                Intrinsics.checkNotNullExpressionValue(hexString, "toString(...)");
                // values of sensitive headers are left out of the message
                throw new IllegalArgumentException(builder.append(hexString.length() < 2 ? "0".concat(hexString) : hexString).append(" at ").append(i).append(" in ").append(name).append(" value").append(Util.isSensitiveHeader(name) ? "" : ": ".concat(value)).toString());
            }
        }
    }

    /**
     * success defaults to true and the other flags to false. configVersion is at least 1, the
     * heartbeat interval is clamped to 30–3600 and the jitter to 0–600. For example, an interval
     * of 10 becomes 30 and a jitter of -1 becomes 0.
     */
    public static HeartbeatResponse parseHeartbeatResponse(String jsonResponse) throws JSONException {
        JSONObject json = new JSONObject(jsonResponse);
        boolean success = json.optBoolean("success", true);
        boolean disconnect = json.optBoolean("disconnect");
        boolean updateConfig = json.optBoolean("update_config");
        int configVersion = json.optInt("config_version", 1);
        if (configVersion < 1) {
            configVersion = 1;
        }
        int heartbeatInterval = RangesKt.coerceIn(json.optInt("heartbeat_interval_seconds", 30), 30, 3600);
        int heartbeatJitter = RangesKt.coerceIn(json.optInt("heartbeat_jitter_seconds", 5), 0, 600);
        boolean restartProxy = json.optBoolean("restart_proxy");
        boolean reconnectTunnel = json.optBoolean("reconnect_tunnel");
        // proxyReady has three states: null when the key is absent or JSON null, otherwise the
        // boolean value.
        Boolean proxyReady = json.has("proxy_ready") && !json.isNull("proxy_ready")
                ? Boolean.valueOf(json.optBoolean("proxy_ready")) : null;
        // optLong yields 0 when the field is missing.
        long proxyCheckedAt = json.optLong("proxy_checked_at");
        String proxyFailureReason = json.optString("proxy_failure_reason");
        Intrinsics.checkNotNullExpressionValue(proxyFailureReason, "optString(...)");
        String error = json.optString("error");
        Intrinsics.checkNotNullExpressionValue(error, "optString(...)");
        String failureReason = json.optString("failure_reason");
        Intrinsics.checkNotNullExpressionValue(failureReason, "optString(...)");
        return new HeartbeatResponse(success, disconnect, updateConfig, configVersion, heartbeatInterval, heartbeatJitter, restartProxy, reconnectTunnel, proxyReady, proxyCheckedAt, proxyFailureReason, error, failureReason);
    }

    public static String normalizePublicUrl(String sourceUrl) throws URISyntaxException, UnknownHostException {
        if (sourceUrl == null || sourceUrl.length() > 16384) {
            throw new IllegalArgumentException("Invalid source URL");
        }
        for (int i = 0; i < sourceUrl.length(); i++) {
            // Spaces count as invalid too, so they must already be percent-encoded.
            if (sourceUrl.charAt(i) <= ' ' || sourceUrl.charAt(i) == '\u007f') {
                throw new IllegalArgumentException("Invalid URL character");
            }
        }
        URI uri = new URI(sourceUrl);
        String host2 = uri.getHost();
        // An explicit :443 is allowed, and so is no port at all (-1).
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host2 == null || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null || uri.getPort() != -1 && uri.getPort() != 443) {
            throw new IllegalArgumentException("Public HTTPS source required");
        }
        String host = host2.toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        // Single-label hosts are rejected with the local suffixes. For example, printer.local
        // fails, and so does a bare intranet name.
        if (host.indexOf('.') < 0 || host.endsWith(".localhost") || host.endsWith(".local") || host.endsWith(".internal") || host.endsWith(".home.arpa")) {
            throw new IllegalArgumentException("Local source not allowed");
        }
        // literal addresses are checked against private ranges
        if (host.matches("[0-9.]+") || host.contains(":")) {
            InetAddress address = InetAddress.getByName(host);
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) {
                throw new IllegalArgumentException("Private source not allowed");
            }
        }
        return uri.toASCIIString();
    }

    /**
     * Configures PostHog to batch events (flush at 25, queue up to 250, flush every 60 s) with
     * lifecycle capture on and replay, surveys, screen views, deep links and flag preload off. It
     * then registers device super-properties and captures one event carrying them.
     */
    public static void initAnalytics(Application app) {
        AnalyticsHandle callbackHandle = new AnalyticsHandle(9);
        Bitmap.Config bitmapFormat = Bitmap.Config.ARGB_8888;
        PostHogSessionReplayConfig session = new PostHogSessionReplayConfig();
        PostHogAndroidConfig config = new PostHogAndroidConfig("https://us.i.posthog.com", session);
        config.setCaptureApplicationLifecycleEvents(true);
        config.handle = callbackHandle;
        config.setCaptureDeepLinks(false);
        config.setCaptureScreenViews(false);
        config.setSessionReplay(false);
        config.setSurveys(false);
        config.setPreloadFeatureFlags(false);
        config.setFlushAt(25);
        config.setMaxBatchSize(25);
        config.setMaxQueueSize(250);
        config.setFlushIntervalSeconds(60);
        // The activity service may come back null, which is why the memory properties below are
        // guarded.
        ActivityManager activityManager = (ActivityManager) app.getSystemService("activity");
        synchronized (PostHogAndroid.class) {
            // Falls back to the application itself when it has no separate application context.
            Context applicationContext = app.getApplicationContext();
            // PostHogAndroid.setup also runs PostHog.setup(config), under the SDK's own lock.
            PostHogAndroid.setup(applicationContext == null ? app : applicationContext, config);
        }
        // LinkedHashMap keeps insertion order, so properties are registered and sent in the order
        // listed.
        Map<String, Object> superProperties = new LinkedHashMap<>();
        superProperties.put("campaign", "internal_camp01");
        superProperties.put("app_version", "1.2.125");
        superProperties.put("app_package", app.getPackageName());
        superProperties.put("environment", "production");
        superProperties.put("device_form", TvUtils.isTvDevice(app) ? "tv" : "phone");
        superProperties.put("cpu_cores", Runtime.getRuntime().availableProcessors());
        superProperties.put("replay_supported", false);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes; dividing by 1048576 gives MiB. For example, 2147483648 becomes
            // 2048.
            superProperties.put("total_ram_mb", memoryInfo.totalMem / 1048576L);
            superProperties.put("memory_class_mb", activityManager.getMemoryClass());
            superProperties.put("low_ram_device", activityManager.isLowRamDevice());
        }
        for (Map.Entry<String, Object> entry : superProperties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(value, "value");
            // Super-properties are skipped while analytics is disabled. Reserved keys are logged
            // and skipped, never registered. (PostHog.register does both; the shared instance,
            // its config and the reserved-key set are private.)
            PostHog.Companion.register(key, value);
        }
        // The same map also travels as the event's own properties, so they are present even where
        // registration skipped them.
        PostHog.Companion.capture(BackCallback.create(app), null, superProperties, null, null, null, null);
    }

    /**
     * Removing a single element's own key leaves the empty context; any other key leaves the
     * element unchanged.
     */
    public static CoroutineContext minusKey(CoroutineContext.Element element, CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return Intrinsics.areEqual(element.getKey(), key) ? EmptyCoroutineContext.INSTANCE : element;
    }

    /**
     * Adding the empty context returns the element as is, skipping the fold.
     */
    public static CoroutineContext plusContext(CoroutineContext.Element element, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (context == EmptyCoroutineContext.INSTANCE) {
            return element;
        }
        // The fold lambda is private to the stdlib; CoroutineContext.plus runs the same fold.
        return CoroutineContext.DefaultImpls.plus(element, context);
    }

    /**
     * success defaults to true. The client prefix length is clamped to 8–32 with a default of 32;
     * for example, 0 becomes 8 and 64 becomes 32. The version and heartbeat timings follow the
     * same floors and ranges as parseHeartbeatResponse.
     */
    public static RegistrationResponse parseRegistrationResponse(String jsonResponse) throws JSONException {
        JSONObject json = new JSONObject(jsonResponse);
        boolean success = json.optBoolean("success", true);
        String vpnIp = json.optString("vpn_ip");
        Intrinsics.checkNotNullExpressionValue(vpnIp, "optString(...)");
        int clientPrefixLength = RangesKt.coerceIn(json.optInt("client_prefix_length", 32), 8, 32);
        String serverPublicKey = json.optString("server_public_key");
        Intrinsics.checkNotNullExpressionValue(serverPublicKey, "optString(...)");
        String serverEndpoint = json.optString("server_endpoint");
        Intrinsics.checkNotNullExpressionValue(serverEndpoint, "optString(...)");
        String standbyAllowedIps = json.optString("standby_allowed_ips", "10.8.0.0/24");
        Intrinsics.checkNotNullExpressionValue(standbyAllowedIps, "optString(...)");
        String dns = json.optString("dns", "1.1.1.1");
        Intrinsics.checkNotNullExpressionValue(dns, "optString(...)");
        int configVersion = json.optInt("config_version", 1);
        if (configVersion < 1) {
            configVersion = 1;
        }
        int heartbeatInterval = RangesKt.coerceIn(json.optInt("heartbeat_interval_seconds", 30), 30, 3600);
        int heartbeatJitter = RangesKt.coerceIn(json.optInt("heartbeat_jitter_seconds", 5), 0, 600);
        String error = json.optString("error");
        Intrinsics.checkNotNullExpressionValue(error, "optString(...)");
        String failureReason = json.optString("failure_reason");
        Intrinsics.checkNotNullExpressionValue(failureReason, "optString(...)");
        return new RegistrationResponse(success, vpnIp, clientPrefixLength, serverPublicKey, serverEndpoint, standbyAllowedIps, dns, configVersion, heartbeatInterval, heartbeatJitter, error, failureReason);
    }

    /**
     * Records which route failed and the exception's simple class name. An HttpStatusException
     * supplies its own status; otherwise ProviderFallbackInterceptor.providerHttpStatus derives
     * one. Any failure while reporting is swallowed so it cannot mask the original error.
     */
    public static void reportRequestFailure(String userAgent, String packageName, String client, Exception error) {
        try {
            DiagnosticsManager.recordCriticalEvent("catalogue_request_failed", new JSONObject().put("host", userAgent).put("service", packageName).put("route", client).put("error", error.getClass().getSimpleName()).put("http_status", error instanceof HttpStatusException ? ((HttpStatusException) error).statusCode : ProviderFallbackInterceptor.providerHttpStatus(error)));
        } catch (Exception e) {
        }
    }

    // TtmlRenderUtil.resolveStyle: TtmlStyle and its chain are package-private in Media3, so this
    // compiles only inside androidx.media3.extractor.text.ttml.
    public static Object resolveStyle(Object style, String[] styleIds, Map styleMap) {
        if (style == null) {
            if (styleIds == null) {
                return null;
            }
            if (styleIds.length == 1) {
                throw new UnsupportedOperationException("library internal: TtmlStyle is not public in Media3 1.8.0");
            }
            if (styleIds.length > 1) {
                throw new UnsupportedOperationException("library internal: TtmlStyle is not public in Media3 1.8.0");
            }
        } else {
            if (styleIds != null && styleIds.length == 1) {
                throw new UnsupportedOperationException("library internal: TtmlStyle is not public in Media3 1.8.0");
            }
            if (styleIds != null && styleIds.length > 1) {
                throw new UnsupportedOperationException("library internal: TtmlStyle is not public in Media3 1.8.0");
            }
        }
        return style;
    }

    /**
     * ProxyException is never retried. A positive provider status or an HttpStatusException status
     * is judged by StreamProxy.isRetryableStatus. Any other IOException or a JSONException is
     * retried; all remaining exceptions are not.
     */
    public static boolean isRetryable(Exception error) {
        if (error instanceof ProxyException) {
            return false;
        }
        int status = ProviderFallbackInterceptor.providerHttpStatus(error);
        if (status > 0) {
            return StreamProxy.isRetryableStatus(status);
        }
        if (error instanceof HttpStatusException) {
            return StreamProxy.isRetryableStatus(((HttpStatusException) error).statusCode);
        }
        if ((error instanceof IOException) || (error instanceof JSONException)) {
            return true;
        }
        return false;
    }

    /**
     * Encodes the value as a raw duration long. Low bit 0 means nanoseconds and low bit 1 means
     * milliseconds, with the magnitude in the upper 63 bits. For example, 1 second becomes
     * 1000000000 shifted left, which is 2000000000.
     */
    public static final long durationOf(int value, DurationUnit unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        // values up to seconds are stored as nanoseconds shifted left by one
        if (unit.compareTo(DurationUnit.SECONDS) <= 0) {
            return DurationUnitKt.convertDurationUnit(value, unit, DurationUnit.NANOSECONDS) << 1;
        }
        long longValue = value;
        DurationUnit nanoseconds = DurationUnit.NANOSECONDS;
        // The largest nanosecond magnitude is converted to the target unit. For days that is about
        // 53375, so 60000 days go to the millisecond branch.
        long maxInUnit = DurationUnitKt.convertDurationUnit(4611686018426999999L, nanoseconds, unit);
        if (-maxInUnit <= longValue && longValue <= maxInUnit) {
            return DurationUnitKt.convertDurationUnit(longValue, unit, nanoseconds) << 1;
        }
        // larger values are stored as milliseconds with the low bit set
        DurationUnit milliseconds = DurationUnit.MILLISECONDS;
        Intrinsics.checkNotNullParameter(milliseconds, "targetUnit");
        // The millisecond count is clamped to the 62-bit range before the shift, and the +1 sets
        // the millisecond flag.
        return (RangesKt.coerceIn(DurationUnitKt.toTimeUnit(milliseconds).convert(longValue, DurationUnitKt.toTimeUnit(unit)), -4611686018427387903L, 4611686018427387903L) << 1) + 1L;
    }

    /**
     * The cast to T is unchecked, so any Throwable, checked or not, is thrown as is. The
     * RuntimeException return type lets callers write throw rethrow(t); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
