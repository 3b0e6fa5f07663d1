package app.playback;

/**
 * Reports once when playback is said to be playing but the position stays within 250 ms
 * of its anchor, in the same period, for 15 seconds of wall time.
 */
public final class ProgressWatchdog {
    /**
     * Fifteen seconds of wall time with no real progress before update reports a stall.
     */
    static final long START_MS = 15_000L;

    public long startTime;
    public long lastTime;
    public long lastPosition;
    public int sequence;
    public boolean completed;

    public ProgressWatchdog() {
        reset();
    }

    public void reset() {
        startTime = -1L;
        lastTime = -1L;
        lastPosition = -1L;
        sequence = -1;
        completed = false;
    }

    public boolean update(long nowMs, boolean actuallyPlaying, long positionMs,
            int periodSequence, long durationMs) {
        // Any non-playing state, negative input or media shorter than two seconds clears all
        // state, so a later report needs a fresh 15 seconds.
        if (!actuallyPlaying || positionMs < 0L || periodSequence < 0 || durationMs < 2_000L) {
            reset();
            return false;
        }
        // After one report, nothing more is reported until reset.
        if (completed) return false;

        // The anchor restarts on the first call, a clock or position going backwards, a period
        // change, or a move of 250 ms or more; e.g. anchor 10000 restarts at 10250 but not at
        // 10249.
        if (startTime < 0L || nowMs < lastTime || positionMs < lastPosition
                || periodSequence != sequence || positionMs >= lastPosition + 250L) {
            startTime = nowMs;
            lastPosition = positionMs;
        }
        lastTime = nowMs;
        sequence = periodSequence;

        if (nowMs - startTime >= START_MS) {
            completed = true;
            return true;
        }
        return false;
    }
}
