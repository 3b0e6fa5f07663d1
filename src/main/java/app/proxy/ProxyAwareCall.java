/*
 * Wraps one OkHttp request as a Call that tries the direct route and, when policy allows, falls
 * back through a list of upstream proxies, optionally binding the winning route to a RouteEvidence
 * session shared between calls. execute and enqueue both allow a single run, then executeWithRoute
 * picks between the first-bind path (executeWithProxyFallback under a lock on routeState) and the
 * bound path (direct, or executeViaProxy with credential recovery). Each network attempt goes
 * through executeOnce, which applies this call's timeout and deadline, publishes the inner call in
 * activeCall so cancel can reach it, and for session GETs adds redirect tracking, a startup
 * watchdog and checks that reject empty or HTML/JSON bodies. Startup attempts and proxy credential
 * recoveries are reported to DiagnosticsManager, the latter throttled per key.
 */
package app.proxy;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;
import okio.Timeout;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.DiagnosticsManager;
import app.callback.RequestInterceptor;
import tv.fenreren.android.livetv.ProviderFallbackInterceptor;

public final class ProxyAwareCall implements Call {
	public final OkHttpClient client;
	public final Request request;
	/**
	 * Returned by timeout(); its timeoutNanos is measured from callStartNanos across every attempt
	 * of this call, not per attempt, and its deadline is copied onto each inner call.
	 */
	public final Timeout timeouts = new Timeout();
	/**
	 * May be null: then there is no session binding, no startup watchdog, no body wrapping and no
	 * retry in executeWithRetry.
	 */
	public final RouteEvidence routeState;
	public boolean executed;
	/**
	 * Volatile because cancel can run on another thread; attempt loops check it between attempts.
	 */
	public volatile boolean canceled;
	public volatile int attemptCount;
	/**
	 * Inner call and proxy (null for direct) of the latest executeOnce; cancel reads it, and a
	 * successful first bind copies its proxy into the session.
	 */
	public volatile kotlin.Pair<Call, UpstreamProxy> activeCall;
	/**
	 * Set once per executeWithRoute; executeOnce subtracts it to find how much of the call timeout
	 * is left.
	 */
	public long callStartNanos;

	public ProxyAwareCall(OkHttpClient client, Request request, RouteEvidence routeState) {
		this.client = client;
		this.request = request;
		this.routeState = routeState;
		client.newCall(request);
	}

	public final Response execute() throws IOException {
		// Check-and-set under the call's lock, so a second execute or enqueue on the same object
		// throws.
		synchronized (this) {
			if (executed) throw new IllegalStateException("Already Executed");
			executed = true;
		}
		return executeWithRoute();
	}

	public final Response executeWithRoute() throws IOException {
		callStartNanos = System.nanoTime();
		if (routeState == null) return executeWithProxyFallback();
		// Double-checked: concurrent requests for an unbound session queue on routeState, only one
		// performs the fallback search, and the rest then see active and take the bound path.
		if (!routeState.active) {
			synchronized (routeState) {
				if (!routeState.active) {
					routeState.notes = StreamProxy.refreshKey();
					Response response = executeWithProxyFallback();
					// Binding happens only on success; a failed or error response leaves the
					// session inactive so the next request searches again.
					if (response.isSuccessful()) {
						// A null proxy here means the direct route served, so currentSession null
						// is read later as direct.
						routeState.currentSession = activeCall != null ? activeCall.getSecond() : null;
						routeState.active = true;
						Log.i("AcmeLiveTransport", "session route bound=" + (routeState.currentSession == null ? "direct" : "proxy"));
					}
					return response;
				}
			}
		}
		UpstreamProxy route = routeState.currentSession;
		// A bound proxy route fails outright once mode becomes 2 or live-tv is disallowed, instead
		// of switching to direct.
		if (route != null && (ProxyUtils.mode == 2 || !ProxyCatalogue.isAllowed("live-tv"))) {
			throw new IOException("Proxy playback no longer permitted");
		}
		// The bound direct route gets a single executeOnce with a 15 second read budget and no
		// retry.
		Response response = route == null ? executeOnce(client, null, TimeUnit.SECONDS.toNanos(15)) : executeViaProxy(route);
		// Only logged; error responses are still returned to the caller.
		if (response.code() >= 400) {
			Log.w("AcmeLiveTransport", "session HTTP " + response.code() + " route=" + (route == null ? "direct" : "proxy") + " resource=" + resourceKind(request.url()));
		}
		return response;
	}

