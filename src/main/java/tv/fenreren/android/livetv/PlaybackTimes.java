package tv.fenreren.android.livetv;

/**
 * Buffering-growth watchdog: three elapsed-realtime marks (0 = unset) that {@link #reset()} clears,
 * e.g. first = buffering seen, second = buffer stopped growing, third = stall reported.
 */
public final class PlaybackTimes {
    public long firstTime;
    public long secondTime;
    public long thirdTime;

    /**
     * All three marks are cleared together, so a new watch never mixes in marks from an earlier
     * one.
     */
    public final void reset() {
        firstTime = 0L;
        secondTime = 0L;
        thirdTime = 0L;
    }
}
