/*
 * A single final class stands in for many unrelated library callbacks and helpers, each wrapping
 * one mutable target object. The constructors set kind and, for some kinds, build the target: a
 * consent-status EnumMap, an OkHttp connection pool, a route set, a cached thread pool or a
 * main-thread Handler. Only the constructor switch, toString and then look at kind; every other
 * method casts target to the type it needs, so a holder works only for the methods that match what
 * it was built with. The one order that matters is that registerBreadcrumbHandler must store a
 * handler before onEvent can record anything.
 */
package app.bridge;

import app.diagnostics.RecordingsTask;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;

import com.google.common.collect.ImmutableList;

import com.google.android.gms.internal.measurement.g1_2;
import com.google.android.gms.internal.measurement.j1_2;
import com.google.android.gms.internal.measurement.m1_2;
import com.google.android.gms.internal.measurement.z0_2;
import com.google.android.gms.tasks.Task;


import consent.BufferWatchdog;
import consent.ConsentSource;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.common.Utils;

import okhttp3.Call;
import okhttp3.Route;
import okhttp3.Response;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


import androidx.media3.common.VideoSize;

import com.google.common.util.concurrent.SettableFuture;

import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.Renderer;

import shared.ComponentRegistry;
import com.google.android.datatransport.runtime.backends.CreationContextFactory;
import shared.HealthValue;