	/**
	 * Decides whether proxies may be used at all (fallback: GET or HEAD, live-tv allowed, mode not
	 * 2, valid endpoint) and whether to go proxy-first (allowed); otherwise the direct route is
	 * tried first and only a retryable failure moves on to the proxy loop.
	 */
	public final Response executeWithProxyFallback() throws IOException {
		boolean fallback = ProxyCatalogue.isAllowed("live-tv")
				&& ProxyUtils.mode != 2
				&& (request.method().equals("GET") || request.method().equals("HEAD"))
				&& StreamProxy.isValidEndpoint(request.url().port(), request.url().host());
		// A session already marked proxyRequired must not go direct, so losing proxy permission
		// ends the call.
		if (routeState != null && routeState.proxyRequired && !fallback) {
			throw new IOException("Proxy transport no longer permitted");
		}
		boolean allowed;
		if (fallback) {
			// A session that requires a proxy, or mode 1, goes proxy-first without consulting
			// evidence or host rules.
			if ((routeState == null || !routeState.proxyRequired) && ProxyUtils.mode != 1) {
				String host = request.url().host();
				StreamProxy.refreshKey();
				if (routeState == null) {
					// With no session, proxy-first is chosen when ProxyEvidenceStore or the host
					// rules favour it, or when the host has an unexpired entry in blockedUntil.
					if (!ProxyCatalogue.isAllowed("live-tv") || ProxyUtils.mode == 2) {
						allowed = false;
					} else if (ProxyUtils.mode != 1 && !ProxyEvidenceStore.canUseProxyFor("live-tv")
							&& (StreamProxy.hostRules == null || !StreamProxy.hostRules.matches(host))) {
						// Hosts recently marked for proxying stay routed until their expiry time.
						ConcurrentHashMap proxyHosts = StreamProxy.blockedUntil;
						// Expiry is wall-clock milliseconds; an entry that expired, say 1000 ms
						// ago, is removed on read and the request goes direct first.
						Long expiry = (Long) proxyHosts.get(host);
						if (expiry == null) {
							allowed = false;
						} else if (expiry < System.currentTimeMillis()) {
							proxyHosts.remove(host);
							allowed = false;
						} else {
							allowed = true;
						}
					} else {
						allowed = true;
					}
				} else {
					// A session not yet requiring a proxy goes proxy-first only on evidence or a
					// host-rule match.
					allowed = ProxyEvidenceStore.canUseProxyFor("live-tv")
							|| (StreamProxy.hostRules != null && StreamProxy.hostRules.matches(host));
				}
			} else {
				allowed = true;
			}
		} else {
			allowed = false;
		}
		// Candidates are selected up front only for proxy-first; otherwise they are selected after
		// the direct attempt fails.
		UpstreamProxy[] candidates = allowed ? ProxyCatalogue.selectProxies() : null;
		IOException deferredError = null;
		Response deferredResponse = null;
		// Proxy-first with an empty catalogue in mode 0 and no evidence still tries direct; if
		// that fails the loop below runs zero times and the direct error is thrown.
		boolean continueDirectOnly = allowed && candidates.length == 0 && ProxyUtils.mode == 0
				&& (routeState == null || !routeState.proxyRequired) && !ProxyEvidenceStore.canUseProxyFor("live-tv");
		if (!allowed || continueDirectOnly) {
			try {
				Response response = executeWithRetry();
				// The direct result stands when fallback is not permitted,
				// StreamProxy.isRetryableStatus rejects the code, or a session sees shouldFallback
				// true or 401/403.
				if (!fallback || !StreamProxy.isRetryableStatus(response.code())
						|| (routeState != null && (RouteEvidence.shouldFallback(routeState, response.code()) || response.code() == 401 || response.code() == 403))) {
					return response;
				}
				// The failure time goes into routeState.timestamp and failedKeys; a positive
				// timestamp later allows clearFailure after a proxy success.
				if (routeState != null) {
					routeState.timestamp = SystemClock.elapsedRealtime();
					StreamProxy.failedKeys.put(request.url().host(), routeState.timestamp);
				}
				// Kept open as the result if every proxy fails; closed whenever a proxy response
				// is returned instead.
				deferredResponse = response;
			} catch (IOException e) {
				deferredError = e;
				// Zero means the exception carries no provider status, which leaves a plain
				// network error eligible for fallback.
				int status = ProviderFallbackInterceptor.providerHttpStatus(e);
				if (!fallback || canceled || (status != 0 && !StreamProxy.isRetryableStatus(status))
						|| (routeState != null && (RouteEvidence.shouldFallback(routeState, status) || status == 401 || status == 403))) {
					throw e;
				}
				if (routeState != null) {
					routeState.timestamp = SystemClock.elapsedRealtime();
					StreamProxy.failedKeys.put(request.url().host(), routeState.timestamp);
				}
			}
		}
		// Checked before any proxy attempt; the deferred direct response is closed to release its
		// connection.
		if (canceled) {
			if (deferredResponse != null) deferredResponse.close();
			throw new IOException("Canceled");
		}
		candidates = candidates == null ? ProxyCatalogue.selectProxies() : candidates;
		HashSet<String> failedCandidates = new HashSet<>();
		HashSet<String> attemptedCredentialRoutes = new HashSet<>();
		for (int index = 0; index < candidates.length; index++) {
			UpstreamProxy proxy = candidates[index];
			// Non-shared credentials whose endpoint differs from ProxyAttestor's current proxy get
			// that proxy's username and password, keeping this candidate's host and port.
			UpstreamProxy latest = ProxyAttestor.currentProxy();
			if (!proxy.username.equals(ProxyAttestor.SHARED_USER) && !ProxyAttestor.sameEndpoint(proxy, latest)) {
				proxy = new UpstreamProxy(proxy.port, proxy.host, latest.username, latest.password);
			}
			// Skips endpoints already failed in this call and exact endpoint-plus-credential pairs
			// already tried; Set.add returns false for a duplicate.
			if (failedCandidates.contains(ProxyCatalogue.keyOf(proxy))
					|| !attemptedCredentialRoutes.add(ProxyCatalogue.keyOf(proxy) + ":" + proxy.username + ":" + proxy.password)) continue;
			IOException lastError;
			try {
				// Catalogue refresh time read before the attempt, passed to recordProxyRoute on
				// success.
				long fallbackDiscoveredAt = ProxyCatalogue.lastRefresh;
				Response response = executeOnce(StreamProxy.clientFor(client, proxy), proxy, TimeUnit.SECONDS.toNanos(15));
				int code = response.code();
				// 407 is treated as proxy auth rejection: reported and skipped without marking the
				// endpoint failed or touching the deferred error.
				if (code == 407) {
					response.close();
					recordRecovery(proxy, "rejected", "upstream");
					ProxyAttestor.reportFailure(proxy);
					continue;
				}
				// A status the session wants surfaced is returned at once, closing any deferred
				// direct response.
				if (routeState != null && RouteEvidence.shouldFallback(routeState, code)) {
					if (deferredResponse != null) deferredResponse.close();
					return response;
				}
				// On a non-retryable status the body is wrapped in FallbackSource and the request
				// carries a ProxyTag readable through Request.tag(ProxyTag.class).
				if (!StreamProxy.isRetryableStatus(response.code())) {
					ResponseBody body = response.body();
					AtomicBoolean released = new AtomicBoolean();
					if (body != null) {
						BufferedSource source = body.source();
						BufferedSource buffered = Okio.buffer(new FallbackSource(this, source, released, proxy));
						Response.Builder bodyBuilder = response.newBuilder();
						bodyBuilder.body(new WrappedResponseBody(body, buffered));
						response = bodyBuilder.build();
					}
					// Tag the request of the returned response as served through the proxy.
					Response.Builder responseBuilder = response.newBuilder();
					Request.Builder requestBuilder = response.request().newBuilder();
					ProxyTag tag = new ProxyTag(0);
					Class<ProxyTag> tagType = ProxyTag.class;
					requestBuilder.tag(tagType, tag);
					responseBuilder.request(requestBuilder.build());
					Response tagged = responseBuilder.build();
					if (deferredResponse != null) deferredResponse.close();
					// The host's failure is cleared only with no session, or when the session
					// recorded a direct failure earlier.
					if (routeState == null || routeState.timestamp > 0L) {
						StreamProxy.clearFailure(request.url().host());
					}
					ProxyUtils.recordProxyRoute(request.url().host(), proxy, fallbackDiscoveredAt);
					Log.i("AcmeProxy", "Proxy fallback connected: " + request.url().host());
					return tagged;
				}
				int status = response.code();
				// Any status of 400 or more excludes the endpoint for this call; 403 and 451 are
				// not passed to markFailed.
				if (status >= 400) {
					if (status != 403 && status != 451) ProxyCatalogue.markFailed(ProxyCatalogue.keyOf(proxy));
					failedCandidates.add(ProxyCatalogue.keyOf(proxy));
				}
				// A retryable-status proxy response is returned only from the last candidate with
				// no deferred direct result; for example, after a direct exception even a final
				// 503 is closed and the direct error is thrown.
				if (deferredResponse != null || deferredError != null || index != candidates.length - 1) {
					response.close();
					continue;
				}
				return response;
			} catch (IOException e) {
				lastError = e;
			}
			// The first error is kept, so a direct failure wins over later proxy errors.
			if (deferredError == null) deferredError = lastError;
			if (canceled) break;
			if (lastError instanceof ProxyAuthException) {
				recordRecovery(proxy, "rejected", ((ProxyAuthException) lastError).proxyScope);
			}
			// When StreamProxy.handleFailure returns false the endpoint is excluded for the rest
			// of this call and reported to the catalogue.
			if (!StreamProxy.handleFailure(proxy, lastError)) {
				failedCandidates.add(ProxyCatalogue.keyOf(proxy));
				ProxyCatalogue.markFailed(ProxyCatalogue.keyOf(proxy));
			}
		}
		// A deferred direct response beats any proxy error unless the call was canceled; if no
		// candidate was tried and nothing failed, "Proxy unavailable" is thrown.
		if (deferredResponse != null && !canceled) return deferredResponse;
		if (deferredResponse != null) deferredResponse.close();
		if (!canceled) throw deferredError == null ? new IOException("Proxy unavailable") : deferredError;
		throw new IOException("Canceled");
	}

