// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package tables;

import layoutChangeListener.EventContext;

/** Decides which rows of one kind (0 snapshots, 1 events) are kept, in the given context. */
public final class ColumnFilter {
    public final EventContext context;
    public final int kind;

    public ColumnFilter(EventContext context, int kind) {
        this.context = context;
        this.kind = kind;
    }
}
