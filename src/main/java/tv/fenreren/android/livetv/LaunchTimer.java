/*
 * Times a Live TV launch in named stages: each markStage stores the milliseconds since the
 * previous mark, or since construction, under its name. report adds a final stage and sends the
 * total time since construction together with the stage map as a diagnostics event.
 */
package tv.fenreren.android.livetv;

import android.os.SystemClock;

import app.diagnostics.DiagnosticsManager;

import org.json.JSONObject;

public final class LaunchTimer {
    public final JSONObject stages = new JSONObject();
    /**
     * elapsedRealtime is monotonic, so durations are not affected by wall-clock changes.
     */
    public final long startTime = SystemClock.elapsedRealtime();
    public long lastStageTime = startTime;

    public final void markStage(String name) {
        long now = SystemClock.elapsedRealtime();
        try {
            // Marking the same name again replaces its earlier duration in the JSON object.
            stages.put(name, now - lastStageTime);
        } catch (Exception ignored) {
        }
        // Updated even if put fails, so the next stage still measures from this moment.
        lastStageTime = now;
    }

    public final void report(String channelName) {
        markStage("session_and_dispatch");
        DiagnosticsManager.recordCriticalEvent("live_tv_prepare", ProviderFallbackInterceptor.jsonOf(
                "channel_name", channelName,
                "duration_ms", SystemClock.elapsedRealtime() - startTime,
                "stages_ms", stages));
    }
}
