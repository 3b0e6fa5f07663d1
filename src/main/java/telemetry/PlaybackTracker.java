/*
 * Follows one playback attempt from request to video start and beyond, feeding two reporters side
 * by side: AttemptState emits "playback" events, and PlaybackTimer emits video_* analytics events
 * with played time. Each player callback updates both. startRequest begins an attempt by assigning
 * its id and resetting both reporters. It then posts a 5000 ms requestTimeout and a 30000 ms
 * stallCheck on the main-thread Handler, which later callbacks remove. startRequest copies
 * whatever setRequestInfo last stored into contentName and contentId.
 */
package telemetry;

import actions.ActionRunnable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.proxy.ProxyUtils;

import eventstore.TransportBridge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.UUID;

import playback.PlaybackContext;

import tasks.ProxyRefreshTask;

/** Reports one observable user playback attempt from request to actual video start. */
public final class PlaybackTracker {
    public final AttemptState attempt;
    public final PlaybackTimer playbackTimer;
    public final String playerKey;

    public PlaybackTracker(String playerKey) {
        this.playerKey = playerKey;
        // playerKey serves as the content type for both reporters; the PlaybackContext carries
        // this tracker as owner, which PlaybackTimer.sendEvent casts back.
        attempt = new AttemptState(playerKey, new ElapsedClock(), new TransportBridge(28));
        playbackTimer = new PlaybackTimer(new PlaybackContext(14, this, playerKey));
    }

    public void onBuffering() {
        attempt.startBuffering();
        long now = SystemClock.elapsedRealtime();
        // Only the first buffering callback of a spell closes the play segment and sends
        // "video_buffering"; the buffering flag blocks repeats until onResume or onPause clears
        // it.
        if (playbackTimer.active && !playbackTimer.buffering) {
            playbackTimer.accumulatePlayback(now);
            playbackTimer.buffering = true;
            playbackTimer.sendEvent(now, "video_buffering", "observed");
        }
    }

    public static LinkedHashMap<String, Object> filterEventFields(Bundle source) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        for (String key : new String[]{"failure_category", "http_status", "player_error_code", "position_ms", "buffered_ms", "rendered_frame", "cause_class", "player_state", "video_mime", "audio_mime", "codecs", "retry_count", "webview_error_code", "code", "stage", "host", "frame_host", "name", "ready", "network", "video_width", "video_height", "preceding_failure", "preceding_stage", "preceding_code"}) {
            Object value = source.get(key);
            // Numbers and booleans pass. Strings pass only if they are 1 to 100 characters drawn
            // from letters, digits and _ . , : / -, so text with spaces, such as "Connection
            // reset", is dropped.
            if (value instanceof Number || value instanceof Boolean || (value instanceof String && ((String) value).matches("[a-zA-Z0-9_.,:/-]{1,100}"))) {
                fields.put(key, value);
            }
        }
        return fields;
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String errorMessage = "";
    public String attemptId = "";
    public boolean errorReported;
    public boolean requestPending;
    public long requestStartMs;
    public Bundle eventBundle = new Bundle();

    /**
     * Posted 5000 ms after each startRequest, and removed by onCompleted and by the next
     * startRequest.
     */
    public final ProxyRefreshTask requestTimeout = new ProxyRefreshTask(20, this);

    /**
     * Posted 30000 ms after startRequest and removed through cancelStallCheck, which onResume,
     * onCompleted, a "user_pause" and a new request all call.
     */
    public final ActionRunnable stallCheck = new ActionRunnable(14, this);

    public void cancelStallCheck() {
        requestPending = false;
        mainHandler.removeCallbacks(stallCheck);
    }

    /** Called when the media has ended. */
    public void onCompleted() {
        // Ends the attempt as "completed" at most once; later callbacks find it inactive.
        if (attempt.active) {
            attempt.sendEvent("completed", "media_ended", null);
            attempt.active = false;
        }
        mainHandler.removeCallbacks(requestTimeout);
        cancelStallCheck();
        long now = SystemClock.elapsedRealtime();
        if (!playbackTimer.active) {
            return;
        }
        playbackTimer.accumulatePlayback(now);
        // Sends "video_complete" with the final total; stop then sends "video_stop" with reason
        // "ended" and deactivates the timer.
        playbackTimer.sendEvent(now, "video_complete", "observed");
        playbackTimer.stop(now, "ended");
    }

