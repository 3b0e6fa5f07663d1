/*
 * Tracks an uninterrupted run of playback at quality 4 or above with index 0, measured on playback
 * position rather than wall time, and returns true only once.
 */
package app.playback;

/** Reports once after the update conditions have held continuously for six seconds of position time. */
public final class HoldTimer {
    private static final long HOLD_MS = 6_000L;

    public long holdStartTime = -1L;
    public boolean triggered;

    public boolean update(int quality, int qualityIndex, long positionMs, boolean actuallyPlaying) {
        if (triggered) return false;
        // Any break clears the start, so the next valid call begins a new run.
        if (!actuallyPlaying || quality < 4 || qualityIndex != 0) {
            holdStartTime = -1L;
            return false;
        }

        // A backward jump restarts the run from the new position; a run starting at 10,000 fires
        // at 16,000.
        if (holdStartTime < 0L || positionMs < holdStartTime) {
            holdStartTime = positionMs;
            return false;
        }

        if (positionMs - holdStartTime >= HOLD_MS) {
            triggered = true;
            return true;
        }
        return false;
    }
}
