package app.diagnostics;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.UiModeManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.TaskRunnable2;
import app.health.RuntimeConfig;
import tv.fenreren.android.FenreRenApplication;

/**
 * The app's local telemetry store and uploader: crashes, memory samples, stalls, exit history,
 * network and update events are built into events and persisted, one file each, under
 * filesDir/diagnostics (at most MAX_STORED_EVENTS). The code names no upload endpoint, so they are
 * kept there. Events reported before the manager exists (instance null) are counted in
 * droppedCount and dropped.
 */
public final class DiagnosticsManager {
    /**
     * Volatile so the static record methods on any thread see it once the constructor sets it.
     */
    public static volatile DiagnosticsManager instance;
    /**
     * Counts events lost for any reason: no instance, a full queue, a failed write, trimming or a
     * failed stall report.
     */
    public static final AtomicLong droppedCount = new AtomicLong();
    public static final AtomicLong uploadFailures = new AtomicLong();

    public final Executor executor;
    public final FenreRenApplication application;
    public final String processName;
    public final SharedPreferences prefs;
    public RuntimeConfig config;
    public final AtomicBoolean started = new AtomicBoolean();
    public final AtomicBoolean running = new AtomicBoolean();
    /**
     * Set before TelemetryTask 5 is queued, so repeated backgrounding queues at most one context
     * refresh.
     */
    public final AtomicBoolean contextRefreshing = new AtomicBoolean();
    public Thread.UncaughtExceptionHandler defaultExceptionHandler;
    public String memorySample;
    /**
     * On the elapsedRealtime clock, as buildEvent compares it with that clock.
     */
    public long memorySampleTime;
    /**
     * The number of started activities (FocusHighlightListener), changed only under this manager's
     * lock.
     */
    public int retryCount;
    public boolean foreground;
    public SampleState stallState;

    /** At most this many tasks wait on the executor; more are rejected and counted as dropped. */
    public static final int MAX_QUEUED_TASKS = 256;
    /** At most this many events are kept on disk; the oldest beyond it are deleted and counted. */
    public static final int MAX_STORED_EVENTS = 400;
    /** A main thread that has not answered a ping for this long is reported as stalled. */
    public static final long STALL_THRESHOLD_MS = 5000L;
    /**
     * A check every 2.5 s sees a stall 5 to 7.5 s after its ping; memory is sampled every 5 min, a
     * heartbeat every 15 min, an upload every 10 min.
     */
    static final long STALL_CHECK_MS = 2500L, MEMORY_SAMPLE_MS = 5 * 60_000L, HEARTBEAT_MS = 15 * 60_000L, UPLOAD_MS = 10 * 60_000L;

    /** Where the events wait (one file each, "event12"; "event12_" while being written). */
    public final File eventDir;
    public final Handler timer;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * New for each process, so events of one run can be grouped.
     */
    public final String sessionId = UUID.randomUUID().toString();
    public final AtomicLong sequence = new AtomicLong();
    public volatile JSONObject deviceContext;
    public final telemetry.EventThrottle throttle = new telemetry.EventThrottle();