	/**
	 * Direct attempt with one retry, allowed only during session startup for a GET that failed
	 * within 3 seconds with no provider status and a retryable network or DNS-timeout error.
	 */
	public final Response executeWithRetry() throws IOException {
		long started = System.nanoTime();
		try {
			return executeOnce(client, null, TimeUnit.SECONDS.toNanos(15));
		} catch (IOException e) {
			long elapsed = System.nanoTime() - started;
			if (routeState == null || routeState.active || !request.method().equals("GET") || canceled || elapsed > TimeUnit.SECONDS.toNanos(3)
					|| ProviderFallbackInterceptor.providerHttpStatus(e) != 0
					|| !(isRetryableNetworkError(e) || isDnsTimeout(e))) throw e;
			// Okio's Timeout throws InterruptedIOException here if the call's deadline has already
			// passed.
			timeouts.throwIfReached();
			routeState.state.reset();
			// Retry once on a fresh connection pool within what is left of the startup budget.
			OkHttpClient.Builder builder = client.newBuilder();
			// A new single-connection pool keeps the retry off pooled connections from the failed
			// attempt.
			builder.connectionPool(new ConnectionPool(1, 15L, TimeUnit.SECONDS));
			// The retry gets what is left of 8 seconds: a failure after 1 second leaves a 7 second
			// read budget.
			return executeOnce(builder.build(), null, TimeUnit.SECONDS.toNanos(8) - elapsed);
		}
	}

