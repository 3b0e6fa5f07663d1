package app.dispatch;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.view.Surface;

import app.bridge.MultiTypeHolder;
import app.catalog.CatalogRepository;
import app.common.ComponentRegistry;
import app.common.HealthValue;
import app.components.EventBuffer;
import app.components.Registrar;
import app.concurrent.CompleterImpl;
import app.concurrent.ThreadConfig;
import app.content.MediaItem;
import app.crashlytics.CrashlyticsCallbacks;
import app.diagnostics.DiagnosticsManager;
import app.diagnostics.PendingSnapshot;
import app.diagnostics.StallGuard;
import app.events.EventSource;
import app.health.RuntimeConfig;
import app.http.HttpClient;
import app.ids.IdGenerator;
import event.Callback;
import event.Event;
import app.io.Closeables;
import app.json.JsonSerializer;
import app.json.ReplayQueue;
import app.layout.LayoutCallback;
import app.platform.Acceptor;
import app.platform.AudioReadyListener;
import app.platform.ConnectionTracker;
import app.platform.ForegroundServices;
import app.platform.LooperDispatcher;
import app.platform.NetworkSettings;
import app.platform.StateUpdate;
import app.platform.ValueHolder;
import app.playback.WatchHistory;
import app.player.LiveTlsProxy;
import app.player.SurfaceListener;
import app.proxy.DownloadRoute;
import app.proxy.LocalProxyServer;
import app.proxy.LocalProxyServer2;
import app.queue.ReleasableLock;
import app.queue.TaskQueue;
import app.replay.EventOptions;
import app.replay.ReplayConfig;
import app.replay.ReplayWriter;
import app.sdkrunner.PopDroidSdk;
import app.session.SessionHost;
import app.session.VideoSize;
import app.support.EventContext;
import app.support.Marker;
import app.support.Updater;
import app.surface.SurfaceBinding;
import app.tasks.Completer;
import app.update.UpdateInfo;
import app.util.StringUtils;
import app.videoplayer.NavClickListener;
import app.videoplayer.PlatformVideoPlayer;
import app.videoplayer.PlayerUpdate;
import app.videoplayer.VideoSizeEvent;

import bufferReadyMs.DecoderInfo;
import bufferReadyMs.Metrics;
import bufferReadyMs.ReportEvent;

import com.posthog.PostHogEvent;

import decodedPictures.AudioManagerProvider;

import parentLayoutView.NetworkReceiver;

