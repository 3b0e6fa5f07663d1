/*
 * Runs one of many small deferred jobs, picked by an integer kind with an untyped target and
 * argument, so a single Runnable class can be posted to executors, handlers and threads. The kind
 * decides how target and arg are cast, so whoever builds a task must pair them correctly or run
 * fails with a ClassCastException. The jobs include delivering OkHttp call results to a callback,
 * per-connection proxy workers that free their socket and slot when done, and screen updates that
 * are dropped once an activity is gone. Others update Crashlytics user data, fetch an update
 * policy and hand it to a second posted step, and relay one local HTTP request to an upstream
 * media URL with retries and playlist rewriting.
 */
package app.proxy;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.Timeline;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.source.MediaSource;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.TransportImpl;
import com.google.android.datatransport.runtime.TransportRuntime;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.metadata.KeysMap;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.google.firebase.crashlytics.internal.send.ReportQueue;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicMarkableReference;

import tv.fenreren.android.proxy.ProxySettingsActivity;
import tv.fenreren.android.sdk.PopDroidForegroundService;
import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.updates.UpdateActivity;

import app.dispatch.TaskRunnable;
import app.util.TvUtils;
import app.foreground.Ints;
import app.foreground.NetworkWatcher;
import app.updater.LifecycleRunnable;
import app.updater.UpdateDownloader;
import app.updater.UpdateLifecycleTracker;
import app.updater.UpdatePolicy;

/**
 * Holds a job's kind and its two operands in final fields, so a task cannot change after it is
 * built; nothing is checked until run casts the operands.
 */
public final class ProxyTask2 implements Runnable {
    public final Object arg;
    /**
     * Selects the branch in run; any value no case matches, including a negative one, reaches the
     * default branch.
     */
    public final int kind;
    public final Object target;

