package app.diagnostics;

import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import app.health.RuntimeConfig;
import tv.fenreren.android.FenreRenApplication;

/**
 * The app's local telemetry store and uploader: crashes, memory samples, stalls, exit history,
 * network and update events are built into events, persisted and uploaded in batches. Events
 * reported before the manager exists (instance null) are counted in droppedCount and dropped.
 */
public final class DiagnosticsManager {
    public static volatile DiagnosticsManager instance;
    public static final AtomicLong droppedCount = new AtomicLong();
    public static final AtomicLong uploadFailures = new AtomicLong();

    public final Executor executor;
    public final FenreRenApplication application;
    public final String processName;
    public final SharedPreferences prefs;
    public RuntimeConfig config;
    public final AtomicBoolean started = new AtomicBoolean();
    public final AtomicBoolean running = new AtomicBoolean();
    public final AtomicBoolean contextRefreshing = new AtomicBoolean();
    public Thread.UncaughtExceptionHandler defaultExceptionHandler;
    public String memorySample;
    public long memorySampleTime;
    public int retryCount;
    public boolean foreground;
    public SampleState stallState;

    public DiagnosticsManager(FenreRenApplication application) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public static void recordCriticalEvent(String name, JSONObject data) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public static void recordEvent(String name, JSONObject data) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public static void queueEvent(String name, JSONObject data) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public static void recordException(String name, Throwable error) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public static void reportError(String name, RuntimeException error) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    /** A one-field object, e.g. jsonWith("duration_ms", 12) is {"duration_ms":12}. */
    public static JSONObject jsonWith(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /** The stack trace as text, cut to its first 16 000 characters. */
    public static String formatStackTrace(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        String trace = text.toString();
        return trace.length() <= 16000 ? trace : trace.substring(0, 16000);
    }

    /** Adds the message and the cause chain (class names, at most 5), e.g. "cause":["java.io.IOException"]. */
    public static void addExceptionDetails(JSONObject details, Throwable error) {
        try {
            if (error.getMessage() != null) {
                String message = error.getMessage();
                details.put("message", message.length() <= 500 ? message : message.substring(0, 500));
            }
            org.json.JSONArray causes = new org.json.JSONArray();
            Throwable cause = error.getCause();
            while (cause != null && cause != error && causes.length() < 5) {
                causes.put(cause.getClass().getName());
                cause = cause.getCause();
            }
            if (causes.length() > 0) details.put("cause", causes);
        } catch (JSONException ignored) {
        }
    }

    public static void collectExitHistory(DiagnosticsManager manager) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public JSONObject buildEvent(String name, JSONObject data, long timestampMs) throws JSONException {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public void persistEvent(JSONObject event, boolean flushNow) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public void saveCheckpoint(JSONObject event) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public void dispatchEvent(String name, JSONObject data, boolean critical) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public void uploadPendingEvents() {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public void refreshDeviceContext() {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    public void checkMainThreadStall() {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }
}
