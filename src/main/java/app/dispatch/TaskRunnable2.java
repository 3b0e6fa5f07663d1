/*
 * Carries one deferred step, chosen by an opcode fixed at construction, plus a target and a
 * payload whose types depend on that opcode. run() casts both and performs the step, so a pair of
 * the wrong types fails with ClassCastException only when run. The steps include reporting and
 * polling announcements, catalog loads, diagnostics event persistence, Firebase component and
 * executor helpers, and PostHog session-replay buffering, migration and flushing. They also cover
 * SDK shutdown, task-queue hand-off, watch-history edits and teardown of proxy servers and OkHttp
 * clients. Many steps catch failures and drop, count or log them instead of letting them reach the
 * thread running the task.
 */
package app.dispatch;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.view.Surface;

import app.bridge.MultiTypeHolder;
import app.catalog.CatalogRepository;
import app.common.ComponentRegistry;
import com.google.firebase.components.LazySet;
import com.google.firebase.components.OptionalProvider;
import com.google.firebase.concurrent.DelegatingScheduledFuture;
import com.google.firebase.concurrent.CustomThreadFactory;
import media.MediaItem;
import app.diagnostics.DiagnosticsManager;
import app.diagnostics.PendingSnapshot;
import app.diagnostics.StallGuard;
import com.posthog.PostHogConfig;
import app.health.RuntimeConfig;
import okhttp3.OkHttpClient;
import com.posthog.vendor.uuid.TimeBasedEpochGenerator;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import kotlin.io.CloseableKt;
import com.posthog.internal.PostHogSerializer;
import com.posthog.internal.PostHogQueue;
import app.layout.LayoutCallback;
import androidx.core.util.Consumer;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.HandlerWrapper;
import androidx.media3.common.util.BackgroundThreadStateHandler;
import app.playback.WatchHistory;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import app.proxy.DownloadRoute;
import app.proxy.LocalProxyServer;
import app.proxy.LiveTlsProxyServer;
import app.queue.ReleasableLock;
import app.queue.TaskQueue;
import com.google.gson.reflect.TypeToken;
import app.replay.ReplayConfig;
import app.replay.ReplayWriter;
import app.sdkrunner.PopDroidSdk;
import app.session.SessionHost;
import androidx.media3.common.VideoSize;
import app.support.EventContext;
import app.support.Marker;
import app.support.Updater;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import app.updater.UpdatePolicy;
import app.util.StringUtils;
import com.google.common.base.Function;

import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import com.posthog.PostHogEvent;

import androidx.media3.common.audio.AudioManagerCompat;


import kotlin.text.Charsets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one of several small tasks, selected by opcode, on a target and a payload reference.
 */
public final class TaskRunnable2 implements Runnable {

    /**
     * Chooses the branch in run(). Values 0 through 28 have cases, and any other value, such as 29
     * or -1, runs the default teardown of the proxy and client lists.
     */
    public final int opcode;
    public final Object target;
    public final Object payload;

