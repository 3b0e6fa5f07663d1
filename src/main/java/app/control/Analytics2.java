/*
 * Filters event properties down to an allow-listed, size-bounded set and hands the finished event
 * to one background thread for dispatch, but only after initialize has succeeded. trackEvent
 * builds an ordered map of prompt, action and reason, merges the filtered properties into it, and
 * queues a DispatchTask wrapped in SafeRunnable on the shared executor. Events tracked while
 * enabled is false are dropped, not buffered.
 */
package app.control;

import android.app.Application;
import android.os.Build;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.dispatch.NamedThreadFactory;
import app.playback.SafeRunnable;
import app.updater.UpdateDownloader;
import org.json.JSONObject;

public abstract class Analytics2 {
    /**
     * One worker thread with a 128-slot queue; DiscardPolicy silently drops new tasks once the
     * queue is full, so tracking never blocks or throws on the caller's thread.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(128), new NamedThreadFactory(28), new ThreadPoolExecutor.DiscardPolicy());
    public static volatile boolean enabled;

    public static void trackEvent(String prompt, String action, String reason, JSONObject properties) {
        // Events whose action is "evidence" are ignored entirely.
        if (!action.equals("evidence")) {
            Map event = new LinkedHashMap<>();
            event.put("prompt", prompt);
            event.put("action", action);
            event.put("reason", reason);
            if (properties != null) {
                Map full = new LinkedHashMap<>();
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // opt returns the raw value, so nested objects, arrays and JSONObject.NULL
                    // reach the filter and are then dropped because they are not strings, numbers
                    // or booleans.
                    full.put(key, properties.opt(key));
                }
                HashSet keys2 = TelemetryKeys.TELEMETRY_KEYS;
                // Keep only allowed keys whose values are numbers, booleans or short non-URL strings
                Map filtered = new LinkedHashMap<>();
                for (Map.Entry entry : ((Set<Map.Entry>) full.entrySet())) {
                    if (!TelemetryKeys.TELEMETRY_KEYS.contains(entry.getKey())) continue;
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        String str = (String) value;
                        if (str.contains("://") || str.length() > 256) continue;
                        filtered.put((String) entry.getKey(), str);
                        continue;
                    }
                    if ((value instanceof Number) || (value instanceof Boolean)) {
                        filtered.put((String) entry.getKey(), value);
                    }
                }
                // Properties are added after the fixed fields, so an allowed key named prompt,
                // action or reason would overwrite them.
                event.putAll(filtered);
            }
            prompt.equals("playback");
            if (enabled) {
                DispatchTask task = new DispatchTask(prompt, action, event, 3);
                executor.execute(new SafeRunnable(task, 1));
            }
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both run initAnalytics. It does nothing below
     * API 23 or when already enabled. A RuntimeException or LinkageError leaves enabled false, so
     * a later call tries again.
     */
    public static synchronized void initialize(Application app) {
        if (!enabled && Build.VERSION.SDK_INT >= 23) {
            if (UpdateDownloader.isPopdroidProcess(app)) return;
            try {
                ProxyRequests.initAnalytics(app);
                enabled = true;
            } catch (RuntimeException | LinkageError ignored) {
                android.util.Log.w("FenreRenAnalytics", "Product analytics unavailable; app continues normally");
            }
        }
    }
}