    public ProxyTask2(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Executes the call on the current thread and splits the outcome the way OkHttp's
            // enqueue does: an IOException before any response goes to onFailure, otherwise
            // onResponse receives the live response.
            case 0: {
                ProxyAwareCall proxyAwareCall = (ProxyAwareCall) this.target;
                Callback callback = (Callback) this.arg;
                Response response;
                try {
                    response = proxyAwareCall.executeWithRoute();
                } catch (IOException e) {
                    // Returning here is required because response is never assigned on this path.
                    callback.onFailure(proxyAwareCall, e);
                    return;
                }
                // Exceptions thrown by onResponse are never passed to onFailure: checked I/O
                // failures only close the response, and everything else is rethrown to the running
                // thread.
                try {
                    callback.onResponse(proxyAwareCall, response);
                } catch (Exception e) {
                    // the callback can raise I/O failures without declaring them
                    if (!(e instanceof IOException)) {
                        // The cast holds because onResponse declares only IOException, so any
                        // other Exception reaching this point is unchecked.
                        throw (RuntimeException) e;
                    }
                    // Closing frees the response the callback failed on; on success the response
                    // stays open and the callback owns it.
                    response.close();
                }
                return;
            }
            // Worker for one accepted client of the TLS proxy; the finally block removes the
            // socket from the active set, closes it and then returns one permit to
            // connectionLimit.
            case 1: {
                Socket socket = (Socket) this.arg;
                LiveTlsProxyServer proxyServer = (LiveTlsProxyServer) this.target;
                Semaphore semaphore = proxyServer.connectionLimit;
                Set set = proxyServer.activeSockets;
                try {
                    proxyServer.handleClient(socket);
                    return;
                } catch (IOException | RuntimeException e) {
                    // Only the exception's class name is logged, which keeps message text out of
                    // the log.
                    Log.w("LiveTlsProxy", "Transport failed: " + e.getClass().getSimpleName());
                    return;
                } finally {
                    set.remove(socket);
                    LiveTlsProxyServer.closeQuietly(socket);
                    // Runs on every exit path, including an Error that passes the catch, so a
                    // permit is returned whether handleClient succeeds, fails or throws.
                    semaphore.release();
                }
            }
            case 2: {
                ProxySettingsActivity proxySettingsActivity = (ProxySettingsActivity) this.target;
                TextView textView = (TextView) this.arg;
                // A destroyed activity drops the update, so a late task never touches the views of
                // a finished screen.
                if (!proxySettingsActivity.destroyed) {
                    textView.setEnabled(true);
                    return;
                }
                return;
            }
            case 3: {
                ProxySettingsActivity proxySettingsActivity2 = (ProxySettingsActivity) this.target;
                String hint = (String) this.arg;
                // The hint, the re-enabled button and the status refresh are applied together or
                // not at all, depending only on the destroyed flag.
                if (!proxySettingsActivity2.destroyed) {
                    proxySettingsActivity2.testHintView.setText(hint);
                    proxySettingsActivity2.testButton.setEnabled(true);
                    proxySettingsActivity2.refreshStatus();
                    return;
                }
                return;
            }
            case 4:
                handleSocket();
                return;
            // Serves one client of the local proxy and then removes its socket from openSockets
            // and closes it, whatever serve did.
            case 5: {
                Socket socket2 = (Socket) this.arg;
                LocalProxyServer localProxyServer = (LocalProxyServer) this.target;
                ConcurrentHashMap concurrentHashMap = localProxyServer.openSockets;
                try {
                    localProxyServer.serve(socket2);
                } catch (Exception ignored) {
                } catch (Throwable th) {
                    // Only throwables that are not Exceptions reach this branch, because
                    // Exceptions are caught above; the cleanup is repeated here so the socket is
                    // still removed and closed before the error propagates.
                    concurrentHashMap.remove(socket2);
                    try {
                        socket2.close();
                    } catch (Exception ignored) {
                    }
                    throw th;
                }
                // Normal completion and swallowed Exceptions both arrive here; close failures are
                // ignored because the socket is being dropped anyway.
                concurrentHashMap.remove(socket2);
                try {
                    socket2.close();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 6:
                // Target is passed first and arg second, so swapping them when building the task
                // changes the order pipe receives the sockets.
                LocalProxyServer.pipe((Socket) this.target, (Socket) this.arg);
                return;
            case 7:
                ((CrashlyticsController) this.target).doOpenSession((String) this.arg, Boolean.FALSE);
                return;
            // Sets the Crashlytics user id: the value is sanitized with a 1024 limit, compared
            // with the stored id under the reference's lock, and only a real change is stored,
            // marked and followed by a queued disk write.
            case 8: {
                CrashlyticsCore crashlytics = (CrashlyticsCore) this.target;
                String value = (String) this.arg;
                UserMetadata metadata = crashlytics.controller.userMetadata;
                String sanitized = KeysMap.sanitizeString(value, 1024);
                boolean unchanged = false;
                // The lock turns compare and set into one step, so two concurrent updates cannot
                // both act on the same stale current value.
                synchronized ((AtomicMarkableReference) metadata.userId) {
                    String current = (String) ((AtomicMarkableReference) metadata.userId).getReference();
                    // Two nulls count as equal, so clearing an id that is already empty does
                    // nothing, while a null against a stored id counts as a change.
                    if (sanitized == null) {
                        if (current == null) {
                            unchanged = true;
                        }
                    } else {
                        unchanged = sanitized.equals(current);
                    }
                    if (unchanged) {
                        return;
                    }
                    ((AtomicMarkableReference) metadata.userId).set(sanitized, true);
                }
                // Queued after the lock is released; an update that changed nothing has already
                // returned and queues no write.
                metadata.crashlyticsWorkers.diskWrite.submit(new TaskRunnable(23, metadata));
                return;
            }
            case 9:
                updateHeaders();
                return;
            case 10: {
                NetworkWatcher networkWatcher = (NetworkWatcher) this.target;
                Runnable runnable = (Runnable) this.arg;
                // Once the watcher is closed, tasks that were already posted become no-ops instead
                // of running their action after shutdown.
                if (!networkWatcher.closed) {
                    runnable.run();
                    return;
                }
                return;
            }
            case 11:
                reportWorkerError();
                return;
            case 12: {
                // Blanking lastFilterKey discards the remembered filter key before both refreshes
                // run, filters first and events second.
                SportsActivity sportsActivity = (SportsActivity) this.target;
                sportsActivity.statusFilter = (String) this.arg;
                sportsActivity.lastFilterKey = "";
                sportsActivity.refreshFilters();
                sportsActivity.refreshEvents();
                return;
            }
            case 13: {
                // ExoPlayerImpl.handlePlaybackInfoUpdate (library code merged in by R8) read these private
                // fields of the player and its PlaybackInfo:
                // Pending count drops by the operations acknowledged in this update; state is
                // applied only when it reaches zero, e.g. 3 pending minus 2 acknowledged leaves 1
                // and nothing is applied yet.
                // Going from a non-empty to an empty timeline resets the stored window index
                // and position.
                // Child timelines must line up one-to-one with the player's media source
                // holders before they are reassigned by index.
                // This value is the unset time marker, used when no position change is
                // reported.
                // Same period and same requested position means no discontinuity needs
                // reporting.
                // Position in the period is shifted by the period's offset within
                // its window; e.g. a requested 2,000,000 us with an offset of
                // 500,000 gives 2,500,000.
                // Flag is consumed here so the next acknowledged batch starts fresh.
                throw new UnsupportedOperationException("library internal: ExoPlayerImpl playback-info update is not public in Media3 1.8.0");
            }
            case 14:
                // 14-18: MediaMetricsListener's private lambdas; each hands the event to its private PlaybackSession.
                throw new UnsupportedOperationException("library internal: MediaMetricsListener.reportTrackChangeEvent lambda is not public in Media3 1.8.0");
            case 15:
                throw new UnsupportedOperationException("library internal: MediaMetricsListener.maybeReportNetworkChange lambda is not public in Media3 1.8.0");
            case 16:
                throw new UnsupportedOperationException("library internal: MediaMetricsListener.maybeReportPlaybackError lambda is not public in Media3 1.8.0");
            case 17:
                throw new UnsupportedOperationException("library internal: MediaMetricsListener.finishCurrentSession (playback metrics) lambda is not public in Media3 1.8.0");
            case 18:
                throw new UnsupportedOperationException("library internal: MediaMetricsListener.maybeReportPlaybackStateChange lambda is not public in Media3 1.8.0");
            case 19: {
                UpdateActivity updateActivity = (UpdateActivity) this.target;
                File file = (File) this.arg;
                // A verified download is applied only while the activity is neither destroyed nor
                // finishing: the APK file is stored, checking is cleared and the event is logged
                // before choosing between installing now and showing the ready state.
                if (!updateActivity.isDestroyed() && !updateActivity.isFinishing()) {
                    updateActivity.apkFile = file;
                    updateActivity.checking = false;
                    updateActivity.logFlowEvent("update_download_verified", "verified", null);
                    // Installing starts at once only when the activity is resumed; otherwise the
                    // ready-to-install state is shown instead.
                    if (updateActivity.resumed) {
                        updateActivity.launchInstaller();
                        return;
                    } else {
                        updateActivity.showReadyToInstall(null);
                        return;
                    }
                }
                return;
            }
            case 20: {
                UpdateActivity updateActivity2 = (UpdateActivity) this.target;
                Exception exc = (Exception) this.arg;
                // A download error is shown only while the activity is still alive; otherwise it
                // is dropped.
                if (!updateActivity2.isDestroyed() && !updateActivity2.isFinishing()) {
                    updateActivity2.showDownloadError(exc);
                    return;
                }
                return;
            }
            // Background half of the update check: fetches the policy, caches its JSON in the
            // app_updates preferences and posts kind 22 to the tracker's mainHandler with whatever
            // policy was obtained.
            case 21: {
                Context context = (Context) this.target;
                UpdateLifecycleTracker updateLifecycleTracker = (UpdateLifecycleTracker) this.arg;
                SharedPreferences sharedPreferences = context.getSharedPreferences("app_updates", 0);
                UpdatePolicy updatePolicy = null;
                boolean stored = false;
                try {
                    updatePolicy = new UpdatePolicy(UpdateDownloader.fetchUpdatePolicy(context), context.getPackageName());
                    // Stored only after UpdatePolicy has parsed the fetched text, so a fetch that
                    // cannot be parsed never overwrites the cached copy.
                    sharedPreferences.edit().putString("policy", updatePolicy.policyJson).apply();
                    stored = true;
                } catch (Exception ignored) {
                }
                // fall back to the last stored policy when fetching or storing failed
                if (!stored) {
                    try {
                        // If the cache is missing or cannot be parsed, updatePolicy keeps the
                        // value it already had, which is null when the fetch failed before
                        // parsing.
                        updatePolicy = new UpdatePolicy(sharedPreferences.getString("policy", ""), context.getPackageName());
                    } catch (Exception ignored) {
                    }
                }
                // Posted on every outcome, even with a null policy, so kind 22 always runs and
                // clears the refreshing flag.
                updateLifecycleTracker.mainHandler.post(new ProxyTask2(22, updateLifecycleTracker, updatePolicy));
                return;
            }
            // Main-handler half of the update check: reschedules the next check and, if an update
            // is available, opens the update screen from the current activity.
            case 22: {
                UpdateLifecycleTracker updateLifecycleTracker2 = (UpdateLifecycleTracker) this.target;
                UpdatePolicy updatePolicy3 = (UpdatePolicy) this.arg;
                // Cleared before the updateShown check, so a refresh that finishes after the
                // update screen appeared still stops counting as in progress.
                updateLifecycleTracker2.refreshing = false;
                LifecycleRunnable lifecycleRunnable = updateLifecycleTracker2.delayedCheckTask;
                Handler handler = updateLifecycleTracker2.mainHandler;
                // Once the update screen has been shown, this step schedules nothing more.
                if (!updateLifecycleTracker2.updateShown) {
                    // Each finished check pushes the next one out by 3,600,000 ms, which is one
                    // hour; removing the pending delayed check first keeps only one copy queued.
                    updateLifecycleTracker2.suppressUntil = SystemClock.elapsedRealtime() + 3600000L;
                    handler.removeCallbacks(lifecycleRunnable);
                    handler.postDelayed(lifecycleRunnable, 3600000L);
                    // 146 is passed as-is to isUpdateAvailable; a null policy, from a failed fetch
                    // with no usable cache, skips the prompt but keeps the hourly schedule.
                    if (updatePolicy3 != null && updatePolicy3.isUpdateAvailable(146)) {
                        Activity activity = updateLifecycleTracker2.resumedActivity;
                        // The prompt needs a live resumed activity that is not itself the update
                        // screen.
                        if (activity != null && !(activity instanceof UpdateActivity) && !activity.isFinishing() && !activity.isDestroyed()) {
                            // ready is cleared and updateShown set before launching, so later runs
                            // of this step return at the updateShown check.
                            updateLifecycleTracker2.ready = false;
                            updateLifecycleTracker2.updateShown = true;
                            activity.startActivity(new Intent(activity, (Class<?>) UpdateActivity.class).putExtra("available_policy", updatePolicy3.policyJson));
                            return;
                        }
                        // With no suitable activity, suppressUntil is reset to zero, undoing the
                        // suppression time set above; the delayed check stays scheduled.
                        updateLifecycleTracker2.suppressUntil = 0L;
                        return;
                    }
                    return;
                }
                return;
            }
            case 23: {
                AudioRendererEventListener.EventDispatcher h0_2 = (AudioRendererEventListener.EventDispatcher) this.target;
                String value = (String) this.arg;
                // The listener is private: the public dispatcher reports the released decoder
                // (EVENT_AUDIO_DECODER_RELEASED, 1012) on its handler.
                h0_2.decoderReleased(value);
                return;
            }
            case 24: {
                // MediaCodecAudioRenderer.AudioSinkListener.onAudioTrackInitialized: it read the renderer's private
                // eventDispatcher through the listener's this$0, then posted the event on the dispatcher's handler.
                // Without a handler there is no listener thread and the event is dropped.
                throw new UnsupportedOperationException("library internal: MediaCodecAudioRenderer.eventDispatcher is not public in Media3 1.8.0");
            }
            case 25: {
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) this.target;
                // Tells the scheduler the job is finished; false means no reschedule is requested.
                jobInfoSchedulerService.jobFinished((JobParameters) this.arg, false);
                return;
            }
            // Asks the transport runtime's uploader to send now for the queue's transport context
            // at HIGHEST priority, then counts the latch down even if that failed, so a thread
            // waiting on the latch is always released.
            case 26: {
                ReportQueue uploader = (ReportQueue) this.target;
                CountDownLatch latch = (CountDownLatch) this.arg;
                try {
                    // The cast assumes the queue's transport is a TransportImpl; a cast failure is
                    // swallowed by the catch below like any other Exception.
                    TransportImpl holder = (TransportImpl) uploader.transport;
                    Priority priority = Priority.HIGHEST;
                    com.google.android.datatransport.runtime.TransportContext transportContext = holder.transportContext.withPriority(priority);
                    TransportRuntime.getInstance().getUploader().logAndUpdateState(transportContext, 1);
                } catch (Exception ignored) {
                }
                latch.countDown();
                return;
            }
            case 27: {
                // DefaultHlsPlaylistTracker lambda: it looked up the MediaPlaylistBundle of the playlist URL in the
                // tracker's private playlistBundles map and loaded it again (loadPlaylistImmediately).
                throw new UnsupportedOperationException("library internal: DefaultHlsPlaylistTracker.MediaPlaylistBundle is not public in Media3 1.8.0");
            }
            case 28:
                // PlayerView's image-output lambda: it shows the bitmap in the view's private image view.
                throw new UnsupportedOperationException("library internal: PlayerView.onImageAvailable is not public in Media3 1.8.0");
            default: {
                Uri uri = (Uri) this.arg;
                // DefaultHlsPlaylistTracker.MediaPlaylistBundle lambda (loadPlaylistInternal):
                // Flag is cleared before loading so the load is not skipped as already in
                // progress.
                throw new UnsupportedOperationException("library internal: DefaultHlsPlaylistTracker.MediaPlaylistBundle is not public in Media3 1.8.0");
            }
        }
    }