    public TaskRunnable2(int opcode, Object target, Object payload) {
        this.opcode = opcode;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Used by opcode 18. When the replay host reports it is buffering, the event is written as
     * JSON to its own file in the buffer directory, the file name is recorded, the new depth is
     * logged and the host is notified. Otherwise the event goes straight to the PostHog queue, but
     * only when there is no host or the host's config bypasses the buffer. In the remaining case,
     * a host that neither buffers nor bypasses, this method does not queue the event.
     */
    private void bufferReplayEvent() {
        ComponentRegistry registry = (ComponentRegistry) target;
        PostHogEvent event = (PostHogEvent) payload;
        MultiTypeHolder host = (MultiTypeHolder) registry.host;
        if (host != null && ((ReplayConfig) host.target).bufferState().buffering) {
            EventContext buffer = (EventContext) registry.buffer;
            buffer.getClass();
            try {
                // The time-based generator gives each event a distinct, time-ordered file name
                // with a .event suffix.
                String fileName = TimeBasedEpochGenerator.INSTANCE.generate() + ".event";
                FileOutputStream stream = new FileOutputStream(new File((File) buffer.directory, fileName));
                try {
                    PostHogSerializer serializer = ((PostHogConfig) buffer.source).getSerializer();
                    Charset charset = Charsets.UTF_8;
                    // The writer wraps the stream with an 8192-char buffer. Only the stream is
                    // closed below, so the explicit flush is what moves the buffered JSON into the
                    // file.
                    Writer writer = new BufferedWriter(new OutputStreamWriter(stream, charset), 8192);
                    serializer.getGson().toJson(event, new TypeToken<PostHogEvent>() {}.getType(), writer);
                    writer.flush();
                } catch (Throwable error) {
                    // Closes the stream while keeping the write failure as the reported one.
                    CloseableKt.closeFinally(stream, error);
                    throw error;
                }
                stream.close();
                // The name is added under the buffer's lock, and only after the write and close
                // succeed. Any failure jumps to the logging catch and skips the add.
                synchronized (buffer.lock) {
                    ((ArrayList) buffer.files).add(fileName);
                }
            } catch (Throwable error) {
                ((PostHogConfig) buffer.source).getLogger().log("Could not write replay buffer file: " + error);
            }
            ((PostHogConfig) registry.source).getLogger().log("Buffered replay event '" + event.getEvent() + "'. Buffer depth: " + ((EventContext) registry.buffer).depth());
            // registry.host is read again here rather than reusing the earlier local, and it is
            // null-checked before the host is told an event was buffered.
            MultiTypeHolder currentHost = (MultiTypeHolder) registry.host;
            if (currentHost != null) {
                currentHost.onEventBuffered(registry);
            }
        } else {
            MultiTypeHolder currentHost = (MultiTypeHolder) registry.host;
            if (currentHost == null || ((ReplayConfig) currentHost.target).bypassBuffer) {
                ((PostHogQueue) registry.queue).add(event);
            }
        }
    }

    public void run() {
        int kind = opcode;
        switch (kind) {
            case 0:
                // First reports every stored item:* entry that has a pending token as seen. Then
                // it polls for announcements in the given language. Finally it posts the resulting
                // items, or null, back through the manager's handler.
                AnnouncementManager manager = (AnnouncementManager) target;
                String language = (String) payload;
                org.json.JSONArray items = null;
                try {
                    java.util.Iterator keys = manager.preferences.getAll().keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (key.startsWith("item:")) {
                            // Each stored value is parsed as a JSON object; a missing or empty
                            // pending field means there is nothing to report for that key.
                            String pending = new org.json.JSONObject(manager.preferences.getString(key, "{}")).optString("pending");
                            if (!pending.isEmpty()) {
                                org.json.JSONObject deviceInfo = manager.buildDeviceInfo();
                                deviceInfo.put("token", pending);
                                manager.fetchAnnouncement("seen", deviceInfo);
                                // Re-reads the entry under the preferences lock and clears pending
                                // only if it still equals the token just sent. A different token
                                // written meanwhile therefore survives for the next pass.
                                synchronized (manager.preferences) {
                                    org.json.JSONObject stored = new org.json.JSONObject(manager.preferences.getString(key, "{}"));
                                    if (pending.equals(stored.optString("pending"))) {
                                        stored.remove("pending");
                                        // commit() writes synchronously, so the cleared state is
                                        // saved before the next key is handled.
                                        manager.preferences.edit().putString(key, stored.toString()).commit();
                                    }
                                }
                            }
                        }
                    }
                    // buildDeviceInfo is called afresh instead of reusing deviceInfo, so the poll
                    // request carries the language but no token.
                    org.json.JSONObject poll = manager.fetchAnnouncement("poll", manager.buildDeviceInfo().put("language", language));
                    items = poll.optJSONArray("items");
                } catch (Exception ignored) {
                }
                // Posted whether or not the block above threw. If a seen report or the poll fails,
                // items stays null and dispatch still runs with it.
                manager.mainHandler.post(new DispatchRunnable(manager, language, items, 0));
                return;
            case 1:
                ((Consumer) target).accept(payload);
                return;
            case 2:
                ((Updater) target).update((UpdatePolicy) payload);
                return;
            case 3:
                CatalogRepository repository = (CatalogRepository) target;
                MediaItem item = (MediaItem) payload;
                repository.getClass();
                try {
                    // Any exception from loading the item's episodes is swallowed, so nothing
                    // reports the failure to the task's submitter.
                    repository.loadEpisodes(item, new Marker(4));
                } catch (Exception ignored) {
                }
                return;
            case 4:
                SessionHost sessions = (SessionHost) target;
                LayoutCallback listener = (LayoutCallback) payload;
                // Removes this listener from the pending set and re-applies the current state only
                // once none remain and the host is not stopping. For example, with two listeners
                // pending, the first removal returns early and the second triggers applyState.
                sessions.pending.remove(listener);
                if (!sessions.pending.isEmpty() || sessions.stopping) {
                    return;
                }
                sessions.applyState(sessions.currentState(), false, false);
                return;
            case 5:
                StallGuard guard = (StallGuard) target;
                Runnable action = (Runnable) payload;
                // The cancelled flag is checked when the task runs, not when it was posted, so
                // cancelling in between suppresses the action.
                if (!guard.cancelled.get()) {
                    action.run();
                }
                return;
            case 6:
                DiagnosticsManager diagnosticsManager = (DiagnosticsManager) target;
                PendingSnapshot snapshot = (PendingSnapshot) payload;
                diagnosticsManager.getClass();
                try {
                    // Rebuilds the event from the snapshot's name, data and original time, then
                    // stamps elapsed and observation times before persisting. Any failure,
                    // including a JSON error, only bumps the shared dropped counter.
                    org.json.JSONObject event = diagnosticsManager.buildEvent(snapshot.name, snapshot.data, snapshot.occurredMs);
                    event.put("event_elapsed_ms", snapshot.elapsedMs)
                            .put("snapshot_observed_ms", System.currentTimeMillis());
                    diagnosticsManager.persistEvent(event, false);
                } catch (Throwable ignored) {
                    DiagnosticsManager.droppedCount.incrementAndGet();
                }
                return;
            case 7:
                org.json.JSONObject health = (org.json.JSONObject) target;
                DiagnosticsManager owner = (DiagnosticsManager) payload;
                try {
                    String result = health.optString("outcome");
                    // The outcome picks the event name: delivered gives callback_delivered,
                    // deduplicated gives callback_coalesced, and anything else, including a
                    // missing outcome, gives callback_failure. The event time falls back to now
                    // when occurred_ms is absent.
                    org.json.JSONObject callbackEvent = owner.buildEvent(
                            "delivered".equals(result) ? "callback_delivered" : ("deduplicated".equals(result) ? "callback_coalesced" : "callback_failure"),
                            health, health.optLong("occurred_ms", System.currentTimeMillis()));
                    android.content.SharedPreferences targetPrefs = owner.prefs;
                    owner.persistEvent(callbackEvent, false);
                    // Only apprunning callbacks update stored health. The config is loaded lazily
                    // from the callback_health preference, with an empty JSON object when it is
                    // not stored.
                    if ("apprunning".equals(health.optString("action"))) {
                        if (owner.config == null) {
                            owner.config = new RuntimeConfig(targetPrefs.getString("callback_health", "{}"));
                        }
                        // nextState is built from the current data's JSON text. owner.config
                        // switches to it only after the commit below, so an exception before then
                        // leaves the previous config in place.
                        RuntimeConfig nextState = new RuntimeConfig(((org.json.JSONObject) owner.config.data).toString());
                        org.json.JSONObject gap = nextState.summarizeGap(health);
                        // A gap summary is persisted only when summarizeGap returns one, and it is
                        // the only event here persisted with true.
                        if (gap != null) {
                            owner.persistEvent(owner.buildEvent("callback_gap_summary", gap,
                                    health.optLong("occurred_ms", System.currentTimeMillis())), true);
                        }
                        targetPrefs.edit().putString("callback_health", ((org.json.JSONObject) nextState.data).toString()).commit();
                        owner.config = nextState;
                    }
                } catch (Throwable ignored) {
                    DiagnosticsManager.droppedCount.incrementAndGet();
                }
                return;
            case 8:
                Context context = (Context) target;
                ConditionVariable audioListener = (ConditionVariable) payload;
                // AudioManagerCompat's cached manager is private (no public setter): this branch
                // compiles only inside AudioManagerCompat.
                throw new UnsupportedOperationException("library internal: AudioManagerCompat.audioManager is not public in Media3 1.8.0");
            case 9:
                OptionalProvider offered = (OptionalProvider) target;
                Provider provider = (Provider) payload;
                // Permits a single provide: once the delegate is no longer the empty placeholder,
                // another call throws before anything changes.
                if (offered.delegate != OptionalProvider.EMPTY_PROVIDER) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Deferred.DeferredHandler callback;
                // The handler and delegate are swapped together under the provider's lock. The
                // saved handler is then invoked after the lock is released, so handler code never
                // runs while holding it.
                synchronized (offered) {
                    callback = offered.handler;
                    offered.handler = null;
                    offered.delegate = provider;
                }
                callback.handle(provider);
                return;
            case 10:
                LazySet buffered = (LazySet) target;
                Provider bufferedValue = (Provider) payload;
                // Under the set's lock, a provider that arrives before the real set exists is kept
                // for later. Once the set exists, the provider's value is resolved right away with
                // get() and added.
                synchronized (buffered) {
                    if (buffered.actualSet == null) {
                        buffered.providers.add(bufferedValue);
                    } else {
                        buffered.actualSet.add(bufferedValue.get());
                    }
                }
                return;
            case 11:
                // BackgroundThreadStateHandler's state and handlers are private (updateStateAsync
                // runs this step): this branch compiles only inside it.
                BackgroundThreadStateHandler valueHolder = (BackgroundThreadStateHandler) target;
                throw new UnsupportedOperationException("library internal: BackgroundThreadStateHandler's state is not public in Media3 1.8.0");
            case 12:
                // NetworkTypeObserver's Receiver, Api31 helper and updateNetworkType are private
                // (getInstance registers them): cases 12 and 13 compile only inside it.
                NetworkTypeObserver tracker = (NetworkTypeObserver) target;
                android.content.Context trackingContext = (android.content.Context) payload;
                android.content.IntentFilter filter = new android.content.IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                throw new UnsupportedOperationException("library internal: NetworkTypeObserver.Receiver is not public in Media3 1.8.0");
            case 13:
                // Maps the active network to a connection type code; 0 when it cannot be determined.
                Object refresh = target;
                android.content.Context refreshContext = (android.content.Context) payload;
                NetworkTypeObserver refreshState = (NetworkTypeObserver) NetworkTypeObserver.getInstance(refreshContext);
                android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) refreshContext.getSystemService("connectivity");
                int connectionType = 0;
                if (connectivityManager != null) {
                    android.net.NetworkInfo currentInfo = null;
                    boolean infoAvailable = true;
                    try {
                        currentInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException ignored) {
                        infoAvailable = false;
                    }
                    if (!infoAvailable) {
                        connectionType = 0;
                    } else if (currentInfo == null || !currentInfo.isConnected()) {
                        connectionType = 1;
                    } else if (currentInfo.getType() == 1) {
                        connectionType = 2;
                    } else if (currentInfo.getType() == 0 || currentInfo.getType() == 4 || currentInfo.getType() == 5) {
                        switch (currentInfo.getSubtype()) {
                            case 1:
                            case 2:
                                connectionType = 3;
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                            case 15:
                            case 17:
                                connectionType = 4;
                                break;
                            case 13:
                                connectionType = 5;
                                break;
                            case 18:
                                connectionType = 2;
                                break;
                            case 20:
                                if (android.os.Build.VERSION.SDK_INT >= 29) {
                                    connectionType = 9;
                                    break;
                                } else {
                                    connectionType = 0;
                                    break;
                                }
                            default:
                                connectionType = 6;
                                break;
                        }
                    } else if (currentInfo.getType() == 6) {
                        connectionType = 5;
                    } else if (currentInfo.getType() == 9) {
                        connectionType = 7;
                    } else {
                        connectionType = 8;
                    }
                }
                throw new UnsupportedOperationException("library internal: NetworkTypeObserver.updateNetworkType is not public in Media3 1.8.0");
            case 14:
                CustomThreadFactory threadConfig = (CustomThreadFactory) target;
                Runnable threadRunnable = (Runnable) payload;
                // Both the priority and the StrictMode policy apply only to the calling thread, so
                // they are set here, on the new thread, before the wrapped runnable starts. A null
                // policy leaves the thread's existing one.
                android.os.Process.setThreadPriority(threadConfig.priority);
                android.os.StrictMode.ThreadPolicy policy = threadConfig.policy;
                if (policy != null) {
                    android.os.StrictMode.setThreadPolicy(policy);
                }
                threadRunnable.run();
                return;
            case 15:
                Callable callable = (Callable) target;
                DelegatingScheduledFuture.Completer completer = (DelegatingScheduledFuture.Completer) ((MultiTypeHolder) payload).target;
                try {
                    // Completes the future with the callable's value or with its exception. Only
                    // Exception is caught, so an Error propagates out of run().
                    completer.set(callable.call());
                    return;
                } catch (Exception error) {
                    completer.setException(error);
                    return;
                }
            case 16:
                ComponentRegistry registry = (ComponentRegistry) target;
                ReplayConfig config = (ReplayConfig) payload;
                try {
                    // A migration failure is logged through the replay config's logger and not
                    // rethrown.
                    registry.migrateBufferToQueue();
                    return;
                } catch (Throwable error) {
                    ((PostHogConfig) config.source).getLogger().log("Session Replay migrateBufferToQueue failed: " + error + '.');
                    return;
                }
            case 17:
                ReplayWriter replayWriter = (ReplayWriter) target;
                ReleasableLock lock = (ReleasableLock) payload;
                try {
                    // The finally releases the lock whether flush returns or throws.
                    replayWriter.flush();
                    return;
                } finally {
                    lock.release();
                }
            case 18:
                bufferReplayEvent();
                return;
            case 19:
                PopDroidSdk sdk = (PopDroidSdk) target;
                Thread thread = (Thread) payload;
                sdk.getClass();
                // Loops while the thread is alive. Each pass asks the runtime to stop, emits
                // sdk_shutdown_failed if that throws, interrupts the thread and waits up to 1000
                // ms. If the calling thread is interrupted, it restores its interrupt flag and
                // stops waiting.
                while (thread.isAlive()) {
                    try {
                        sdk.helper.getClass();
                        app.popdroid.sdk.Runtime.stop();
                    } catch (RuntimeException | LinkageError ignored) {
                        sdk.emitEvent("sdk_shutdown_failed", 0, 0L, 1000L);
                    }
                    thread.interrupt();
                    try {
                        thread.join(1000L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                return;
            case 20:
                TaskQueue queue = (TaskQueue) target;
                TaskRunnable task = (TaskRunnable) payload;
                // getAndSet(false) reads and clears the flag in one atomic step. When several
                // tasks race, only one sees true and calls requeue; the others only enqueue.
                boolean idle = ((AtomicBoolean) queue.pending).getAndSet(false);
                queue.enqueue(task);
                if (idle) {
                    queue.requeue(task);
                    return;
                }
                return;
            case 21:
                VideoSize videoSize = (VideoSize) payload;
                throw new UnsupportedOperationException("library internal: the video sink's listener holder is not public in Media3 1.8.0");
            case 22:
                // ExoPlayerImpl (package-private), its ComponentListener, the dispatcher's listener
                // and the analytics collector's event-time helper are not public: cases 22-25
                // compile only inside Media3.
                VideoRendererEventListener.EventDispatcher proxy = (VideoRendererEventListener.EventDispatcher) target;
                VideoSize size = (VideoSize) payload;
                throw new UnsupportedOperationException("library internal: ExoPlayerImpl.ComponentListener is not public in Media3 1.8.0");
            case 23:
                VideoRendererEventListener.EventDispatcher errorProxy = (VideoRendererEventListener.EventDispatcher) target;
                Exception exception = (Exception) payload;
                throw new UnsupportedOperationException("library internal: ExoPlayerImpl.ComponentListener is not public in Media3 1.8.0");
            case 24:
                VideoRendererEventListener.EventDispatcher exoProxy = (VideoRendererEventListener.EventDispatcher) target;
                String reason = (String) payload;
                throw new UnsupportedOperationException("library internal: ExoPlayerImpl.ComponentListener is not public in Media3 1.8.0");
            case 25:
                SphericalGLSurfaceView surface = (SphericalGLSurfaceView) target;
                SurfaceTexture newTexture = (SurfaceTexture) payload;
                throw new UnsupportedOperationException("library internal: SphericalGLSurfaceView's surface fields is not public in Media3 1.8.0");
            case 26:
                WatchHistory watchHistory = (WatchHistory) target;
                String key = (String) payload;
                // apply() saves asynchronously, unlike the commit() calls in the announcement and
                // diagnostics branches.
                watchHistory.prefs.edit().remove(key).apply();
                return;
            case 27:
                WatchHistory clearHistory = (WatchHistory) target;
                MediaItem media = (MediaItem) payload;
                clearHistory.getClass();
                // Removes every key that starts with the item's key plus a colon. For item key
                // abc, this clears abc:pos and abc:dur but not abcd:pos, because the colon is part
                // of the prefix.
                String prefix = WatchHistory.itemKey(media) + ":";
                android.content.SharedPreferences.Editor editor = clearHistory.prefs.edit();
                // Removals are staged on the editor while iterating and take effect together in
                // the single apply() after the loop.
                java.util.Iterator watchKeys = clearHistory.prefs.getAll().keySet().iterator();
                while (watchKeys.hasNext()) {
                    String watchKey = (String) watchKeys.next();
                    if (watchKey.startsWith(prefix)) {
                        editor.remove(watchKey);
                    }
                }
                editor.apply();
                return;
            case 28:
                // Tears down a download route. It cancels the client's calls, evicts pooled
                // connections and shuts down the dispatcher's executor, logging each step's
                // RuntimeException so the next step still runs. Then the local server is stopped.
                // A null client skips straight to stopping the server.
                DownloadRoute route = (DownloadRoute) target;
                OkHttpClient httpClient = (OkHttpClient) payload;
                LocalProxyServer activeServer = route.localServer;
                if (httpClient != null) {
                    try {
                        try {
                            httpClient.dispatcher().cancelAll();
                        } catch (RuntimeException error) {
                            DownloadRoute.logCleanupFailure(error);
                        }
                        try {
                            try {
                                httpClient.connectionPool().evictAll();
                            } catch (RuntimeException error) {
                                DownloadRoute.logCleanupFailure(error);
                            }
                        } finally {
                            // Executor shutdown sits in a finally, so it runs even when eviction
                            // throws something other than a RuntimeException.
                            try {
                                ((java.util.concurrent.ThreadPoolExecutor) httpClient.dispatcher().executorService()).shutdown();
                            } catch (RuntimeException error) {
                                DownloadRoute.logCleanupFailure(error);
                            }
                        }
                    } catch (Throwable th) {
                        // If a non-RuntimeException escapes the client teardown, the server is
                        // still stopped before that throwable is rethrown.
                        if (activeServer != null) {
                            try {
                                activeServer.stop();
                            } catch (RuntimeException error) {
                                DownloadRoute.logCleanupFailure(error);
                            }
                        }
                        throw th;
                    }
                }
                if (activeServer != null) {
                    try {
                        activeServer.stop();
                        return;
                    } catch (RuntimeException error) {
                        DownloadRoute.logCleanupFailure(error);
                        return;
                    }
                }
                return;
            default:
                // Closes every live TLS proxy, then evicts each client's pooled connections. A
                // proxy close that throws ends this branch at once, while eviction errors are
                // ignored client by client.
                java.util.ArrayList proxies = (java.util.ArrayList) target;
                java.util.ArrayList clients = (java.util.ArrayList) payload;
                Iterator<LiveTlsProxyServer> proxyIterator = proxies.iterator();
                while (proxyIterator.hasNext()) {
                    proxyIterator.next().close();
                }
                Iterator<OkHttpClient> clientIterator = clients.iterator();
                while (clientIterator.hasNext()) {
                    try {
                        clientIterator.next().connectionPool().evictAll();
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
        }
    }
}
