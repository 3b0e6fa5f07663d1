/*
 * Collects prompt events and uploads them in batches. recordEvent validates input and queues an
 * EventWriteTask on the single-thread scheduler, which stores the event; flushEvents posts up to
 * 15 stored events, oldest first, with device details as one JSON body and deletes them after a
 * successful response. The context, database, prefs and identifier fields must be assigned
 * elsewhere before events are recorded.
 */
package onboarding;

import app.dispatch.NamedThreadFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;

import device.TvUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.control.InstallationId;

import storage.DatabaseHelper;

public abstract class Onboarding {
    /**
     * Single thread, so queued writes, including their preference checks, run one at a time in
     * submission order.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(10));
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean sending = new AtomicBoolean();
    /** The same objects under the names drataren.TaskRunner (kinds 4 and 5) uses. */
    public static final AtomicBoolean isSending = sending;
    public static final ExecutorService ioExecutor = executor;
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Uploads go directly, ignoring any system proxy.
        builder.proxy(Proxy.NO_PROXY);
        builder.connectTimeout(5L, TimeUnit.SECONDS);
        builder.readTimeout(8L, TimeUnit.SECONDS);
        builder.writeTimeout(10L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    public static final long startTime = SystemClock.elapsedRealtime();
    public static final String sessionId = UUID.randomUUID().toString();
    /**
     * recordEvent drops any prompt missing from this set.
     */
    public static final HashSet<String> allowedPrompts = new HashSet<>(Arrays.asList("announcement", "language", "launcher_offer", "launcher_system", "streaming_preference", "notification_offer", "notification_system", "notification_settings", "battery_offer", "battery_system", "onboarding", "app", "playback"));

    /**
     * Earliest elapsed-realtime instant at which flushEvents may attempt an upload.
     */
    public static volatile long nextSyncTime;

    public static Context appContext;
    public static DatabaseHelper database;
    public static SharedPreferences prefs;
    public static String installId;
    public static String campaign;
    public static String cohort;

    /** Same as {@link #flushEvents()} (TaskRunner kind 5). */
    public static void flush() {
        flushEvents();
    }

    public static void flushEvents() {
        // The body always breaks or returns after one pass, so each call sends at most one batch;
        // the condition rejects calls within 2 s of the last attempt or 30 s after a failure.
        while (database != null && SystemClock.elapsedRealtime() >= nextSyncTime) {
            nextSyncTime = SystemClock.elapsedRealtime() + 2000;
            try {
                JSONArray events = new JSONArray();
                long lastId = 0;
                try (Cursor cursor = database.getReadableDatabase().rawQuery("SELECT id,body FROM events ORDER BY id LIMIT 15", null)) {
                    while (cursor.moveToNext()) {
                        // Rows arrive in ascending id order, so lastId ends as the highest id
                        // sent.
                        lastId = cursor.getLong(0);
                        events.put(new JSONObject(cursor.getString(1)).put("seq", lastId));
                    }
                }
                // An empty table ends the call without a request, keeping the 2 s delay.
                if (events.length() == 0) {
                    break;
                }
                String body = new JSONObject().put("schema", 1).put("device_id", InstallationId.getInstallationId(appContext)).put("install_id", installId).put("campaign", campaign).put("cohort", cohort).put("package", appContext.getPackageName()).put("version", "1.2.125").put("version_code", 146).put("api", Build.VERSION.SDK_INT).put("device_form", TvUtils.isTvDevice(appContext) ? "tv" : "phone").put("events", events).toString();
                Request.Builder request = new Request.Builder();
                request.url("https://events.example/onboarding-events/v1");
                request.method("POST", RequestBody.create(body, MediaType.parse("application/json")));
                try (Response response = httpClient.newCall(request.build()).execute()) {
                    // Deleting id<=lastId removes exactly this batch, since it held the lowest
                    // ids; rows inserted meanwhile have higher ids and stay.
                    if (response.isSuccessful()) {
                        // Drop the events that were delivered
                        database.getWritableDatabase().delete("events", "id<=?", new String[]{Long.toString(lastId)});
                    } else {
                        nextSyncTime = SystemClock.elapsedRealtime() + 30000;
                    }
                }
            } catch (Exception e) {
                // Read, JSON, network and delete failures all back off 30 s, leaving stored rows
                // for the next attempt.
                nextSyncTime = SystemClock.elapsedRealtime() + 30000;
            }
            return;
        }
    }

    /**
     * Action must be 1 to 32 lowercase letters or underscores, and reason 0 to 40 lowercase
     * letters, digits or underscores; action shown with reason visible passes, Shown is dropped.
     */
    public static void recordEvent(String prompt, String action, String reason, JSONObject details) {
        if (appContext == null || !allowedPrompts.contains(prompt) || !action.matches("[a-z_]{1,32}") || !reason.matches("[a-z0-9_]{0,40}")) {
            return;
        }
        scheduler.execute(new EventWriteTask(action, prompt, reason, details, System.currentTimeMillis(), SystemClock.elapsedRealtime() - startTime));
    }

    /**
     * The screen name becomes the prompt, so unlisted screens are dropped.
     */
    public static void logVisible(String screenName) {
        recordEvent(screenName, "shown", "visible", null);
    }
}
