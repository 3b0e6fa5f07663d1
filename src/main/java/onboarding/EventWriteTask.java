/*
 * Stores one prompt event as a queued database row, running on the Onboarding scheduler thread.
 * run() first skips repeats using flags in Onboarding.prefs, reports the event through Analytics2,
 * then builds a JSON body with a fresh event id, session and phase, inserts it, trims the table
 * and schedules a TaskRunner. Any exception ends the run silently.
 */
package onboarding;

import android.content.ContentValues;

import drataren.TaskRunner;

import app.control.Analytics2;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class EventWriteTask implements Runnable {
    public final String action;
    public final String prompt;
    public final String reason;
    public final JSONObject details;
    /**
     * Wall-clock time from recordEvent, also stored as the row's created column.
     */
    public final long occurredMs;
    /**
     * Milliseconds since Onboarding.startTime on the elapsed-realtime clock, so wall-clock changes
     * do not affect it.
     */
    public final long elapsedMs;

    public EventWriteTask(String eventAction, String eventPrompt, String reason,
                   JSONObject details, long occurredMs, long elapsedMs) {
        this.action = eventAction;
        this.prompt = eventPrompt;
        this.reason = reason;
        this.details = details;
        this.occurredMs = occurredMs;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final void run() {
        // Without a database nothing is recorded and no dedupe flags are written.
        if (Onboarding.database == null) {
            return;
        }
        try {
            // A skip for a given prompt and reason is only recorded once
            if (action.equals("skipped")) {
                String skipKey = "skip_" + prompt + "_" + reason;
                if (Onboarding.prefs.getBoolean(skipKey, false)) {
                    return;
                }
                Onboarding.prefs.edit().putBoolean(skipKey, true).apply();
            }
            // Onboarding start and completion are each recorded at most once, using the plain
            // preference keys started and completed.
            if (prompt.equals("onboarding") && action.equals("started")) {
                if (Onboarding.prefs.getBoolean("started", false)) {
                    return;
                }
                Onboarding.prefs.edit().putBoolean("started", true).apply();
            }
            if (prompt.equals("onboarding") && action.equals("completed")) {
                if (Onboarding.prefs.getBoolean("completed", false)) {
                    return;
                }
                Onboarding.prefs.edit().putBoolean("completed", true).apply();
            }
            Analytics2.trackEvent(prompt, action, reason, details);
            // Phase is after_onboarding only when the completed flag is set and the prompt is not
            // onboarding; the completed event itself, whose flag was just set, still reads
            // onboarding.
            JSONObject event = new JSONObject().put("event_id", UUID.randomUUID().toString())
                    .put("prompt", prompt)
                    .put("action", action)
                    .put("reason", reason)
                    .put("occurred_ms", occurredMs)
                    .put("elapsed_ms", elapsedMs)
                    .put("session", Onboarding.sessionId)
                    .put("phase", Onboarding.prefs.getBoolean("completed", false) && !prompt.equals("onboarding") ? "after_onboarding" : "onboarding");
            if (details != null) {
                event.put("details", details);
            }
            ContentValues row = new ContentValues();
            row.put("body", event.toString());
            row.put("created", occurredMs);
            // A failed insert throws, which skips the trim and the scheduling below.
            Onboarding.database.getWritableDatabase().insertOrThrow("events", null, row);
            // Keep only the newest 500 queued events
            Onboarding.database.getWritableDatabase().execSQL("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY id DESC LIMIT 500)");
            // Schedules a kind 4 TaskRunner 250 ms later on the same single-thread scheduler.
            Onboarding.scheduler.schedule(new TaskRunner(4), 250, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }
}
