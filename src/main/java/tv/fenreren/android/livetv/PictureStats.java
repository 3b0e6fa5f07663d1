package tv.fenreren.android.livetv;

/**
 * Picture counters of the compatibility engine between two samples: pictures displayed and lost
 * since the previous record, e.g. record(250, 5, t, false) after record(200, 3, t0, false) gives
 * 50 displayed and 2 lost over t - t0 ms. A record with reset = true only sets the baseline.
 */
public final class PictureStats {
    public int lastDisplayed;
    public int lastLost;
    public long lastTime;
    public int displayedDelta;
    public int lostDelta;
    public long intervalMs;

    public final synchronized void record(int displayed, int lost, long now, boolean reset) {
        // A lastTime of 0 means no baseline yet, so the first record only sets one.
        if (!reset && lastTime > 0L) {
            // Clamped at zero, so a counter that dropped gives no negative delta. For example, 100
            // displayed after 200 gives 0.
            displayedDelta = Math.max(0, displayed - lastDisplayed);
            lostDelta = Math.max(0, lost - lastLost);
            intervalMs = now - lastTime;
        } else {
            displayedDelta = 0;
            lostDelta = 0;
            intervalMs = 0L;
        }
        lastDisplayed = displayed;
        lastLost = lost;
        lastTime = now;
    }
}