    public void setRequestInfo(String rawMessage, String message) {
        // Strip control chars and :// separators, cap length.
        String cleaned = rawMessage == null ? "" : rawMessage
                .replaceAll("[\\p{Cntrl}]", " ")
                .replace("://", ": ");
        // Control characters become spaces and "://" becomes ": " before the text is cut to 100
        // characters; a null message yields "".
        String sanitized = cleaned.substring(0, Math.min(100, cleaned.length()));
        errorMessage = sanitized;
        String hash = "unknown";
        try {
            // Lowercase hex SHA-256 of playerKey + ":" + message, 64 characters, so the same
            // message under another player gives another id; on any exception the value stays
            // "unknown".
            byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest((playerKey + ":" + message).getBytes(StandardCharsets.UTF_8));
            StringBuilder hashBuilder = new StringBuilder();
            for (byte hashByte : hashBytes) hashBuilder.append(String.format("%02x", hashByte & 0xff));
            hash = hashBuilder.toString();
        } catch (Exception ignored) {}
        // Stored on the attempt only; startRequest later moves these values into contentName and
        // contentId.
        attempt.errorMessage = sanitized;
        attempt.sessionHash = hash;
    }

    public void onError(String message, Bundle details) {
        // Only the first error per request is reported; startRequest clears the flag.
        if (errorReported) return;
        errorReported = true;
        // Copied so that keys added to details afterwards do not reach this request's reports.
        eventBundle = new Bundle(details);
        // A missing category is filled in by ProxyUtils.classifyError from the message alone.
        if (!eventBundle.containsKey("failure_category")) eventBundle.putString("failure_category", ProxyUtils.classifyError(0, message));
        LinkedHashMap<String, Object> errorFields = filterEventFields(eventBundle);
        if (attempt.active) {
            // The message becomes the reason, which AttemptState sanitizes and cuts to 40
            // characters.
            attempt.sendEvent("failed", message, errorFields);
        }
        long now = SystemClock.elapsedRealtime();
        if (playbackTimer.active) {
            playbackTimer.sendEvent(now, "video_error", message);
        }
    }

    public void onPause(String reason) {
        // Pausing drops any open buffering spell and pending stall without sending "recovered".
        if (attempt.active && !attempt.paused) {
            attempt.paused = true;
            attempt.sendEvent("paused", reason, null);
            attempt.bufferStartMs = -1L;
            attempt.stallPending = false;
        }
        // Only a "user_pause" cancels the stall check; other pause reasons leave it posted.
        if (reason.equals("user_pause")) {
            cancelStallCheck();
        }
        long now = SystemClock.elapsedRealtime();
        boolean wasPlaying = playbackTimer.active;
        if (wasPlaying) {
            // Read before accumulatePlayback clears playing, so a pause during buffering still
            // counts as active.
            boolean playbackWasActive = playbackTimer.playing || playbackTimer.buffering;
            playbackTimer.accumulatePlayback(now);
            playbackTimer.buffering = false;
            // No "video_pause" is sent before the first play segment or when the timer is already
            // idle.
            if (playbackTimer.hasPlayed && playbackWasActive) {
                playbackTimer.sendEvent(now, "video_pause", reason);
            }
        }
    }

    public void onResume() {
        attempt.resume();
        if (attempt.active) {
            // The first resume of an attempt marks the player running and sends "ready" once.
            if (!attempt.playerRunning) {
                attempt.playerRunning = true;
                attempt.sendEvent("ready", "player_running_video_unconfirmed", null);
            }
            // Buffering is closed here only after video is confirmed and no stall is pending;
            // before confirmation, onStarted closes it instead.
            if (attempt.videoConfirmed && !attempt.stallPending) {
                attempt.recoverBuffering();
            }
        }
        cancelStallCheck();
        long now = SystemClock.elapsedRealtime();
        // The first segment is reported as "video_play" and later ones as "video_resume";
        // hasPlayed is set after the event so the choice reads its old value.
        if (playbackTimer.active && !playbackTimer.playing) {
            playbackTimer.buffering = false;
            playbackTimer.playing = true;
            playbackTimer.segmentStartMs = now;
            playbackTimer.sendEvent(now, playbackTimer.hasPlayed ? "video_resume" : "video_play", "observed");
            playbackTimer.hasPlayed = true;
        }
    }

