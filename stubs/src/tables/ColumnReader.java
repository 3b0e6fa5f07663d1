// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package tables;

import sources.EventSource;

/** Reads rows of one kind (0 snapshots, 1 events, 2 logs) from the event source. */
public final class ColumnReader {
    public final EventSource source;
    public final int kind;

    public ColumnReader(EventSource source, int kind) {
        this.source = source;
        this.kind = kind;
    }
}