	/**
	 * Walks the cause chain and returns true only when a TimeoutException appears at or below an
	 * UnknownHostException; a self-referencing cause stops the walk.
	 */
	private static boolean isDnsTimeout(Throwable error) {
		boolean dns = false;
		while (error != null) {
			if (error instanceof UnknownHostException) dns = true;
			if (dns && error instanceof TimeoutException) return true;
			if (error.getCause() == error) return false;
			error = error.getCause();
		}
		return false;
	}

	/**
	 * Tries the bound endpoint up to three times with different credentials, plus one network
	 * retry that does not use up an attempt; a non-407 response of any status is returned.
	 */
	public final Response executeViaProxy(UpstreamProxy assigned) throws IOException {
		UpstreamProxy latest = ProxyAttestor.currentProxy();
		UpstreamProxy attempt = assigned.username.equals(ProxyAttestor.SHARED_USER) || ProxyAttestor.sameEndpoint(assigned, latest)
				? assigned : new UpstreamProxy(assigned.port, assigned.host, latest.username, latest.password);
		ArrayList<UpstreamProxy> attempted = new ArrayList<>();
		boolean retryable = request.method().equals("GET") || request.method().equals("HEAD");
		boolean retriedNetwork = false;
		for (int i = 0; i < 3; i++) {
			if (canceled) throw new IOException("Canceled");
			// Policy is rechecked before every attempt, so a mode change mid-loop stops the
			// playback route.
			if (ProxyUtils.mode == 2 || !ProxyCatalogue.isAllowed("live-tv")) {
				throw new IOException("Proxy playback no longer permitted");
			}
			attempted.add(attempt);
			ProxyAuthException authError;
			try {
				Response response = executeOnce(StreamProxy.clientFor(client, attempt), attempt, TimeUnit.SECONDS.toNanos(15));
				if (response.code() != 407) {
					// Replaces the session's route only if it still holds the assigned one, so a
					// concurrent update by another request is kept.
					synchronized (routeState) {
						if (routeState.currentSession == assigned) routeState.currentSession = attempt;
					}
					if (!ProxyAttestor.sameEndpoint(assigned, attempt)) recordRecovery(attempt, "recovered", "upstream");
					return response;
				}
				response.close();
				authError = new ProxyAuthException("upstream");
			} catch (ProxyAuthException e) {
				authError = e;
			} catch (IOException e) {
				// Other IO errors are rethrown unless the method is GET or HEAD, the call is live,
				// no network retry happened yet and isRetryableNetworkError accepts it; i--
				// repeats the same attempt index.
				if (!retryable || canceled || retriedNetwork || !isRetryableNetworkError(e)) throw e;
				retriedNetwork = true;
				i--;
				continue;
			}
			recordRecovery(attempt, "rejected", authError.proxyScope);
			// A local-scope rejection ends the call without reporting the upstream credentials as
			// failed.
			if (authError.proxyScope.equals("local")) throw authError;
			ProxyAttestor.reportFailure(attempt);
			// Non-idempotent methods stop after one rejection, and all methods stop after the
			// third.
			if (!retryable || i == 2) throw authError;
			// Next credentials: the session's current route if it has the same key and untried
			// credentials, else the current or default attested credentials not yet tried, always
			// on the assigned host and port.
			synchronized (routeState) {
				attempt = routeState.currentSession;
				// Reuse the session's route only for the same endpoint with credentials not tried yet.
				boolean reuse = attempt != null && ProxyCatalogue.keyOf(attempt).equals(ProxyCatalogue.keyOf(assigned));
				for (UpstreamProxy previous : attempted) if (ProxyAttestor.sameEndpoint(previous, attempt)) reuse = false;
				if (!reuse) {
					attempt = null;
					for (UpstreamProxy candidate : new UpstreamProxy[] {ProxyAttestor.currentProxy(), ProxyAttestor.defaultProxy()}) {
						boolean seen = false;
						for (UpstreamProxy previous : attempted) if (ProxyAttestor.sameEndpoint(previous, candidate)) seen = true;
						if (!seen) {
							attempt = new UpstreamProxy(assigned.port, assigned.host, candidate.username, candidate.password);
							break;
						}
					}
				}
			}
			// No untried credentials remain, so the last rejection is thrown.
			if (attempt == null) throw authError;
		}
		throw new ProxyAuthException("unknown");
	}

