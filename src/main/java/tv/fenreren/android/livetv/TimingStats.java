/*
 * Plain mutable holder for first and last timestamps and a total duration.
 */
package tv.fenreren.android.livetv;

public final class TimingStats {
    public long firstTimestamp;
    public long lastTimestamp;
    public long totalDuration;
}
