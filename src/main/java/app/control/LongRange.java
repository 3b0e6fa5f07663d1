/*
 * Immutable pair of long bounds; nothing checks that start is at most end.
 */
package app.control;

public final class LongRange {
    public final long start;
    public final long end;

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
