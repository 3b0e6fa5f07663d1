package app.diagnostics;

import org.json.JSONObject;

/**
 * An event captured before it could be stored: its name, data, wall-clock time and elapsed
 * realtime, e.g. ("main_thread_stall", {...}, 1718000000000, 5231000).
 */
public final class PendingSnapshot {
    public final String name;
    public final JSONObject data;
    public final long occurredMs;
    public final long elapsedMs;

    /**
     * Both clocks are kept because wall time can be changed while the device runs; elapsed
     * realtime only moves forward.
     */
    public PendingSnapshot(String name, JSONObject data, long occurredMs, long elapsedMs) {
        this.name = name;
        this.data = data;
        this.occurredMs = occurredMs;
        this.elapsedMs = elapsedMs;
    }
}
