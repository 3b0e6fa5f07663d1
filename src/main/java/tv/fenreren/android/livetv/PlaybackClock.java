package tv.fenreren.android.livetv;

/** Running time since start, excluding the time spent paused. */
public final class PlaybackClock {
    public boolean running;
    public boolean paused;
    public long startTime;
    public long pausedTotal;
    public long pauseStart;

    /**
     * Paused time is subtracted, including an open pause; e.g. now 100, start 10, paused 20, pause
     * since 90 gives 60.
     */
    public final long getActiveTime(long now) {
        if (!running) return 0L;
        return Math.max(0L, now - startTime - pausedTotal - (paused ? Math.max(0L, now - pauseStart) : 0L));
    }
}