	/**
	 * Sets the flag before reading activeCall while executeOnce publishes activeCall before
	 * checking the flag, so an attempt starting concurrently is stopped on one side or the other.
	 */
	@Override
	public final void cancel() {
		canceled = true;
		kotlin.Pair<Call, UpstreamProxy> current = activeCall;
		if (current != null) current.getFirst().cancel();
	}

	/**
	 * Same single-run guard as execute, then the work runs on the StreamProxy.workers executor.
	 */
	@Override
	public final void enqueue(Callback callback) {
		synchronized (this) {
			if (executed) throw new IllegalStateException("Already Executed");
			executed = true;
		}
		StreamProxy.workers.execute(new ProxyTask2(0, this, callback));
	}

	@Override
	public final boolean isCanceled() {
		return canceled;
	}

	@Override
	public final Request request() {
		return request;
	}

	@Override
	public final synchronized boolean isExecuted() {
		return executed;
	}

	@Override
	public final Timeout timeout() {
		return timeouts;
	}

	/**
	 * The clone is unexecuted but shares routeState, so it takes part in the same session binding.
	 */
	@Override
	public final ProxyAwareCall clone() {
		return new ProxyAwareCall(client, request, routeState);
	}

	/**
	 * Runs one attempt on baseClient, which is already proxied when proxy is non-null;
	 * remainingReadBudget caps when the watchdog first fires.
	 */
	public final Response executeOnce(OkHttpClient baseClient, UpstreamProxy proxy, long remainingReadBudget) throws IOException {
		timeouts.throwIfReached();
		if (routeState != null) {
			routeState.attemptProxy = proxy;
			routeState.cancelled = true;
		}
		// Only session GETs get redirect tracking, the watchdog and the first-response check;
		// startup logging also needs an inactive session.
		boolean guarded = routeState != null && request.method().equals("GET");
		boolean startupLog = guarded && !routeState.active;
		// Captured before the request and handed to RecordingSource for direct session bodies.
		String policyKey = StreamProxy.refreshKey();
		long started = System.nanoTime();
		AtomicLong lastProgress = new AtomicLong(started);
		AtomicInteger redirects = new AtomicInteger();
		AtomicInteger lastStatus = new AtomicInteger();
		AtomicReference<String> stage = new AtomicReference<>("connecting");
		String contentType = "";
		AtomicReference<String> watchdog = new AtomicReference<>("");
		AtomicReference<String> activeHost = new AtomicReference<>(request.url().host());
		OkHttpClient verifiedClient = baseClient;
		if (guarded) {
			OkHttpClient.Builder builder = baseClient.newBuilder();
			// As a network interceptor it sees every hop including redirects, updating host,
			// stage, status, redirect count and progress time.
			builder.networkInterceptors().add(new RedirectTrackingInterceptor(this, activeHost, stage, lastStatus, lastProgress, redirects, proxy));
			verifiedClient = builder.build();
		}
		// The smaller of the call timeout end and the explicit deadline wins; 0 means neither is
		// set. With a 20 second timeout started 5 seconds ago and a deadline 10 seconds away, the
		// deadline 10 seconds away is used.
		long deadline = timeouts.timeoutNanos() > 0L ? callStartNanos + timeouts.timeoutNanos() : 0L;
		if (timeouts.hasDeadline()) {
			deadline = deadline == 0L ? timeouts.deadlineNanoTime() : Math.min(deadline, timeouts.deadlineNanoTime());
		}
		Call call = RequestInterceptor.prepare(verifiedClient, deadline).newCall(request);
		Call realCall = call;
		if (timeouts.timeoutNanos() > 0L) {
			// For example a 20 second timeout with 12 seconds already spent leaves 8 seconds for
			// this inner call.
			long remaining = timeouts.timeoutNanos() - (System.nanoTime() - callStartNanos);
			if (remaining <= 0L) throw new InterruptedIOException("Call timed out");
			realCall.timeout().timeout(remaining, TimeUnit.NANOSECONDS);
		}
		if (timeouts.hasDeadline()) realCall.timeout().deadlineNanoTime(timeouts.deadlineNanoTime());
		// Published before the cancel check so cancel and this attempt cannot both miss each
		// other.
		activeCall = new kotlin.Pair<>(realCall, proxy);
		attemptCount++;
		if (canceled) {
			realCall.cancel();
			throw new IOException("Canceled");
		}
		// Proxied startup attempts get 5 seconds before the watchdog, all others 8.
		long startupBudget = TimeUnit.SECONDS.toNanos(startupLog && proxy != null ? 5 : 8);
		AtomicBoolean firstResponse = new AtomicBoolean();
		// First tick at min(startupBudget, remainingReadBudget), e.g. min(8s, 7s) = 7 seconds on a
		// retry, then every 250 ms; a non-empty watchdog string afterwards marks a startup
		// timeout.
		Future<?> watchdogTask = !guarded ? null : StreamProxy.scheduler.scheduleAtFixedRate(
				new BudgetWatchdog(started, remainingReadBudget, lastProgress, startupBudget, firstResponse, watchdog, realCall),
				Math.min(startupBudget, remainingReadBudget), TimeUnit.MILLISECONDS.toNanos(250), TimeUnit.NANOSECONDS);
		Response response = null;
		String outcome = "cancelled";
		try {
			response = realCall.execute();
			if (routeState != null && response.isSuccessful() && request.method().equals("GET")) {
				// peekBody reads ahead without consuming, so the caller still gets the whole body.
				if (guarded && response.peekBody(1L).bytes().length == 0) {
					throw new IOException("Empty live input");
				}
				String contentTypeHeader = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
				if (contentTypeHeader.contains("text/html") || contentTypeHeader.contains("application/json")) {
					throw new LiveErrorDocumentException();
				}
				// Only when the first byte is '<' are 16 bytes peeked and checked for an HTML page
				// start.
				if (startupLog || resourceKind(request.url()).equals("playlist")) {
					String prefix = response.peekBody(1L).string().equals("<")
						? response.peekBody(16L).string().trim().toLowerCase(Locale.ROOT) : "";
					if (prefix.startsWith("<!doctype html") || prefix.startsWith("<html") || prefix.startsWith("<head")) {
						throw new LiveErrorDocumentException();
					}
				}
			}
			// firstResponse is shared with BudgetWatchdog; if it was already set, this response is
			// dropped as a startup timeout.
			if (guarded && !firstResponse.compareAndSet(false, true)) {
				throw new InterruptedIOException("Live route startup timed out");
			}
			// Direct session responses record the final host on success and are wrapped in
			// RecordingSource.
			if (routeState != null && proxy == null && response.body() != null) {
				HttpUrl url = response.request().url();
				String finalHost = url.host();
				if (response.isSuccessful()) RouteEvidence.recordHost(routeState, url);
				ResponseBody body = response.body();
				if (body.contentType() != null) contentType = body.contentType().toString().toLowerCase(Locale.ROOT);
				// Media bodies (not playlists or manifests) are recorded while they are read.
				boolean media = false;
				if (response.isSuccessful()) {
					String path = response.request().url().encodedPath().toLowerCase(Locale.ROOT);
					// For example a successful /live/chunk.ts with type video/mp2t is media, while
					// /index.m3u8 or any text/ type is not.
					media = !path.contains(".m3u") && !contentType.contains("mpegurl") && !contentType.contains("text/")
							&& !contentType.contains("json") && !contentType.contains("dash+xml") && !path.endsWith(".mpd");
				}
				BufferedSource source = body.source();
				BufferedSource buffered = Okio.buffer(new RecordingSource(this, source, media, policyKey, finalHost));
				Response.Builder responseBuilder = response.newBuilder();
				responseBuilder.body(new ProxiedResponseBody(body, buffered));
				response = responseBuilder.build();
			}
			if (routeState != null && proxy == null && StreamProxy.isRetryableStatus(response.code())) {
				RouteEvidence.logStatus(routeState, response.request().url().host(), response.code(), false);
			}
			outcome = "http_" + response.code();
			return response;
		} catch (IOException e) {
			// 401 failures are not logged as route status.
			int status = ProviderFallbackInterceptor.providerHttpStatus(e);
			if (routeState != null && proxy == null && !canceled && status != 401) {
				RouteEvidence.logStatus(routeState, activeHost.get(), status, e instanceof LiveErrorDocumentException);
			}
			if (!canceled) outcome = !watchdog.get().isEmpty() ? "startup_timeout" : StreamProxy.classifyError(e);
			// A check after execute can throw while the response is open, so it is closed here.
			if (response != null) response.close();
			// A fired watchdog turns any failure into InterruptedIOException carrying the original
			// as its cause.
			if (!watchdog.get().isEmpty()) {
				InterruptedIOException timeout = new InterruptedIOException("Live route startup timed out");
				timeout.initCause(e);
				throw timeout;
			}
			throw e;
		} finally {
			// Marks firstResponse and stops the schedule; cancel(false) does not interrupt a tick
			// already running.
			firstResponse.set(true);
			if (watchdogTask != null) watchdogTask.cancel(false);
			if (startupLog) {
				long duration = (System.nanoTime() - started) / 1000000L;
				String credential = proxy == null ? "none" : proxy.username.equals(ProxyAttestor.SHARED_USER) ? "shared" : "device";
				// Endpoints are identified by the hex hash of their catalogue key rather than the
				// key itself.
				Log.i("AcmeLiveStart", "route=" + (proxy == null ? "direct" : "proxy") + " attempt=" + attemptCount
						+ " endpointId=" + (proxy == null ? "direct" : Integer.toHexString(ProxyCatalogue.keyOf(proxy).hashCode()))
						+ " credential=" + credential
						+ " outcome=" + outcome
						+ " elapsedMs=" + duration);
				try {
					DiagnosticsManager.recordCriticalEvent("live_route_startup", new JSONObject()
							.put("route", proxy == null ? "direct" : "proxy").put("attempt", attemptCount)
							.put("outcome", outcome)
							.put("duration_ms", duration)
							.put("stage", stage.get()).put("last_http_status", lastStatus.get())
							.put("redirects", redirects.get()).put("watchdog", watchdog.get())
							.put("since_redirect_ms", (System.nanoTime() - lastProgress.get()) / 1000000L)
							.put("host_id", Integer.toHexString(activeHost.get().hashCode()))
							.put("endpoint_id", proxy != null ? Integer.toHexString(ProxyCatalogue.keyOf(proxy).hashCode()) : "direct"));
				} catch (JSONException ignored) {
				}
			}
		}
	}

