/*
 * Warms up WebView once per process and tells callers when it can be used. startWarmup queues a
 * StartupTask on a single background thread and posts a fallback task to the main thread after 15
 * seconds. The first notifyReady call fixes the result reported to queued callbacks. whenReady
 * either answers at once or queues the callback until then, and createWebView refuses to build a
 * WebView until ready is true.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import app.control.PlayerUtils;
import app.dispatch.NamedThreadFactory;

public abstract class WebViewWarmup {
    private static final long FALLBACK_MS = 15_000L;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService warmupExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(22));
    /**
     * Touched only on the main thread, since whenReady enforces it and notifyReady re-posts itself
     * there, so no lock guards it.
     */
    public static final ArrayList<Consumer> pendingCallbacks = new ArrayList();
    public static final AtomicBoolean warmupRequested = new AtomicBoolean();
    public static boolean initStarted;
    /**
     * volatile because createWebView, which does not check its thread, reads it.
     */
    public static volatile boolean ready;

    public static WebView createWebView(Context context) {
        if (!ready) throw new WebViewUnavailableException(new IllegalStateException("WebView startup incomplete"));
        PlayerUtils.setCrashlyticsKeys("webview", "webview");
        try {
            return new WebView(context);
        } catch (RuntimeException | LinkageError e1) {
            throw new WebViewUnavailableException(e1);
        }
    }

    public static boolean isFeatureSupported(String feature) {
        try {
            return WebViewFeature.isFeatureSupported(feature);
        } catch (RuntimeException | LinkageError e3) {
            throw new WebViewUnavailableException(e3);
        }
    }

    public static void notifyReady(boolean ok) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> notifyReady(ok));
            return;
        }
        // Later calls can only raise ready to true. A late success after an early false still
        // enables createWebView, but callbacks already answered false are not run again.
        if (initStarted) {
            if (ok) ready = true;
            return;
        }
        initStarted = true;
        ready = ok;
        // Copied and cleared before calling out, so the callbacks run against a list that cannot
        // change underneath them.
        ArrayList<Consumer> callbacks = new ArrayList(pendingCallbacks);
        pendingCallbacks.clear();
        for (Consumer callback : callbacks) {
            callback.accept(ok);
        }
    }

    public static void startWarmup(Context context) {
        Context appContext = context.getApplicationContext();
        // compareAndSet lets only the first call, across all threads, start the work.
        if (!warmupRequested.compareAndSet(false, true)) return;

        drataren.TaskRunner fallbackTask = new drataren.TaskRunner(18);
        mainHandler.postDelayed(fallbackTask, FALLBACK_MS);
        StartupTask startupTask = new StartupTask(appContext, 1);
        warmupExecutor.execute(startupTask);
    }

    public static void whenReady(Activity activity, Consumer callback) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException(
                    "WebView startup callback must be registered on UI thread");
        startWarmup(activity);
        if (initStarted) {
            callback.accept(ready);
            return;
        }
        pendingCallbacks.add(callback);
    }
}