import text.TextCodec;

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

    public final int opcode;
    public final Object target;
    public final Object payload;

    public TaskRunnable2(int opcode, Object target, Object payload) {
        this.opcode = opcode;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Writes the event to its own file while the host reports buffering, otherwise queues it
     * directly when there is no host or its config bypasses the buffer; in any other state the
     * event is dropped.
     */
    private void bufferReplayEvent() {
        ComponentRegistry registry = (ComponentRegistry) target;
        PostHogEvent event = (PostHogEvent) payload;
        MultiTypeHolder host = (MultiTypeHolder) registry.host;
        if (host != null && ((ReplayConfig) host.target).bufferState().buffering) {
            EventContext buffer = (EventContext) registry.buffer;
            buffer.getClass();
            try {
                String fileName = IdGenerator.generate() + ".event";
                FileOutputStream stream = new FileOutputStream(new File((File) buffer.directory, fileName));
                try {
                    JsonSerializer serializer = ((EventSource) buffer.source).serializer();
                    Charset charset = TextCodec.CHARSET;
                    // 8192 is the writer's buffer size in characters; the flush below pushes the
                    // remainder before the stream closes.
                    Writer writer = new BufferedWriter(new OutputStreamWriter(stream, charset), 8192);
                    serializer.delegate.toJson(event, new EventOptions().type, writer);
                    writer.flush();
                } catch (Throwable error) {
                    // Closes the stream while keeping the write failure as the reported one.
                    Closeables.closeFinally(stream, error);
                    throw error;
                }
                stream.close();
                // The file name is recorded only after the file is fully written and closed, so
                // the list never names a partial file.
                synchronized (buffer.lock) {
                    ((ArrayList) buffer.files).add(fileName);
                }
            } catch (Throwable error) {
                ((EventSource) buffer.source).logger.log("Could not write replay buffer file: " + error);
            }
            ((EventSource) registry.source).logger.log("Buffered replay event '" + event.getEvent() + "'. Buffer depth: " + ((EventContext) registry.buffer).depth());
            // The host is read again instead of reusing the earlier value, since it may have
            // changed during the write.
            MultiTypeHolder currentHost = (MultiTypeHolder) registry.host;
            if (currentHost != null) {
                currentHost.onEventBuffered(registry);
            }
        } else {
            MultiTypeHolder currentHost = (MultiTypeHolder) registry.host;
            if (currentHost == null || ((ReplayConfig) currentHost.target).bypassBuffer) {
                ((ReplayQueue) registry.queue).add(event);
            }
        }
    }

    public void run() {
        int kind = opcode;
        switch (kind) {
            case 0:
                AnnouncementManager manager = (AnnouncementManager) target;
                String language = (String) payload;
                org.json.JSONArray items = null;
                // Each stored item with a pending token is reported as seen before polling; any
                // failure leaves items null, and the dispatch is still posted.
                try {
                    java.util.Iterator keys = manager.preferences.getAll().keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (key.startsWith("item:")) {
                            String pending = new org.json.JSONObject(manager.preferences.getString(key, "{}")).optString("pending");
                            if (!pending.isEmpty()) {
                                org.json.JSONObject deviceInfo = manager.buildDeviceInfo();
                                deviceInfo.put("token", pending);
                                manager.fetchAnnouncement("seen", deviceInfo);
                                // The token is cleared only if it is unchanged, so a newer token
                                // written during the request is kept.
                                synchronized (manager.preferences) {
                                    org.json.JSONObject stored = new org.json.JSONObject(manager.preferences.getString(key, "{}"));
                                    if (pending.equals(stored.optString("pending"))) {
                                        stored.remove("pending");
                                        manager.preferences.edit().putString(key, stored.toString()).commit();
                                    }
                                }
                            }
                        }
                    }
                    org.json.JSONObject poll = manager.fetchAnnouncement("poll", manager.buildDeviceInfo().put("language", language));
                    items = poll.optJSONArray("items");
                } catch (Exception ignored) {
                }
                manager.mainHandler.post(new DispatchRunnable(manager, language, items, 0));
                return;
            case 1:
                ((Acceptor) target).accept(payload);
                return;
            case 2:
                ((Updater) target).update((UpdateInfo) payload);
                return;
            case 3:
                CatalogRepository repository = (CatalogRepository) target;
                MediaItem item = (MediaItem) payload;
                repository.getClass();
                try {
                    repository.loadEpisodes(item, new Marker(4));
                } catch (Exception ignored) {
                }
                return;
            case 4:
                SessionHost sessions = (SessionHost) target;
                LayoutCallback listener = (LayoutCallback) payload;
                String logTag = ForegroundServices.TAG;
                // State is reapplied only once the last pending listener is removed and the host
                // is not stopping.
                sessions.pending.remove(listener);
                if (!sessions.pending.isEmpty() || sessions.stopping) {
                    return;
                }
                sessions.applyState(sessions.currentState(), false, false);
                return;
            case 5:
                StallGuard guard = (StallGuard) target;
                Runnable action = (Runnable) payload;
                if (!guard.cancelled.get()) {
                    action.run();
                }
                return;
            case 6:
                DiagnosticsManager diagnosticsManager = (DiagnosticsManager) target;
                PendingSnapshot snapshot = (PendingSnapshot) payload;
                diagnosticsManager.getClass();
                try {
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
                    // Outcome "delivered" maps to callback_delivered, "deduplicated" to
                    // callback_coalesced, and anything else, empty included, to callback_failure.
                    org.json.JSONObject callbackEvent = owner.buildEvent(
                            "delivered".equals(result) ? "callback_delivered" : ("deduplicated".equals(result) ? "callback_coalesced" : "callback_failure"),
                            health, health.optLong("occurred_ms", System.currentTimeMillis()));
                    android.content.SharedPreferences targetPrefs = owner.prefs;
                    owner.persistEvent(callbackEvent, false);
                    if ("apprunning".equals(health.optString("action"))) {
                        if (owner.config == null) {
                            owner.config = new RuntimeConfig(targetPrefs.getString("callback_health", "{}"));
                        }
                        // The gap is computed on a copy, so the cached config changes only after
                        // the new state is committed.
                        RuntimeConfig nextState = new RuntimeConfig(((org.json.JSONObject) owner.config.data).toString());
                        org.json.JSONObject gap = nextState.summarizeGap(health);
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
                AudioReadyListener audioListener = (AudioReadyListener) payload;
                AudioManagerProvider.audioManager = (AudioManager) context.getSystemService("audio");
                audioListener.onReady();
                return;
            case 9:
                Registrar offered = (Registrar) target;
                Event provider = (Event) payload;
                // A second provide throws here, before the lock, and leaves the first value
                // untouched.
                if (offered.value != Registrar.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Callback callback;
                synchronized (offered) {
                    callback = offered.callback;
                    offered.callback = null;
                    offered.value = provider;
                }
                // The callback is taken and cleared under the lock but dispatched outside it.
                callback.dispatch(provider);
                return;
            case 10:
                EventBuffer buffered = (EventBuffer) target;
                Event bufferedValue = (Event) payload;
                synchronized (buffered) {
                    // Until the value list exists, raw events are kept in pending; once it exists
                    // their resolved values are stored.
                    if (buffered.values == null) {
                        buffered.pending.add(bufferedValue);
                    } else {
                        buffered.values.add(bufferedValue.get());
                    }
                }
                return;
            case 11:
                ValueHolder valueHolder = (ValueHolder) target;
                Object newValue = valueHolder.value = ((NavClickListener) payload).apply(valueHolder.value);
                StateUpdate valueUpdate = new StateUpdate(valueHolder, newValue, 1);
                LooperDispatcher channel = (LooperDispatcher) valueHolder.channel;
                // Nothing is posted if the handler's looper thread has died, although the new
                // value is already stored.
                if (channel.handler.getLooper().getThread().isAlive()) {
                    channel.post(valueUpdate);
                }
                return;
            case 12:
                ConnectionTracker tracker = (ConnectionTracker) target;
                android.content.Context trackingContext = (android.content.Context) payload;
                android.content.IntentFilter filter = new android.content.IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                trackingContext.registerReceiver(new NetworkReceiver(2, tracker), filter);
                return;
            case 13:
                // Maps the active network to a connection type code; 0 when it cannot be determined.
                NetworkReceiver refresh = (NetworkReceiver) target;
                android.content.Context refreshContext = (android.content.Context) payload;
                ConnectionTracker refreshState = (ConnectionTracker) refresh.state;
                android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) refreshContext.getSystemService("connectivity");
                // For example, a connected mobile network with subtype 13 gives 5, Wi-Fi (type 1)
                // gives 2, and no active or connected network gives 1.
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
                // On API 31 and later, code 5 goes to the settings path rather than being recorded
                // directly.
                if (android.os.Build.VERSION.SDK_INT >= 31 && connectionType == 5) {
                    NetworkSettings.openSettings(refreshContext, refreshState);
                } else {
                    refreshState.updateType(connectionType);
                }
                return;
            case 14:
                ThreadConfig threadConfig = (ThreadConfig) target;
                Runnable threadRunnable = (Runnable) payload;
                // Priority and strict-mode policy are set on the running thread before the task
                // starts.
                android.os.Process.setThreadPriority(threadConfig.priority);
                android.os.StrictMode.ThreadPolicy policy = threadConfig.policy;
                if (policy != null) {
                    android.os.StrictMode.setThreadPolicy(policy);
                }
                threadRunnable.run();
                return;
            case 15:
                Callable callable = (Callable) target;
                Completer completer = (CompleterImpl) ((MultiTypeHolder) payload).target;
                try {
                    completer.complete(callable.call());
                    return;
                } catch (Exception error) {
                    completer.fail(error);
                    return;
                }
            case 16:
                ComponentRegistry registry = (ComponentRegistry) target;
                ReplayConfig config = (ReplayConfig) payload;
                try {
                    registry.migrateBufferToQueue();
                    return;
                } catch (Throwable error) {
                    StringUtils.logFailure("Session Replay migrateBufferToQueue failed: ", error, '.', config.source.logger);
                    return;
                }
            case 17:
                ReplayWriter replayWriter = (ReplayWriter) target;
                ReleasableLock lock = (ReleasableLock) payload;
                try {
                    // The lock is released even if the flush throws.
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
                // Repeats stop, interrupt and a one-second join until the thread ends; an
                // interrupt of this thread ends the loop and keeps its interrupt flag set.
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
                // Only the caller that finds the flag set requeues the task; the flag is cleared
                // at the same moment.
                boolean idle = ((AtomicBoolean) queue.pending).getAndSet(false);
                queue.enqueue(task);
                if (idle) {
                    queue.requeue(task);
                    return;
                }
                return;
            case 21:
                HealthValue healthValue = (HealthValue) target;
                VideoSize videoSize = (VideoSize) payload;
                ((SurfaceListener) healthValue.surfaceListener).listener.onVideoSizeChanged(videoSize);
                return;
            case 22:
                LiveTlsProxy proxy = (LiveTlsProxy) target;
                VideoSize size = (VideoSize) payload;
                PlayerUpdate player = proxy.player;
                String androidPlatformTag = ForegroundServices.TAG;
                PlatformVideoPlayer platform = player.platform;
                platform.videoSize = size;
                platform.listeners.sendEvent(25, new VideoSizeEvent(size));
                return;
            case 23:
                LiveTlsProxy errorProxy = (LiveTlsProxy) target;
                Exception exception = (Exception) payload;
                PlayerUpdate errorPlayer = errorProxy.player;
                String errorTag = ForegroundServices.TAG;
                Metrics metrics = errorPlayer.platform.metrics;
                DecoderInfo decoder = metrics.newEvent();
                metrics.report(decoder, 1030, new CrashlyticsCallbacks(decoder, exception, 29));
                return;
            case 24:
                LiveTlsProxy exoProxy = (LiveTlsProxy) target;
                String reason = (String) payload;
                PlayerUpdate exoPlayer = exoProxy.player;
                String exoTag = ForegroundServices.TAG;
                Metrics exoMetrics = exoPlayer.platform.metrics;
                DecoderInfo exoDecoder = exoMetrics.newEvent();
                exoMetrics.report(exoDecoder, 1019, new ReportEvent(exoDecoder, reason, 7));
                return;
            case 25:
                SurfaceBinding surface = (SurfaceBinding) target;
                SurfaceTexture newTexture = (SurfaceTexture) payload;
                SurfaceTexture oldTexture = surface.texture;
                Surface oldSurface = surface.surface;
                // The new surface is installed and handed to every listener before the old texture
                // and surface are released, so no player is left holding a released surface.
                Surface newSurface = new Surface(newTexture);
                surface.texture = newTexture;
                surface.surface = newSurface;
                java.util.concurrent.CopyOnWriteArrayList<PlayerUpdate> listeners = (java.util.concurrent.CopyOnWriteArrayList<PlayerUpdate>) surface.listeners;
                java.util.Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((PlayerUpdate) iterator.next()).platform.setSurface(newSurface);
                }
                if (oldTexture != null) {
                    oldTexture.release();
                }
                if (oldSurface != null) {
                    oldSurface.release();
                }
                return;
            case 26:
                WatchHistory watchHistory = (WatchHistory) target;
                String key = (String) payload;
                watchHistory.prefs.edit().remove(key).apply();
                return;
            case 27:
                WatchHistory clearHistory = (WatchHistory) target;
                MediaItem media = (MediaItem) payload;
                clearHistory.getClass();
                // The trailing colon stops a key for one item from matching a longer item key that
                // shares its start.
                String prefix = WatchHistory.itemKey(media) + ":";
                android.content.SharedPreferences.Editor editor = clearHistory.prefs.edit();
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
                DownloadRoute route = (DownloadRoute) target;
                HttpClient httpClient = (HttpClient) payload;
                LocalProxyServer activeServer = route.localServer;
                // Cleanup steps run one after another, each logging its own failure; the proxy
                // server is stopped on every path, even if an error escapes.
                if (httpClient != null) {
                    try {
                        try {
                            httpClient.dispatcher.cancelAll();
                        } catch (RuntimeException error) {
                            DownloadRoute.logCleanupFailure(error);
                        }
                        try {
                            try {
                                httpClient.connectionPool.evictAll();
                            } catch (RuntimeException error) {
                                DownloadRoute.logCleanupFailure(error);
                            }
                        } finally {
                            try {
                                ((java.util.concurrent.ThreadPoolExecutor) httpClient.dispatcher.executorService()).shutdown();
                            } catch (RuntimeException error) {
                                DownloadRoute.logCleanupFailure(error);
                            }
                        }
                    } catch (Throwable th) {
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
                // Proxies are closed first; a close failure stops the loop and skips pool
                // eviction.
                java.util.ArrayList proxies = (java.util.ArrayList) target;
                java.util.ArrayList clients = (java.util.ArrayList) payload;
                Iterator<LocalProxyServer2> proxyIterator = proxies.iterator();
                while (proxyIterator.hasNext()) {
                    proxyIterator.next().close();
                }
                Iterator<HttpClient> clientIterator = clients.iterator();
                while (clientIterator.hasNext()) {
                    try {
                        clientIterator.next().connectionPool.evictAll();
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
        }
    }
}
