package telemetry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Per-event throttling.
 * - Critical events: 60s min gap per event, max 12/hour
 * - Other events: 15min min gap per event, max 12/hour
 * - Hourly counter reset with shared dedup map clear
 * - Timestamp tolerance: 60 seconds in the past, 15 minutes in the future
 */
public final class EventThrottle {
    public static final HashSet<String> criticalEvents = new HashSet<>        (Arrays.asList("process_exit", "previous_service_unfinished", "service_start_failed", "service_foreground_failed", "home_restart_timeout", "sdk_exception", "sdk_run_exited", "sdk_stop_stalled", "main_thread_stall", "callback_gap_summary"));
    public final HashMap<String, Long> lastSentByEvent = new HashMap<>();
    public int criticalCount;
    public int otherCount;
    public long currentHour = Long.MIN_VALUE;

    /** Check if event passes all throttles. Does NOT increment counters. */
    public boolean shouldSend(long sentMs, long timestampMs, String name) {
        if (name == null || name.isEmpty() || sentMs <= 0 || timestampMs < 0) return false;
        // Timestamp tolerance — 60 seconds in the past, 15 minutes in the future
        if (sentMs > timestampMs && sentMs - timestampMs > 60_000L) return false;
        if (timestampMs >= sentMs && timestampMs - sentMs > 900_000L) return false;
        // Hour buckets are counted from epoch, e.g. 7 200 000 ms and 7 199 999 ms land in hours 2
        // and 1.
        long hourStart = timestampMs / 3_600_000L;
        if (currentHour != hourStart) {
            currentHour = hourStart;
            criticalCount = 0;
            otherCount = 0;
            // Entering a new hour also clears the per-event gaps, so the same event may pass right
            // after an hour boundary.
            lastSentByEvent.clear();
        }
        boolean critical = criticalEvents.contains(name);
        Long lastSent = lastSentByEvent.get(name);
        long minGap = critical ? 60_000L : 900_000L;
        // A timestamp older than the last send for the same name is rejected.
        if (lastSent != null && (timestampMs < lastSent || timestampMs - lastSent < minGap)) return false;
        // No counter changes here; callers must call recordSent after a successful send or the
        // caps never fill.
        return critical ? criticalCount < 12 : otherCount < 12;
    }

    /** Record successful send. */
    public void recordSent(long sentMs, String name) {
        // The hour here is taken from sentMs, while shouldSend uses the event timestamp, so near
        // an hour boundary the two can disagree and reset counters.
        long hourStart = sentMs / 3_600_000L;
        if (currentHour != hourStart) {
            currentHour = hourStart;
            criticalCount = 0;
            otherCount = 0;
            lastSentByEvent.clear();
        }
        if (criticalEvents.contains(name)) criticalCount++;
        else otherCount++;
        // Stores sentMs, which shouldSend later compares against event timestamps.
        lastSentByEvent.put(name, sentMs);
    }

}