    public void startRequest(String requestTypeOverride, String message) {
        // Kept so an "automatic_recovery" request can link to the attempt it replaces.
        String previousId = attempt.attemptId;
        if (attempt.active) {
            // An active attempt is ended as "stopped" with reason "replaced" before its fields are
            // reset.
            attempt.sendEvent("stopped", "replaced", null);
            attempt.active = false;
        }
        attempt.contentName = attempt.errorMessage;
        attempt.contentId = attempt.sessionHash;
        attempt.attemptId = UUID.randomUUID().toString();
        attempt.parentAttemptId = requestTypeOverride.equals("automatic_recovery") ? previousId : "";
        attempt.trigger = requestTypeOverride;
        attempt.active = true;
        attempt.stallPending = false;
        attempt.videoConfirmed = false;
        attempt.playerRunning = false;
        attempt.paused = false;
        attempt.stateChangeMs = attempt.startTimeMs = SystemClock.elapsedRealtime();
        attempt.sequence = 0;
        attempt.bufferStartMs = -1L;
        attempt.observation = "awaiting_video";
        attempt.sendEvent("requested", message, null);
        mainHandler.removeCallbacks(requestTimeout);
        mainHandler.postDelayed(requestTimeout, 5000L);
        cancelStallCheck();
        requestStartMs = SystemClock.elapsedRealtime();
        // Ends the previous request's timer, which reports its played time as "replaced" before
        // the counters are reset below.
        playbackTimer.stop(requestStartMs, "replaced");
        attemptId = attempt.attemptId;
        errorReported = false;
        // Reset before "video_request" is sent, so the new request's events carry the new
        // attemptId and no stale error fields.
        eventBundle = new Bundle();
        playbackTimer.stop(requestStartMs, "replaced");
        playbackTimer.active = true;
        playbackTimer.ended = false;
        playbackTimer.buffering = false;
        playbackTimer.playing = false;
        playbackTimer.hasPlayed = false;
        playbackTimer.playbackMs = 0L;
        playbackTimer.sendEvent(requestStartMs, "video_request", "user_or_recovery");
        // Stays true until cancelStallCheck runs.
        requestPending = true;
        mainHandler.postDelayed(stallCheck, 30000L);
    }

    public void onStarted(String observation) {
        // Ignored when no attempt is active, e.g. after completion or before the first
        // startRequest.
        if (!attempt.active) return;
        attempt.observation = observation;
        // Only the first start sends "started"; later calls just update observation and close any
        // buffering spell.
        if (!attempt.videoConfirmed) {
            attempt.videoConfirmed = true;
            attempt.paused = false;
            attempt.sendEvent("started", observation, null);
        }
        attempt.recoverBuffering();
    }

    /** Sends one analytics event of this player, e.g. ("proxy_webview_unavailable", {}). */
    public void logEvent(String name, Bundle params) {
        app.control.Analytics.logEvent(name, params);
    }

    /** Logs a later start of the same player with the provider and stream now in use. */
    public void logPlayback(String provider, String stream) {
        // e.g. ("player_restarted", {content_type: "movie", provider: "mirror_2", stream: "hls"});
        // a name that is not a short plain word (a URL, text with spaces) is sent as "other".
        Bundle params = new Bundle();
        params.putString("content_type", playerKey);
        // A name that is not 1 to 64 characters of letters, digits, _ . or - is sent as "other";
        // e.g. "mirror 2" becomes "other".
        params.putString("provider", provider != null && provider.matches("[A-Za-z0-9_.-]{1,64}") ? provider : "other");
        params.putString("stream", stream != null && stream.matches("[A-Za-z0-9_.-]{1,64}") ? stream : "other");
        logEvent("player_restarted", params);
    }
}
