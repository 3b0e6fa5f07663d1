package tv.fenreren.android.livetv;

/** Samples two rising counters over time and reports when the second keeps rising sharply. */
public final class SwipeDetector {
    static final long SWIPE_RESET_MS = 7500L;
    static final long SWIPE_SAMPLE_MS = 5000L;

    public int lastX, lastY, streak;
    public long lastTime = -1;

    // streak counts consecutive samples where y rose by at least a tenth of the combined rise.
    public final boolean isSwipe(int x, int y, long now, boolean dragging) {
        if (dragging) {
            // Releasing or any counter going backwards resets all state below.
            if (x >= lastX && y >= lastY) {
                if (lastTime < 0) {
                    lastTime = now;
                    lastX = x;
                    lastY = y;
                } else if (now - lastTime < SWIPE_SAMPLE_MS) {
                    // Too soon after the previous sample
                } else if (now - lastTime > SWIPE_RESET_MS) {
                    // Sample gap too long: start over
                    lastTime = now;
                    lastX = x;
                    lastY = y;
                    streak = 0;
                } else {
                    int deltaX = x - lastX, deltaY = y - lastY;
                    lastTime = now;
                    lastX = x;
                    lastY = y;
                    // Both must grow by 10 or more; 10·dy ≥ dx+dy means y makes at least a tenth
                    // of the total, e.g. dx=90, dy=10 passes. Long math avoids overflow.
                    if (deltaX >= 10 && deltaY >= 10 && 10L * deltaY >= deltaX + (long) deltaY) {
                        streak++;
                    } else {
                        streak = 0;
                    }
                    if (streak < 3) {
                        return false;
                    } else {
                        streak = 0;
                        return true;
                    }
                }
                return false;
            }
        }
        lastTime = -1;
        streak = 0;
        lastX = x;
        lastY = y;
        return false;
    }
}
