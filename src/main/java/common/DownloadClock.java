package common;

/**
 * The two times an update download is timed by (SystemClock.elapsedRealtime ms): when it started
 * and when it last made progress, e.g. started 1000, last progress 61000.
 */
public final class DownloadClock {
    public final int kind;
    public long startRealtime;
    public long lastProgressRealtime;

    public DownloadClock(int kind) {
        this.kind = kind;
    }
}
