/*
 * Measures how long video actually plays within one request and reports video_* events to
 * Analytics. PlaybackTracker owns the instance, sets its flags, and calls accumulatePlayback
 * whenever playing stops. playbackMs holds the total of finished segments, while segmentStartMs
 * marks the start of the running one. sendEvent reads the owning PlaybackTracker through the
 * PlaybackContext to add the item name and attempt id. For "video_error" it also adds the
 * tracker's error bundle and hands the merged fields to DiagnosticsManager's executor.
 */
package telemetry;

import android.os.SystemClock;

import app.control.Analytics;

import app.diagnostics.DiagnosticsManager;
import app.diagnostics.RecordingsTask;

import java.util.UUID;

import playback.PlaybackContext;

/** Playback duration timer. */
public final class PlaybackTimer {
    public final PlaybackContext context;
    /**
     * Holds the total of closed segments only; sendEvent adds the running segment on the fly.
     */
    public long playbackMs;
    public long segmentStartMs;
    public boolean active;
    public boolean playing;
    public boolean buffering;
    public boolean hasPlayed;
    public boolean ended;

    public PlaybackTimer(PlaybackContext context) { this.context = context; }

    // === State transitions ===

    public void accumulatePlayback(long nowMs) {
        // A negative gap counts as zero; e.g. segmentStartMs 5000 and nowMs 8200 add 3200.
        // Clearing playing closes the segment, so a second call adds nothing.
        if (playing) playbackMs += Math.max(0, nowMs - segmentStartMs);
        playing = false;
    }

    public void stop(long nowMs, String reason) {
        // Does nothing once inactive, so repeated stop calls send a single "video_stop".
        if (!active) return;
        // The segment is closed first so the stop event reports the final total.
        accumulatePlayback(nowMs);
        sendEvent(nowMs, "video_stop", reason);
        buffering = false;
        playing = false;
        active = false;
    }

    // === Event emission ===

    public void sendEvent(long nowMs, String type, String reason) {
        // The context must hold a PlaybackTracker as owner and a String as value; the
        // PlaybackTracker constructor sets both.
        PlaybackTracker tracker = (PlaybackTracker) context.owner;
        String contentType = (String) context.value;
        android.os.Bundle b = new android.os.Bundle();
        b.putString("content_type", contentType);
        b.putString("reason", reason);
        b.putString("item_name", tracker.errorMessage);
        // Counts the open segment without closing it; e.g. 4000 stored plus 1500 running reports
        // 5500.
        b.putLong("playback_ms", playbackMs + (playing ? Math.max(0, nowMs - segmentStartMs) : 0));
        // Set to 1 once any play segment has begun in this request, otherwise 0.
        b.putLong("had_playback", (hasPlayed || playing) ? 1 : 0);
        b.putString("playback_attempt_id", tracker.attemptId);
        // Error correlation — only added for error events.
        if (type.equals("video_error")) {
            b.putString("failure_id", UUID.randomUUID().toString());
            // Measured from the tracker's requestStartMs, which startRequest sets, and clamped at
            // zero.
            b.putLong("request_elapsed_ms", Math.max(0, SystemClock.elapsedRealtime() - tracker.requestStartMs));
            // Copy error fields into the event bundle
            for (String key : new String[]{
                    "failure_category", "http_status", "player_error_code", "position_ms",
                    "buffered_ms", "rendered_frame", "cause_class", "player_state",
                    "video_mime", "audio_mime", "codecs", "retry_count", "webview_error_code"}) {
                Object value = tracker.eventBundle.get(key);
                // Numbers are sent as longs and strings are cut to 100 characters; absent keys and
                // values of any other type are left out.
                if (value instanceof Number) {
                    b.putLong(key, ((Number) value).longValue());
                } else if (value instanceof String) {
                    String str = (String) value;
                    b.putString(key, str.substring(0, Math.min(100, str.length())));
                }
            }
            // Hand the full error fields to the diagnostics executor
            org.json.JSONObject errJson = new org.json.JSONObject();
            try {
                // Merges the whole error bundle with the event bundle, writing the event bundle
                // second so its values win on shared keys.
                for (String key : tracker.eventBundle.keySet()) {
                    errJson.put(key, tracker.eventBundle.get(key));
                }
                for (String key : b.keySet()) {
                    errJson.put(key, b.get(key));
                }
                DiagnosticsManager errLd = DiagnosticsManager.instance;
                if (errLd != null) {
                    try {
                        // Copy the JSON before handing it to the executor
                        final org.json.JSONObject safeCopy = new org.json.JSONObject(errJson.toString());
                        final long safeTimestamp = System.currentTimeMillis();
                        errLd.executor.execute(new RecordingsTask(errLd, safeCopy, safeTimestamp, 0));
                    } catch (Exception e) {
                        // A failure to copy or schedule is only counted in droppedCount; the
                        // analytics events below are still logged.
                        DiagnosticsManager.droppedCount.incrementAndGet();
                    }
                }
            } catch (org.json.JSONException ignored) {
            }
        }
        Analytics.logEvent(type, b);
        // Also track a categorized event
        if (type.equals("video_error")) {
            // Falls back to "other" when no category is present, giving "playback_failure_other";
            // the second event gets its own copy of the bundle.
            String cat = b.getString("failure_category", "other");
            Analytics.logEvent("playback_failure_" + cat, new android.os.Bundle(b));
        }
    }
}