    /**
     * Serves one HTTP request from a local client: checks the request line, headers and Range,
     * maps the path to a registered upstream URL, fetches it with the relay's headers and cookies,
     * and writes a minimal HTTP/1.1 response back. HLS playlists are buffered and rewritten, other
     * bodies are streamed. Upstream 408 and 5xx answers and tagged I/O failures may be retried,
     * redirects are followed within a bounded count, and failures are reported to the proxy
     * server.
     */
    private void handleSocket() {
        VodRelay vodRelay = (VodRelay) this.target;
        Socket socket = (Socket) this.arg;
        Call call = null;
        // try-with-resources closes the client socket on every exit; the outer finally removes the
        // same socket object from openSockets.
        try (Socket client = socket) {
            BufferedInputStream inputStream = new BufferedInputStream(client.getInputStream());
            OutputStream outputStream = client.getOutputStream();
            String[] requestLine = VodRelay.readLine(inputStream).split(" ");
            // Only GET or HEAD with exactly three request-line parts is accepted; for example 'GET
            // /S/x.ts HTTP/1.1' passes, while a path with a space splits into four parts and is
            // rejected.
            if (requestLine.length != 3 || !Arrays.asList("GET", "HEAD").contains(requestLine[0])) {
                throw new IOException("Invalid request");
            }
            String range = "";
            int headerCount = 0;
            while (true) {
                String header = VodRelay.readLine(inputStream);
                if (header.isEmpty()) {
                    break;
                }
                // The limit is checked before counting, so up to 48 header lines are accepted and
                // the 49th fails.
                if (headerCount >= 48) {
                    throw new IOException("Too many headers");
                }
                // Header names are matched case-insensitively; if Range appears more than once,
                // the last one wins.
                if (header.toLowerCase(Locale.ROOT).startsWith("range:")) {
                    range = header.substring(6).trim();
                }
                headerCount++;
            }
            // Only a single byte range made of digits is forwarded, such as bytes=0-1023 or
            // bytes=500-; several ranges or other units are rejected, though bytes=- also matches
            // the pattern.
            if (!range.isEmpty() && !range.matches("bytes=[0-9]*-[0-9]*")) {
                throw new IOException("Invalid range");
            }
            // Paths must start with this relay's session id, so paths belonging to any other
            // session are refused.
            String prefix = "/" + vodRelay.sessionId + "/";
            if (!requestLine[1].startsWith(prefix)) {
                throw new IOException("Unknown resource");
            }
            // Strips one known media extension from the end, so '/S/abc.m3u8' and '/S/abc' both
            // look up the id abc; any other suffix stays part of the id.
            String resourceId = requestLine[1].substring(prefix.length()).replaceFirst("\\.(m3u8|ts|m4s|mp4|aac|m4a|mp3|vtt|webvtt|srt|key|ac3|ec3|bin)$", "");
            HttpUrl httpUrl;
            // The map is read while holding the relay's monitor.
            synchronized (vodRelay) {
                httpUrl = (HttpUrl) vodRelay.urlsById.get(resourceId);
            }
            if (httpUrl == null) {
                throw new IOException("Unknown resource");
            }
            long startedAt = SystemClock.elapsedRealtime();
            int attempt = 0;
            boolean headersSent = false;
            int retries = 0;
            // retries keep the attempt count, only redirects consume an attempt
            while (attempt <= 5 && !vodRelay.closed) {
                VodSession session = vodRelay.proxyServer.session;
                // The route-switch count is captured for each attempt so the 429 handling and the
                // reports can tell whether the route changed meanwhile; it is -1 when there is no
                // session.
                int routeSwitches = session == null ? -1 : session.getRouteSwitches();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(httpUrl);
                requestBuilder.method(requestLine[0], null);
                // VodRelay is built as (referer, origin, headers, url) and VodPlayerPane passes the
                // WebView's user agent as its second argument; baseUrl is the referer's origin.
                requestBuilder.header("User-Agent", vodRelay.origin);
                requestBuilder.header("Referer", vodRelay.referer);
                requestBuilder.header("Origin", vodRelay.baseUrl);
                Iterator iterator = vodRelay.headers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    // other hosts only get the generic browser headers
                    if (httpUrl.host().equals(vodRelay.fallbackHost) || Arrays.asList("user-agent", "referer", "origin", "accept", "accept-language").contains(key.toLowerCase(Locale.ROOT))) {
                        requestBuilder.header(key, (String) entry.getValue());
                    }
                }
                // Cookies come from the WebView cookie store for the exact upstream URL, so
                // relayed requests share the WebView's cookies; Set-Cookie replies are written
                // back further down.
                String cookie = CookieManager.getInstance().getCookie(httpUrl.toString());
                if (cookie != null && !cookie.isEmpty()) {
                    requestBuilder.header("Cookie", cookie);
                }
                if (!range.isEmpty()) {
                    requestBuilder.header("Range", range);
                }
                // Registering the call in activeCalls exposes it for cancellation from outside
                // this thread; the finally blocks remove and cancel it again.
                call = vodRelay.client.newCall(requestBuilder.build());
                vodRelay.activeCalls.add(call);
                // 750 ms is the delay for I/O retries after the first one; the first retry waits
                // 250 ms instead.
                long retryDelay = 750L;
                Call activeCall = call;
                try {
                    try {
                        Response executed;
                        try {
                            executed = activeCall.execute();
                        } catch (Exception e) {
                            // the call raises I/O failures without declaring them
                            if (!(e instanceof IOException)) {
                                throw e;
                            }
                            // Wrapping connect and header failures in TaggedIOException labelled
                            // connect_or_headers sends them to the retry handler below; plain
                            // IOExceptions such as an invalid redirect skip retry and end the
                            // request.
                            throw new TaggedIOException("connect_or_headers", (IOException) e);
                        }
                        try (Response response = executed) {
                            for (String setCookie : (List<String>) response.headers("Set-Cookie")) {
                                CookieManager.getInstance().setCookie(httpUrl.toString(), setCookie);
                            }
                            // A 429 posts an ActivityHolder task to the main handler with the
                            // route state, host and Retry-After delay, but only while the server
                            // socket is open and the session has not switched route since this
                            // attempt began; the 429 response is still relayed to the client.
                            if (response.code() == 429 && !vodRelay.closed) {
                                LocalProxyServer proxyServer = vodRelay.proxyServer;
                                String host = httpUrl.host();
                                long retryAfter = TvUtils.parseRetryAfter(response.header("Retry-After", null));
                                VodSession currentSession = proxyServer.session;
                                RouteBinding routeState = proxyServer.routeState;
                                if (!proxyServer.serverSocket.isClosed() && currentSession != null && currentSession.getRouteSwitches() == routeSwitches && routeState != null) {
                                    PlaybackController.mainHandler.post(new ActivityHolder(routeState.owner, routeState.candidates, routeState.context, routeSwitches, host, retryAfter));
                                }
                            }
                            int code = response.code();
                            // 408 and every 5xx status count as transient and may be retried.
                            if ((code == 408 || (code >= 500 && code <= 599)) && !vodRelay.closed) {
                                if (vodRelay.shouldRetry(headersSent, retries, startedAt, activeCall)) {
                                    vodRelay.proxyServer.reportRequest(httpUrl.host(), routeSwitches, "http", response.code(), null, false, retries, true);
                                    response.close();
                                    activeCall.cancel();
                                    // Backoff is 250 ms before the first retry and 750 ms after
                                    // that, raised by a numeric Retry-After capped at 2 seconds;
                                    // for example Retry-After: 5 on the first retry gives max(250,
                                    // 2000) = 2000 ms, while a date value fails to parse and keeps
                                    // 250.
                                    long delay = retries == 0 ? 250L : 750L;
                                    // Incremented before continue, so the next shouldRetry call
                                    // sees one more retry.
                                    retries++;
                                    String retryAfter = response.header("Retry-After", null);
                                    if (retryAfter != null) {
                                        try {
                                            delay = Math.max(delay, Math.min(2L, Math.max(0L, Long.parseLong(retryAfter))) * 1000L);
                                        } catch (NumberFormatException ignored) {
                                        }
                                    }
                                    Thread.sleep(delay);
                                    // If the relay closed during the sleep, the request ends
                                    // without another fetch.
                                    if (vodRelay.closed) {
                                        return;
                                    }
                                    continue;
                                }
                                // Without a retry the failure is reported as final and the host is
                                // marked failed unless the server has already failed over; the
                                // error response is then relayed to the client.
                                vodRelay.proxyServer.reportRequest(httpUrl.host(), routeSwitches, "http", response.code(), null, false, retries, false);
                                LocalProxyServer proxyServer = vodRelay.proxyServer;
                                if (!proxyServer.failedOver) {
                                    proxyServer.markFailed(routeSwitches, httpUrl.host(), false);
                                }
                            } else if (response.code() >= 400 && !vodRelay.closed) {
                                // Other statuses of 400 or more are reported as HTTP errors
                                // without marking the host failed.
                                vodRelay.proxyServer.reportHttpError(routeSwitches, response.code(), httpUrl.host());
                            }
                            // A relative Location resolves against the current URL, and each hop
                            // uses one of the six attempts.
                            if (response.isRedirect()) {
                                String location = response.header("Location", null);
                                HttpUrl redirectUrl = location == null ? null : httpUrl.resolve(location);
                                if (redirectUrl == null) {
                                    throw new IOException("Invalid redirect");
                                }
                                httpUrl = VodRelay.parseUrl(redirectUrl.toString());
                                attempt++;
                                continue;
                            }
                            ResponseBody body = response.body();
                            if (body == null) {
                                throw new IOException("Empty media response");
                            }
                            // sniff the start of the body to detect HLS playlists
                            boolean isPlaylist = false;
                            if (response.isSuccessful() && requestLine[0].equals("GET")) {
                                try {
                                    // peekBody reads up to 32 bytes without consuming them, so the
                                    // whole body can still be streamed; whitespace is trimmed
                                    // before matching #EXTM3U, and HEAD requests or unsuccessful
                                    // statuses are never treated as playlists.
                                    isPlaylist = response.peekBody(32L).string().trim().startsWith("#EXTM3U");
                                } catch (IOException e) {
                                    throw new TaggedIOException("body_probe", e);
                                }
                            }
                            byte[] playlist = null;
                            if (isPlaylist) {
                                // Playlists are buffered whole because Content-Length must equal
                                // the rewritten bytes; the 4,194,304-byte cap (4 MiB) is checked
                                // before each write, so a chunk that would cross the cap fails the
                                // request.
                                try (InputStream stream = body.byteStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                                    byte[] chunk = new byte[8192];
                                    while (true) {
                                        int read;
                                        try {
                                            read = stream.read(chunk);
                                        } catch (IOException e) {
                                            throw new TaggedIOException("manifest", e);
                                        }
                                        if (read == -1) {
                                            break;
                                        }
                                        if (buffer.size() + read > 4194304) {
                                            throw new IOException("Manifest too large");
                                        }
                                        buffer.write(chunk, 0, read);
                                    }
                                    String manifest = buffer.toString("UTF-8");
                                    manifest.contains("#EXT-X-STREAM-INF");
                                    manifest.contains("#EXT-X-ENDLIST");
                                    int segmentParts = manifest.split("#EXTINF", -1).length;
                                    // The final URL after any redirects is passed with the text,
                                    // so rewriting sees where the playlist was actually fetched
                                    // from.
                                    playlist = vodRelay.rewritePlaylist(httpUrl, manifest).getBytes(StandardCharsets.UTF_8);
                                }
                            }
                            // Playlists report the rewritten length, other bodies the upstream
                            // length; an unknown length of -1 leaves out Content-Length, and
                            // Connection: close then ends the body.
                            long contentLength = playlist != null ? playlist.length : body.contentLength();
                            // The upstream status code is copied with a fixed reason phrase, and
                            // every response closes the connection.
                            StringBuilder builder = new StringBuilder("HTTP/1.1 " + response.code() + " Media\r\nConnection: close\r\n");
                            builder.append("Content-Type: ");
                            builder.append(isPlaylist ? "application/vnd.apple.mpegurl" : response.header("Content-Type", "application/octet-stream"));
                            builder.append("\r\n");
                            if (contentLength >= 0L) {
                                builder.append("Content-Length: ");
                                builder.append(contentLength);
                                builder.append("\r\n");
                            }
                            // Only these three upstream headers are passed through; the loop bound
                            // of 3 equals the array length.
                            String[] passedHeaders = {"Content-Range", "Accept-Ranges", "Retry-After"};
                            for (int index = 0; index < 3; index++) {
                                String name = passedHeaders[index];
                                String headerValue = response.header(name, null);
                                if (headerValue != null) {
                                    builder.append(name);
                                    builder.append(": ");
                                    builder.append(headerValue);
                                    builder.append("\r\n");
                                }
                            }
                            builder.append("\r\n");
                            // Set before the write, so a failure during or after writing the
                            // headers counts as post-headers in shouldRetry and reportRequest.
                            headersSent = true;
                            // ISO-8859-1 maps each header character to one byte, as HTTP/1.1
                            // header text expects.
                            outputStream.write(builder.toString().getBytes(StandardCharsets.ISO_8859_1));
                            // HEAD responses end after the headers.
                            if (requestLine[0].equals("GET")) {
                                if (playlist != null) {
                                    outputStream.write(playlist);
                                } else {
                                    byte[] chunk = new byte[32768];
                                    InputStream stream = body.byteStream();
                                    // closed is checked between 32 KiB chunks, so closing the
                                    // relay stops the copy after the current chunk, or sooner when
                                    // cancelling the call breaks the read.
                                    while (!vodRelay.closed) {
                                        int read;
                                        try {
                                            read = stream.read(chunk);
                                        } catch (IOException e) {
                                            throw new TaggedIOException("body", e);
                                        }
                                        if (read == -1) {
                                            break;
                                        }
                                        outputStream.write(chunk, 0, read);
                                    }
                                }
                            }
                            // Returning inside the response try closes the upstream response
                            // before the finally blocks deregister and cancel the call.
                            return;
                        }
                    } catch (TaggedIOException e) {
                        // Failures caused by closing the relay or cancelling the call end quietly,
                        // without a report or a host failure mark.
                        if (vodRelay.closed || activeCall.isCanceled()) {
                            return;
                        }
                        // headersSent is passed so the retry decision can take into account
                        // whether headers already reached the client.
                        boolean retry = vodRelay.shouldRetry(headersSent, retries, startedAt, activeCall);
                        vodRelay.proxyServer.reportRequest(httpUrl.host(), routeSwitches, e.label, 0, e.getCause(), headersSent, retries, retry);
                        if (!retry) {
                            LocalProxyServer proxyServer = vodRelay.proxyServer;
                            if (!proxyServer.failedOver) {
                                proxyServer.markFailed(routeSwitches, httpUrl.host(), false);
                            }
                            // Rethrowing ends the request; the outer catch swallows it and the
                            // client sees the connection close.
                            throw e;
                        }
                        activeCall.cancel();
                        // Same schedule as the HTTP retries: 250 ms before the first retry and 750
                        // ms afterwards, since retryDelay is set again on each pass.
                        if (retries == 0) {
                            retryDelay = 250L;
                        }
                        retries++;
                        Thread.sleep(retryDelay);
                    }
                } finally {
                    // Each pass removes and cancels its own call, so a retry never leaves the
                    // previous call registered; cancelling a call that has already finished has no
                    // effect.
                    vodRelay.activeCalls.remove(call);
                    activeCall.cancel();
                }
            }
        } catch (Exception ignored) {
            // failures end the client connection without a response
        } finally {
            // Repeats the cleanup for the last call created, covering the gap between creating a
            // call and entering its try block.
            if (call != null) {
                vodRelay.activeCalls.remove(call);
                call.cancel();
            }
            // The connection leaves the relay's openSockets whatever the outcome.
            vodRelay.openSockets.remove(socket);
        }
    }

    /**
     * Hands the argument map straight to the custom-keys map in the controller's user metadata.
     */
    private void updateHeaders() {
        CrashlyticsCore crashlytics = (CrashlyticsCore) this.target;
        Map map = (Map) this.arg;
        UserMetadata.SerializeableKeysMap keysMap = crashlytics.controller.userMetadata.customKeys;
        // setKeys replaces the keys under the map's lock, marks them changed and schedules the
        // serialization job (the AtomicMarkableReference inside is private).
        keysMap.setKeys(map);
    }

    /**
     * Restarts the foreground service, passing the reason worker_uncaught_exception, but only if
     * the service is not destroyed and has reached the foreground.
     */
    private void reportWorkerError() {
        PopDroidForegroundService popDroidForegroundService = (PopDroidForegroundService) this.target;
        Context context = (Context) this.arg;
        // Both flags are read under the service's monitor, and the restart call also runs while
        // that lock is held.
        synchronized (popDroidForegroundService) {
            if (!popDroidForegroundService.destroyed && popDroidForegroundService.foregroundReady) {
                Ints.restartService(context, "worker_uncaught_exception");
            }
        }
    }
}