import androidx.media3.exoplayer.video.VideoSink;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class MultiTypeHolder implements WebViewStartUpConfigBoundaryInterface, androidx.media3.exoplayer.upstream.Loader.Callback, VideoSink.Listener, com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource,
        com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver, com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger, okhttp3.Callback, com.google.android.gms.tasks.SuccessContinuation, javax.inject.Provider {
    /**
     * Set once by each constructor. Values seen here are 3, 11, 17, 19, 27 and 28, and only the
     * kind-taking constructors accept any other number.
     */
    public final int kind;
    /**
     * Each method casts this to its own expected type, so a call on a holder built with a
     * different target throws ClassCastException. A null target makes the cast succeed and the
     * first use throw NullPointerException, except in onEvent, which checks for null.
     */
    public Object target;

    /**
     * The flag is not stored and target stays null until a method such as
     * registerBreadcrumbHandler assigns it.
     */
    public MultiTypeHolder(int kind, boolean value) {
        this.kind = kind;
    }

    public MultiTypeHolder(EnumMap map) {
        this.kind = 27;
        // The entries are copied into a fresh map keyed by ConsentType, so later puts through this
        // holder do not change the caller's map.
        EnumMap myMap = new EnumMap(consent.ConsentType.class);
        target = myMap;
        myMap.putAll(map);
    }

    public MultiTypeHolder(int kind) {
        this.kind = kind;
        // Kind 19 gets a Handler on the main looper and kind 27 an empty consent map. Every other
        // kind, including ones no method here reads, gets an empty insertion-ordered set.
        switch(kind) {
            case 19:
                this.target = new Handler(Looper.getMainLooper());
                break;
            case 27:
                this.target = new EnumMap(consent.ConsentType.class);
                break;
            default:
                this.target = new LinkedHashSet();
                break;
        }
    }

    public MultiTypeHolder(int maxIdleConnections, long keepAliveDuration, TimeUnit unit) {
        this.kind = 3;
        // The pool is built on OkHttp's shared TaskRunner, which schedules its idle-connection
        // cleanup; cleanupConnections relies on target being this pool.
        okhttp3.internal.concurrent.TaskRunner taskRunner = okhttp3.internal.concurrent.TaskRunner.INSTANCE;
        this.target = new okhttp3.internal.connection.RealConnectionPool(taskRunner, maxIdleConnections, keepAliveDuration, unit);
    }

    public MultiTypeHolder(ThreadFactory factory) {
        this.kind = 11;
        // Zero core threads, an unbounded maximum and a SynchronousQueue mean each task is handed
        // straight to an idle thread or runs on a new one. No task waits in a queue, and a thread
        // idle for 60 seconds ends.
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), factory);
    }

    public MultiTypeHolder(crash.CrashTask wrapper, String tag) {
        this.kind = 17;
        // then reads the Crashlytics controller from this wrapper when kind is 17.
        target = wrapper;
    }

    public MultiTypeHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // An empty or longer-than-one-character value yields UNINITIALIZED.
    public static MultiTypeHolder fromString(String value) {
        ConsentSource source = !TextUtils.isEmpty(value) && value.length() <= 1 ? BufferWatchdog.parse(value.charAt(0)) : ConsentSource.UNINITIALIZED;
        // Kind 28 marks a holder whose target is a ConsentSource.
        return new MultiTypeHolder(28, source);
    }

    @Override
    public String toString() {
        switch(kind) {
            case 27: {
                // The leading "1" is followed by one status code per ConsentType, in the enum's
                // declaration order. For example, with two types where only the second has a
                // status, the result is "1", then UNSET's code, then that status's code.
                StringBuilder sb = new StringBuilder("1");

                for (consent.ConsentType consentType : consent.ConsentType.values()) {
                    consent.ConsentStatus status = (consent.ConsentStatus)((EnumMap)target).get(consentType);
                    if (status == null) {
                        status = consent.ConsentStatus.UNSET;
                    }
                    sb.append(status.code);
                }

                return sb.toString();
            }
            default:
                // Every kind other than 27 falls back to Object's class-name-and-hash form.
                return super.toString();
        }
    }

    public void setConsentFromCode(consent.ConsentType type, int code) {
        consent.ConsentStatus v;
        // Five codes are recognised, and both -20 and 0 give API. Any other value, such as 10 or
        // -5, gives UNSET, so unknown codes never throw.
        switch(code) {
            case -30:
                v = consent.ConsentStatus.TCF;
                break;
            case -20:
                v = consent.ConsentStatus.API;
                break;
            case -10:
                v = consent.ConsentStatus.MANIFEST;
                break;
            case 0:
                v = consent.ConsentStatus.API;
                break;
            case 30:
                v = consent.ConsentStatus.INITIALIZATION;
                break;
            default:
                v = consent.ConsentStatus.UNSET;
                break;
        }

        ((EnumMap)target).put(type, v);
    }

    /**
     * A null status is stored as a mapping, and toString then reads it as UNSET.
     */
    public void putConsentStatus(consent.ConsentType type, consent.ConsentStatus status) {
        ((EnumMap)target).put(type, status);
    }

    /**
     * A cancelled load reports nothing to the callback, so neither success nor failure reaches it.
     */
    @Override
    public void onLoadCanceled(androidx.media3.exoplayer.upstream.Loader.Loadable l, long y, long z, boolean w) {
    }

    public void cleanupConnections() {
        // The pool's connection list and cleanup queue are private; evictAll does exactly this,
        // and cancels the cleanup queue once the pool holds no connections at all.
        ((okhttp3.internal.connection.RealConnectionPool)this.target).evictAll();
    }

    /**
     * The lock is this holder, so concurrent removals on one route set are serialised; removing a
     * route that is not in the set changes nothing.
     */
    public synchronized void removeRoute(Route route) {
        ((LinkedHashSet)target).remove(route);
    }

    @Override
    public androidx.media3.exoplayer.upstream.Loader.LoadErrorAction onLoadError(androidx.media3.exoplayer.upstream.Loader.Loadable l, long x, long y, IOException i, int z) {
        ((androidx.media3.exoplayer.util.SntpClient.InitializationCallback)this.target).onInitializationFailed(i);
        // The IOException has already been passed to the callback as a failure, so the loader is
        // told not to retry the load.
        return androidx.media3.exoplayer.upstream.Loader.DONT_RETRY;
    }

    @Override
    public void onLoadCompleted(androidx.media3.exoplayer.upstream.Loader.Loadable l, long y, long z) {
        boolean c;
        // The flag is read under the gate's lock; when it is off, the finished load is reported as
        // an IOException wrapping a ConcurrentModificationException instead of being delivered.
        // (The lock is private: SntpClient.isInitialized reads the flag under it.)
        c = androidx.media3.exoplayer.util.SntpClient.isInitialized();

        if (!c) {
            IOException err = new IOException(new ConcurrentModificationException());
            ((androidx.media3.exoplayer.util.SntpClient.InitializationCallback)this.target).onInitializationFailed(err);
        } else {
            ((androidx.media3.exoplayer.util.SntpClient.InitializationCallback)this.target).onInitialized();
        }
    }

    /**
     * The result has the shape {"name":...,"parameters":{...}}. For example, "purchase" with a
     * bundle holding value=5 gives a name of "purchase" and a parameters object holding value 5.
     */
    public static String toEventJson(String name, Bundle parameters) throws JSONException {
        JSONObject event = new JSONObject();
        JSONObject eventParams = new JSONObject();
        Iterator keyIterator = parameters.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            // Each bundle value is put as it is; org.json drops the key for a null value and
            // throws JSONException for a NaN or infinite number, which onEvent catches.
            eventParams.put(key, parameters.get(key));
        }

        event.put("name", name);
        event.put("parameters", eventParams);
        return event.toString();
    }

    @Override
    public void onFirstFrameRendered() {
        // The renderer's surface, event dispatcher and first-frame flag are private to
        // MediaCodecVideoRenderer (no public equivalent): this branch compiles only inside it.
        androidx.media3.exoplayer.video.MediaCodecVideoRenderer player = (androidx.media3.exoplayer.video.MediaCodecVideoRenderer)this.target;
        // renderedFirstFrame posts onRenderedFirstFrame(surface, now) when the dispatcher has a
        // handler (its handler field is private).
        throw new UnsupportedOperationException("library internal: MediaCodecVideoRenderer's surface and event dispatcher is not public in Media3 1.8.0");
    }

    @Override
    public void onLoadStarted(androidx.media3.exoplayer.upstream.Loader.Loadable l, long x, long y, int z) {
    }

    @Override
    public void registerBreadcrumbHandler(com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler breadcrumbHandler) {
        // A later call replaces the previous handler, so only the most recent one receives
        // breadcrumbs.
        target = breadcrumbHandler;
        // Level 3 is Log.DEBUG, so the message is written only when debug logging is enabled for
        // the tag.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", (Throwable)null);
        }

    }

    @Override
    public void onEvent(String type, Bundle bundle) {
        // Events that arrive before a handler is registered are dropped without any log.
        if (((com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler)this.target) != null) {
            try {
                String serializedEvent = "$A$:" + toEventJson(type, bundle);
                // The handler logs it on the Crashlytics core: the breadcrumb time is relative to
                // the session start, for example a session started at 1000 ms with an event at
                // 1500 ms records 500 (its captured core is private; handleBreadcrumb is public).
                ((com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler)this.target).handleBreadcrumb(serializedEvent);
            } catch (JSONException e) {
                // The exception is not attached, and the event is lost rather than recorded in
                // partial form.
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", (Throwable)null);
            }

        }
    }

    @Override
    public void onFrameDropped() {
        androidx.media3.exoplayer.video.MediaCodecVideoRenderer player = (androidx.media3.exoplayer.video.MediaCodecVideoRenderer)this.target;
        throw new UnsupportedOperationException("library internal: MediaCodecVideoRenderer.displaySurface is not public in Media3 1.8.0");
    }

    @Override
    public void onFrameAvailableForRendering() {
        throw new UnsupportedOperationException("library internal: MediaCodecRenderer.wakeupListener is not public in Media3 1.8.0");
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ((SettableFuture)this.target).setException(e);
    }

    public Object getRoutePlanner() {
        throw new UnsupportedOperationException("library internal: RoutePlanner (OkHttp 5 only) is not public in OkHttp 4.12.0");
    }

    public okhttp3.internal.connection.RealConnection find() {
        try {
            throw new UnsupportedOperationException("library internal: RealRoutePlanner (OkHttp 5 only) is not public in OkHttp 4.12.0");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public Object get() {
        // The Context comes from the injected instance factory, and each get call builds a new
        // factory with a fresh wall clock and uptime clock.
        Context context = (Context)((com.google.android.datatransport.runtime.dagger.internal.InstanceFactory)this.target).get();
        return new CreationContextFactory(context, new com.google.android.datatransport.runtime.time.WallTimeClock(), new com.google.android.datatransport.runtime.time.UptimeClock());
    }

    public void submitReport(ComponentRegistry pws) {
        push.PushClient pushClientApi = (push.PushClient)this.target;
        boolean closed;
        // Only the closed flag is read under the client's lock; enabled is read after the lock is
        // released.
        synchronized(pushClientApi.lock) {
            closed = pushClientApi.closed;
        }

        // A report submitted after close, or while delivery is disabled, is dropped without any
        // log.
        if (!closed) {
            if (pushClientApi.enabled) {
                pushClientApi.deliver(pws);
            }

        }
    }

    @Override
    public void onResponse(Call call, Response e) {
        ((SettableFuture)this.target).set(e);
    }

    @Override
    public Task then(Object settingsObject) {
        com.google.firebase.crashlytics.internal.settings.Settings settingsData = (com.google.firebase.crashlytics.internal.settings.Settings)settingsObject;
        // Kind 17 is the crash-time path: it returns a task that finishes only when both the
        // analytics events and the report sending finish. Every other kind is the startup path: it
        // starts the same work but returns at once.
        switch (kind) {
            case 17: {
                com.google.firebase.crashlytics.internal.common.CrashlyticsController controller = ((crash.CrashTask)this.target).controller;
                Task result;
                if (settingsData == null) {
                    Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null);
                    result = com.google.android.gms.tasks.Tasks.forResult(null);
                } else {
                    // whenAll fails if either task fails and otherwise completes with no value
                    // once both are done.
                    result = com.google.android.gms.tasks.Tasks.whenAll(Arrays.asList(new Task[]{controller.logAnalyticsAppExceptionEvents(), controller.reportingCoordinator.sendReports(controller.crashlyticsWorkers.common, null)}));
                }

                return result;
            }
            default: {
                HealthValue startupReportManager = (HealthValue)this.target;
                Task res;
                if (settingsData == null) {
                    Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", (Throwable)null);
                    res = com.google.android.gms.tasks.Tasks.forResult(null);
                } else {
                    com.google.firebase.crashlytics.internal.common.CrashlyticsController controller = (com.google.firebase.crashlytics.internal.common.CrashlyticsController)startupReportManager.controller;
                    controller.logAnalyticsAppExceptionEvents();
                    controller.reportingCoordinator.sendReports(controller.crashlyticsWorkers.common, null);
                    // trySetResult does not throw if the task is already complete. It releases
                    // anything waiting for unsent reports without waiting for the sending started
                    // just above.
                    controller.unsentReportsTask.trySetResult(null);
                    res = com.google.android.gms.tasks.Tasks.forResult(null);
                }

                return res;
            }
        }
    }

    public void handleUncaughtException(com.google.firebase.crashlytics.internal.settings.SettingsProvider settingsProvider, Thread thread, Throwable ex) {
        com.google.firebase.crashlytics.internal.common.CrashlyticsController dataCapture = (com.google.firebase.crashlytics.internal.common.CrashlyticsController)this.target;
        // Locking on the controller makes uncaught exceptions from different threads get handled
        // one at a time, each waiting for its own crash task.
        synchronized(dataCapture) {
            String msg = "Handling uncaught exception \"" + ex + "\" from thread " + thread.getName();
            if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                Log.d("FirebaseCrashlytics", msg, (Throwable)null);
            }

            // The timestamp is taken before the task is queued, so the recorded crash time does
            // not include queueing delay.
            long timestampMillis = System.currentTimeMillis();
            Task task = dataCapture.crashlyticsWorkers.common.submitTask(new crash.CrashTask(dataCapture, timestampMillis, ex, thread, settingsProvider));

            try {
                // This blocks the crashing thread, even the main thread, until the crash task
                // finishes. A timeout or any other failure is only logged, and the method then
                // returns normally.
                Utils.awaitEvenIfOnMainThread(task);
            } catch (TimeoutException e) {
                Log.e("FirebaseCrashlytics", "Cannot send reports. Timed out while fetching settings.", (Throwable)null);
            } catch (Exception e) {
                Log.e("FirebaseCrashlytics", "Error handling uncaught exception", e);
            }

        }
    }

    public void addEventListener(com.google.android.gms.measurement.api.AppMeasurementSdk.OnEventListener listener) {
        m1_2 appManager = (m1_2)this.target;
        ArrayList listeners = appManager.c;
        j1_2 wrappedListener;
        // The list is locked for the duplicate scan and the add, so two threads cannot register
        // the same listener twice.
        synchronized(listeners) {
            int i = 0;

            int index;
            while(true) {
                if (i >= appManager.c.size()) {
                    wrappedListener = new j1_2(listener);
                    appManager.c.add(new Pair(listener, wrappedListener));
                    break;
                }

                index = i++;
                // Duplicates are found by equals on the original listener, the first element of
                // each stored pair; for a repeat registration the wrapper is not created and
                // nothing is registered remotely.
                if (listener.equals(((Pair)appManager.c.get(index)).first)) {
                    Log.w("FA", "OnEventListener already registered.");
                    return;
                }
            }
        }

        // The listener is recorded locally before this step, so the next duplicate check finds it
        // even if registration here fails.
        if (appManager.f != null) {
            try {
                appManager.f.registerOnMeasurementEventListener(wrappedListener);
                return;
            } catch (RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException e) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            }
        }

        // This is reached when f is null or the direct call threw one of the listed exceptions;
        // the same wrapper is passed to a inside a z0_2 with the argument 3.
        appManager.a(new z0_2(appManager, wrappedListener, 3));
    }

    @Override
    public void sendAppExceptionEvent(Bundle params) {
        com.google.firebase.analytics.connector.AnalyticsConnectorImpl eventInterop = (com.google.firebase.analytics.connector.AnalyticsConnectorImpl)this.target;
        // Nothing is logged when the "clx" origin or the "_ae" event is on an exclusion list.
        if (!measure.EventRules.excludedOrigins.contains("clx") && !measure.EventRules.excludedEvents.contains("_ae")) {
            ImmutableList keys = measure.EventRules.reservedParams;
            int i = 0;
            int count = keys.size();

            // events that already carry one of these parameters are not logged
            while(i < count) {
                Object k = keys.get(i);
                i++;
                if (params.containsKey((String)k)) {
                    return;
                }
            }

            // The flag is written into the caller's own Bundle, so the caller sees the added "_r"
            // key after this returns.
            params.putLong("_r", 1L);
            m1_2 measurement = (m1_2)eventInterop.proxy.target;
            g1_2 event = new g1_2(measurement, "clx", "_ae", params, true);
            measurement.a(event);
        }
    }

    @Override
    public boolean shouldRunUiThreadStartUpTasks() {
        // The answer does not depend on target, so startup tasks on the UI thread are always
        // requested.
        return true;
    }

    @Override
    public void onVideoSizeChanged(VideoSize z) {
    }

    public void onAudioSinkError(Exception s) {
        androidx.media3.common.util.Log.e("MediaCodecAudioRenderer", "Audio sink error", s);
        // The renderer's event dispatcher is private to MediaCodecAudioRenderer (no public
        // equivalent); audioSinkError posts to its handler when it has one.
        throw new UnsupportedOperationException("library internal: MediaCodecAudioRenderer.eventDispatcher is not public in Media3 1.8.0");

    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased at runtime, so t is rethrown unchanged, and the declared return type
        // lets callers write throw sneakyThrow(t).
        throw (T) t;
    }

    @Override
    public Executor getBackgroundExecutor() {
        // The executor comes straight from the wrapped startup config, and no executor is created
        // here.
        return ((androidx.webkit.WebViewStartUpConfig)target).getBackgroundExecutor();
    }

    /**
     * Called by TaskRunnable2 kind 16 after a replay event was written to the buffer: once the
     * replay no longer buffers (its ReplayConfig bypasses the buffer), the buffered events are moved
     * to the send queue, oldest first.
     */
    public void onEventBuffered(app.common.ComponentRegistry registry) {
        if (!((app.replay.ReplayConfig) target).bypassBuffer) {
            return;
        }
        try {
            registry.migrateBufferToQueue();
        } catch (java.io.IOException error) {
            // The IOException is logged through the registry's source logger and not rethrown, so
            // the caller goes on as if the move had been attempted.
            registry.source.getLogger().log("Could not move the replay buffer to the queue: " + error);
        }
    }
}
