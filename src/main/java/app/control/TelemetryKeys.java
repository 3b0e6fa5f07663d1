/*
 * The fixed set of sixteen telemetry field names, such as attempt_id, elapsed_ms and retry_count,
 * held in a HashSet for constant-time lookups.
 */
package app.control;

import java.util.Arrays;
import java.util.HashSet;

public abstract class TelemetryKeys {
    public static final HashSet TELEMETRY_KEYS = new HashSet(Arrays.asList("attempt_id", "parent_attempt_id", "content_id", "content_name", "content_type", "trigger", "engine", "elapsed_ms", "video_confirmed", "player_running", "observation", "buffer_duration_ms", "failure_category", "http_status", "player_error_code", "retry_count"));
}