    /**
     * Starts diagnostics for the process: becomes the instance, installs CrashHandler in front of
     * the earlier default handler, registers the foreground counter (TelemetryTask 6), queues the
     * device context (1), platform_start (3/4), exit history (7) and a memory sample (0), then runs
     * the stall check, memory samples, heartbeat and upload on a timer, and follows the network.
     */
    public DiagnosticsManager(FenreRenApplication application) {
        this.application = application;
        this.processName = currentProcessName(application);
        this.prefs = application.getSharedPreferences("fenreren_diagnostics", Context.MODE_PRIVATE);
        // One thread keeps event writes in submission order; the bounded queue drops a burst
        // instead of growing memory.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(MAX_QUEUED_TASKS), task -> {
                    Thread thread = new Thread(task, "FenreRenDiagnostics");
                    // A daemon thread, so pending diagnostics never keep the process alive.
                    thread.setDaemon(true);
                    return thread;
                });
        // The idle thread ends after 30 s and is started again by the next task.
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        this.stallState = new SampleState();
        this.eventDir = new File(application.getFilesDir(), "diagnostics");
        eventDir.mkdirs();
        // Numbering resumes above the highest stored seq, so a new process does not reuse event
        // file names.
        for (File file : listEvents(4)) sequence.set(Math.max(sequence.get(), seqOf(file.getName())));
        HandlerThread thread = new HandlerThread("FenreRenDiagnosticsTimer");
        thread.start();
        this.timer = new Handler(thread.getLooper());
        // Set before the crash handler and the first tasks, which may record through the static
        // methods.
        instance = this;
        // Read before the replacement, so it holds the previous handler, not CrashHandler.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Run on the calling thread rather than queued, so the counter is in place before
        // activities start.
        new TelemetryTask(this, 6).run();
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override public void onTrimMemory(int level) {
                // Levels from RUNNING_LOW (10) up are kept, so UI_HIDDEN (20) and the background
                // levels (40, 60, 80) are recorded too.
                if (level >= TRIM_MEMORY_RUNNING_LOW) dispatchEvent("memory_pressure", jsonWith("level", level), false);
            }
            @Override public void onConfigurationChanged(Configuration configuration) {}
            @Override public void onLowMemory() {}
        });
        // The single executor thread runs them in this order: context, start, exit history,
        // memory.
        for (int kind : new int[] {1, 3, 7, 0}) submit(new TelemetryTask(this, kind));
        // Each first run comes one period after start, not at once.
        every(STALL_CHECK_MS, 8);
        every(MEMORY_SAMPLE_MS, 0);
        every(HEARTBEAT_MS, 9);
        every(UPLOAD_MS, 10);
        NetworkDiagnostics.watch(application, timer);
    }

    public static void recordCriticalEvent(String name, JSONObject data) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        instance.dispatchEvent(name, data, true);
    }

    public static void recordEvent(String name, JSONObject data) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        instance.dispatchEvent(name, data, false);
    }

    /**
     * Captures the event now (wall clock and elapsed time) and stores it later on the executor
     * (TaskRunnable2 kind 6), which adds event_elapsed_ms and snapshot_observed_ms.
     */
    public static void queueEvent(String name, JSONObject data) {
        DiagnosticsManager manager = instance;
        if (manager == null) {
            droppedCount.incrementAndGet();
            return;
        }
        // Both clocks are read at the call, so the stored times reflect when it happened, not when
        // it was written.
        PendingSnapshot snapshot = new PendingSnapshot(name, data, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        manager.submit(new TaskRunnable2(6, manager, snapshot));
    }

    /** Records a caught exception: its class, stack, message and causes, e.g. "battery_request_failed". */
    public static void recordException(String name, Throwable error) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        instance.dispatchEvent(name, errorDetails(error), false);
    }

    /** As recordException, but stored at once (a start-up or service error). */
    public static void reportError(String name, RuntimeException error) {
        if (instance == null) {
            droppedCount.incrementAndGet();
            return;
        }
        instance.dispatchEvent(name, errorDetails(error), true);
    }

    /** A one-field object, e.g. jsonWith("duration_ms", 12) is {"duration_ms":12}. */
    public static JSONObject jsonWith(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            // A null value becomes JSONObject.NULL, because putting a plain null would remove the
            // key.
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
            // At most 5 names; the limit also ends any cycle among causes.
            while (cause != null && cause != error && causes.length() < 5) {
                causes.put(cause.getClass().getName());
                cause = cause.getCause();
            }
            if (causes.length() > 0) details.put("cause", causes);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Stores one "process_exit" event per process exit the platform reports (API 30+) since the
     * last look, with the checkpoint saved before it, e.g. {"reason_name":"crash","status":0,...}.
     */
    public static void collectExitHistory(DiagnosticsManager manager) {
        // getHistoricalProcessExitReasons exists from API 30.
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ActivityManager activityManager = (ActivityManager) manager.application.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return;
            long seen = manager.prefs.getLong("exit_history_seen_ms", 0L);
            long newest = seen;
            String checkpoint = manager.prefs.getString("checkpoint", null);
            // Pid 0 means any process of the package; the list, at most 16, is newest first, so
            // the loop walks backward to store the oldest first.
            List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(manager.application.getPackageName(), 0, 16);
            for (int index = exits.size() - 1; index >= 0; index--) {
                ApplicationExitInfo exit = exits.get(index);
                // Exits at or before the saved mark were stored on an earlier start.
                if (exit.getTimestamp() <= seen) continue;
                JSONObject data = new JSONObject().put("reason", exit.getReason())
                        .put("reason_name", exitReasonName(exit.getReason())).put("status", exit.getStatus())
                        .put("importance", exit.getImportance()).put("pss_kb", exit.getPss()).put("rss_kb", exit.getRss())
                        .put("process", exit.getProcessName()).put("pid", exit.getPid());
                if (exit.getDescription() != null) data.put("description", exit.getDescription());
                if (checkpoint != null) data.put("last_checkpoint", new JSONObject(checkpoint));
                // Stamped with the exit's own time rather than now.
                manager.persistEvent(manager.buildEvent("process_exit", data, exit.getTimestamp()), false);
                newest = Math.max(newest, exit.getTimestamp());
            }
            // Saved only after the whole list is stored; an exception midway leaves the mark as it
            // was.
            manager.prefs.edit().putLong("exit_history_seen_ms", newest).apply();
        } catch (JSONException | RuntimeException error) {
            recordException("exit_history_failed", error);
        }
    }

    static String exitReasonName(int reason) {
        String[] names = {"unknown", "exit_self", "signaled", "low_memory", "crash", "crash_native", "anr",
                "initialization_failure", "permission_change", "excessive_resource_usage", "user_requested",
                "user_stopped", "dependency_died", "other", "freezer", "package_state_change", "package_updated"};
        // Indexed by the REASON_ values 0 to 16; any other value is named other.
        return reason >= 0 && reason < names.length ? names[reason] : "other";
    }

    /**
     * The stored form of one event, e.g. {"name":"heartbeat","ts_ms":…,"seq":7,"session":…,
     * "process":"tv.fenreren.android","foreground":true,"app_version":"1.2.125","data":{}}.
     */
    public JSONObject buildEvent(String name, JSONObject data, long timestampMs) throws JSONException {
        JSONObject event = new JSONObject().put("event_id", UUID.randomUUID().toString()).put("name", name)
                .put("ts_ms", timestampMs).put("elapsed_ms", SystemClock.elapsedRealtime())
                .put("seq", sequence.incrementAndGet()).put("session", sessionId).put("process", processName)
                .put("foreground", foreground).put("app_version", "1.2.125")
                .put("data", data == null ? new JSONObject() : new JSONObject(data.toString()));
        // Memory is attached only if sampled within the last 10 minutes, two sample periods.
        if (memorySample != null && SystemClock.elapsedRealtime() - memorySampleTime < MEMORY_SAMPLE_MS * 2) {
            event.put("memory", new JSONObject(memorySample));
        }
        return event;
    }

    /**
     * Writes the event to its own file ("event<seq>_", renamed to "event<seq>" once complete) and
     * keeps at most MAX_STORED_EVENTS; flushNow syncs it to disk (crashes) and queues an upload.
     */
    public void persistEvent(JSONObject event, boolean flushNow) {
        // Events from buildEvent carry a seq; one without it gets a fresh number.
        long seq = event.optLong("seq", sequence.incrementAndGet());
        File partial = new File(eventDir, "event" + seq + "_");
        try {
            eventDir.mkdirs();
            // Written under the "_" name first, so a crash mid-write never leaves a truncated
            // "event<seq>" file.
            try (FileOutputStream out = new FileOutputStream(partial)) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
                // The sync is costly, so only events that must survive a crash pay for it.
                if (flushNow) out.getFD().sync();
            }
            // renameTo reports failure by returning false, not by throwing.
            if (!partial.renameTo(new File(eventDir, "event" + seq))) throw new IOException("rename failed");
        } catch (IOException error) {
            partial.delete();
            droppedCount.incrementAndGet();
            return;
        }
        File[] stored = listEvents(5);
        // Sorted oldest first, so with 403 stored the 3 oldest are deleted.
        for (int index = 0; index < stored.length - MAX_STORED_EVENTS; index++) {
            if (stored[index].delete()) droppedCount.incrementAndGet();
        }
        // An immediate upload is throttled per event (EventThrottle); a throttled event stays stored
        // for the timed upload.
        if (flushNow && throttleUpload(event.optString("name"), event.optLong("ts_ms"))) new TelemetryTask(this, 10).run();
    }

    /**
     * Synchronized so the check and the record are one step when several threads persist at once.
     */
    synchronized boolean throttleUpload(String name, long timestampMs) {
        long now = System.currentTimeMillis();
        if (!throttle.shouldSend(now, timestampMs, name)) return false;
        throttle.recordSent(now, name);
        return true;
    }

    /** Keeps the latest lifecycle event (name, time, memory) for the next process_exit report. */
    public void saveCheckpoint(JSONObject event) {
        try {
            JSONObject checkpoint = new JSONObject().put("name", event.optString("name")).put("ts_ms", event.optLong("ts_ms"))
                    .put("foreground", foreground);
            if (memorySample != null) checkpoint.put("memory", new JSONObject(memorySample));
            prefs.edit().putString("checkpoint", checkpoint.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /** Builds and stores the event on the executor (EventSendTask); a full queue counts it as dropped. */
    public void dispatchEvent(String name, JSONObject data, boolean critical) {
        // The time is taken at the call, not when the executor gets to it.
        submit(new EventSendTask(this, name, data, System.currentTimeMillis(), critical));
    }

    /**
     * No upload endpoint is named in the code (JOBS-AND-FIXES S16), so the stored events are kept
     * (bounded by MAX_STORED_EVENTS) and their count noted under "pending_events".
     */
    public void uploadPendingEvents() {
        prefs.edit().putInt("pending_events", listEvents(5).length)
                .putLong("last_upload_check_ms", System.currentTimeMillis()).apply();
    }

    /** The stored events, oldest first. */
    public List<JSONObject> readPendingEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (File file : listEvents(5)) {
            try {
                // A file that cannot be read or parsed is skipped, not deleted.
                events.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException ignored) {
            }
        }
        return events;
    }

    /**
     * Re-reads the device (model, SDK, ABI, RAM, TV mode, locale) and the network snapshot, and
     * stores a "device_context" event when it differs from the last one kept.
     */
    public void refreshDeviceContext() {
        try {
            ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            if (activityManager != null) activityManager.getMemoryInfo(memory);
            UiModeManager uiMode = (UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE);
            JSONObject context = new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("sdk", Build.VERSION.SDK_INT).put("abi", Build.SUPPORTED_ABIS.length == 0 ? "unknown" : Build.SUPPORTED_ABIS[0])
                    .put("ram_total_kb", memory.totalMem / 1024L).put("low_ram", activityManager != null && activityManager.isLowRamDevice())
                    .put("tv", uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                    .put("locale", Locale.getDefault().toLanguageTag()).put("package", application.getPackageName());
            context.put("network", ConnectivityAudioHelper.getActiveNetworkState(application));
            deviceContext = context;
            // Compared with the saved text, so an unchanged device across restarts stores no new
            // event.
            if (!context.toString().equals(prefs.getString("device_context", null))) {
                prefs.edit().putString("device_context", context.toString()).apply();
                persistEvent(buildEvent("device_context", context, System.currentTimeMillis()), false);
            }
        } catch (JSONException | RuntimeException error) {
            recordException("device_context_failed", error);
        }
    }

    /**
     * One stall check (every STALL_CHECK_MS): with no ping outstanding it posts ping number
     * count+1 to the main thread (UiCallbackTask 0 answers it); a ping unanswered for
     * STALL_THRESHOLD_MS is stored once as "main_thread_stall" with the main thread's stack.
     */
    public void checkMainThreadStall() {
        SampleState state = stallState;
        // uptimeMillis stops in deep sleep, so time asleep is not counted as a stall; startTimeNs
        // holds this value, in milliseconds.
        long now = SystemClock.uptimeMillis();
        long waited;
        int count;
        synchronized (state) {
            if (!state.hasData) {
                count = ++state.count;
                state.hasData = true;
                state.isValid = false;
                state.startTimeNs = now;
            } else {
                waited = now - state.startTimeNs;
                // isValid marks this ping as reported, so one long stall gives one event, not one
                // per check.
                if (state.isValid || waited < STALL_THRESHOLD_MS) return;
                state.isValid = true;
                // -1 tells the code below the lock to report instead of pinging.
                count = -1;
            }
        }
        if (count >= 0) {
            // Posted outside the lock, so the main thread never waits on it here.
            mainHandler.post(new UiCallbackTask(count, 0, this));
            return;
        }
        try {
            Thread main = Looper.getMainLooper().getThread();
            JSONArray frames = new JSONArray();
            for (StackTraceElement frame : main.getStackTrace()) {
                // Only the first 20 frames are kept.
                if (frames.length() < 20) frames.put(frame.toString());
            }
            JSONObject data = new JSONObject().put("waited_ms", now - state.startTimeNs).put("ping", state.count)
                    .put("thread_state", main.getState().name()).put("main_stack", frames);
            // Flushed at once, so a stall that ends in a kill is still on disk.
            persistEvent(buildEvent("main_thread_stall", data, System.currentTimeMillis()), true);
        } catch (JSONException ignored) {
            droppedCount.incrementAndGet();
        }
    }

    /** Runs the task on the executor; a full queue or a stopped executor counts it as dropped. */
    public void submit(Runnable task) {
        try {
            executor.execute(task);
        } catch (RuntimeException rejected) {
            droppedCount.incrementAndGet();
        }
    }

    void every(long periodMs, int kind) {
        timer.postDelayed(new Runnable() {
            @Override public void run() {
                submit(new TelemetryTask(DiagnosticsManager.this, kind));
                // Rescheduled after each run, so the period runs from this run, not from a fixed
                // start.
                timer.postDelayed(this, periodMs);
            }
        }, periodMs);
    }

    File[] listEvents(int filterMode) {
        File[] files = eventDir.listFiles(new EventFileFilter(filterMode));
        if (files == null) return new File[0];
        // Compared by number, so event10 follows event9, which a text sort would not give.
        Arrays.sort(files, (a, b) -> Long.compare(seqOf(a.getName()), seqOf(b.getName())));
        return files;
    }

    static long seqOf(String fileName) {
        try {
            // E.g. "event12_" gives 12; a name that does not parse counts as 0.
            return Long.parseLong(fileName.replace("event", "").replace("_", ""));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static JSONObject errorDetails(Throwable error) {
        JSONObject details = jsonWith("exception_class", error.getClass().getName());
        try {
            details.put("stack", formatStackTrace(error));
        } catch (JSONException ignored) {
        }
        addExceptionDetails(details, error);
        return details;
    }

    static String currentProcessName(Context context) {
        // Application.getProcessName exists from API 28.
        if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName();
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            // read returns -1 at end of file, clamped to 0.
            int length = Math.max(0, in.read(buffer));
            int end = 0;
            while (end < length && buffer[end] != 0) end++;
            return end > 0 ? new String(buffer, 0, end, StandardCharsets.UTF_8) : context.getPackageName();
        } catch (IOException e) {
            return context.getPackageName();
        }
    }
}
