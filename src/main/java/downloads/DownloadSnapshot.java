package downloads;

/**
 * One row of the downloads list; rows are shown by ascending sortKey, e.g. 3 before 7.
 */
public final class DownloadSnapshot {
    public final long sortKey;

    public DownloadSnapshot(long sortKey) {
        this.sortKey = sortKey;
    }
}
