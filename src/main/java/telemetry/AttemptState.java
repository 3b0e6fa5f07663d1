/*
 * Holds the mutable state of one playback attempt and turns its transitions into "playback" events
 * recorded through Onboarding.recordEvent. PlaybackTracker writes most fields directly and calls
 * startBuffering, recoverBuffering and resume. Every event carries a snapshot of the identity and
 * status fields, built by sendEvent. bufferStartMs doubles as the buffering flag: -1 means not
 * buffering, and a value of zero or more is the elapsed-realtime start of the current buffering
 * spell.
 */
package telemetry;

import android.os.SystemClock;

import app.callback.AppRunningMonitor;

import onboarding.Onboarding;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import eventstore.TransportBridge;

/** Playback attempt state. */
public final class AttemptState {
    public String attemptId = "";
    public String parentAttemptId = "";
    public String contentId = "";
    public String contentName = "";
    public final String contentType;
    public String trigger = "";
    public String engine = "unknown";

    public boolean active;
    public boolean videoConfirmed;
    public boolean playerRunning;
    public boolean paused;
    public boolean stallPending;
    /**
     * Starts as "awaiting_video"; PlaybackTracker.onStarted replaces it with the observation it is
     * given.
     */
    public String observation = "awaiting_video";
    public long startTimeMs;
    public long stateChangeMs;
    public long bufferStartMs = -1;
    public int sequence;
    public String errorMessage = "";
    public String sessionHash = "";

    public AttemptState(String contentType, ElapsedClock clock, TransportBridge transport) {
        this.contentType = contentType;
    }

    // === State transitions ===

    public void startBuffering() {
        // Ignored when the attempt is inactive, paused or already buffering, so repeated buffering
        // callbacks yield one "buffering" event per spell.
        if (!active || paused || bufferStartMs >= 0) return;
        bufferStartMs = stateChangeMs = SystemClock.elapsedRealtime();
        sequence = 0;
        sendEvent("buffering", "player_buffering", null);
    }

    public void recoverBuffering() {
        // Cleared even when no buffering spell is open, so a pending stall never outlives a
        // recovery call.
        stallPending = false;  // always reset
        if (bufferStartMs < 0) return;
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        // Uses the same clock as bufferStartMs; e.g. a spell started at 10000 and recovered at
        // 12500 reports 2500.
        fields.put("buffer_duration_ms", SystemClock.elapsedRealtime() - bufferStartMs);
        sendEvent("recovered", "buffering_ended", fields);
        // Reset only after sendEvent, so the "recovered" event still describes the open spell.
        bufferStartMs = -1;
    }

    public void resume() {
        if (!active || !paused) return;
        paused = false;
        stateChangeMs = SystemClock.elapsedRealtime();
        sendEvent("resumed", "foreground_or_play", null);
    }

    // === Event emission ===

    public void sendEvent(String type, String reason, LinkedHashMap<String, Object> extra) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("attempt_id", attemptId);
        fields.put("parent_attempt_id", parentAttemptId);
        fields.put("content_id", contentId);
        fields.put("content_name", contentName);
        fields.put("content_type", contentType);
        fields.put("trigger", trigger);
        fields.put("engine", engine);
        // Clamped at zero, so a startTimeMs later than now reports 0 rather than a negative value.
        fields.put("elapsed_ms", Math.max(0L, SystemClock.elapsedRealtime() - startTimeMs));
        fields.put("video_confirmed", videoConfirmed);
        fields.put("player_running", playerRunning);
        fields.put("observation", observation);
        if (bufferStartMs >= 0) {
            fields.put("buffer_duration_ms", SystemClock.elapsedRealtime() - bufferStartMs);
        }
        if (extra != null) {
            // Added last, so extra keys override snapshot fields of the same name.
            fields.putAll(extra);
        }
        // The reason is reduced to lowercase letters, digits and underscores, with anything else
        // becoming "_", and cut to 40 characters; e.g. "Foreground or Play" becomes
        // "_oreground_or__lay".
        Onboarding.recordEvent(
            "playback",
            type,
            reason.replaceAll("[^a-z0-9_]", "_").substring(0, Math.min(40, reason.length())),
            new JSONObject(fields));
        // Only a "started" event whose video_confirmed field is true, sent while
        // Onboarding.appContext is set, also reports "playbackstarted" through AppRunningMonitor.
        if ("started".equals(type) && Boolean.TRUE.equals(fields.get("video_confirmed")) && Onboarding.appContext != null) {
            new AppRunningMonitor(Onboarding.appContext).reportEvent("playbackstarted", "unspecified");
        }
    }
}