	/**
	 * Walks the cause chain; the first decisive cause wins: timeouts (InterruptedIOException) and
	 * SSL errors are not retryable, EOF and socket errors other than ConnectException are.
	 */
	public static boolean isRetryableNetworkError(IOException e) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof InterruptedIOException || cause instanceof SSLException) return false;
			// ConnectException is a SocketException, so it is skipped here and the walk continues
			// to its cause, returning false when none matches.
			if (cause instanceof EOFException || (cause instanceof SocketException && !(cause instanceof ConnectException))) return true;
			if (cause.getCause() == cause) return false;
		}
		return false;
	}

	/**
	 * Case-insensitive by path suffix: "/a/Index.M3U8" gives playlist, ".ts" or ".m4s" gives
	 * segment, anything else resource.
	 */
	public static String resourceKind(HttpUrl url) {
		String value = url.encodedPath().toLowerCase(Locale.ROOT);
		return value.endsWith(".m3u8") ? "playlist" : value.endsWith(".ts") || value.endsWith(".m4s") ? "segment" : "resource";
	}

	public final void recordRecovery(UpstreamProxy proxy, String outcome, String scope) {
		String resource = resourceKind(request.url());
		String routeId = Integer.toHexString(ProxyCatalogue.keyOf(proxy).hashCode());
		String credentialKind = proxy.username.equals(ProxyAttestor.SHARED_USER) ? "shared" : "device";
		String key = routeId + ":" + credentialKind + ":" + outcome + ":" + scope;
		long now = SystemClock.elapsedRealtime();
		// Report each route, outcome and source at most once a minute, keeping at most 64 keys.
		synchronized (StreamProxy.recentKeys) {
			Long seen = (Long) StreamProxy.recentKeys.get(key);
			// For example the same key seen 30 seconds ago is skipped, while one seen 61 seconds
			// ago is reported and its time refreshed.
			if (seen != null && (now - seen) < 60000L) return;
			StreamProxy.recentKeys.put(key, now);
			// Entries are removed in the key set's iteration order until 64 remain.
			while (StreamProxy.recentKeys.size() > 64) {
				StreamProxy.recentKeys.remove(StreamProxy.recentKeys.keySet().iterator().next());
			}
		}
		try {
			DiagnosticsManager.recordCriticalEvent("proxy_auth_recovery", new JSONObject()
					.put("route_id", routeId)
					.put("credential_kind", credentialKind)
					.put("outcome", outcome).put("source", scope).put("resource_kind", resource));
		} catch (JSONException ignored) {
		}
	}
}
