/*
 * Tracks, per stream, how many units have been added in total and how many of those have been
 * acknowledged. update adds to both fields under the counter's lock and checks that neither delta
 * is negative and that acknowledged does not pass total. unacknowledged returns the difference.
 */
package flowcontrol;

public final class WindowCounter {
    public long acknowledged;
    public long total;
    public final int streamId;

    public WindowCounter(int streamId) {
        this.streamId = streamId;
    }

    // Bit 1 of mask: use 0 for added, bit 2: use 0 for newlyAcknowledged
    public static void update(WindowCounter windowCounter, long added, long newlyAcknowledged, int mask) {
        // For example, mask 1 with added 5 and newlyAcknowledged 3 adds only 3 to acknowledged and
        // leaves total alone.
        if ((mask & 1) != 0) {
            added = 0;
        }
        if ((mask & 2) != 0) {
            newlyAcknowledged = 0;
        }
        synchronized (windowCounter) {
            // Negative deltas throw before any field changes.
            if (added < 0) {
                throw new IllegalStateException("Check failed.");
            }
            if (newlyAcknowledged < 0) {
                throw new IllegalStateException("Check failed.");
            }
            long newTotal = windowCounter.total + added;
            windowCounter.total = newTotal;
            windowCounter.acknowledged += newlyAcknowledged;
            // For example, total 10 and acknowledged 4, then adding 0 and acknowledging 7, gives
            // 11 > 10 and throws.
            if (windowCounter.acknowledged > newTotal) {
                throw new IllegalStateException("Check failed.");
            }
        }
    }

    public final synchronized long unacknowledged() {
        return this.total - this.acknowledged;
    }

    @Override
    public final String toString() {
        return "WindowCounter(streamId=" + this.streamId + ", total=" + this.total + ", acknowledged=" + this.acknowledged + ", unacknowledged=" + unacknowledged() + ")";
    }
}
