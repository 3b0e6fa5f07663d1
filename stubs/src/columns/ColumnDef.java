// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package columns;

/** One column of a table, chosen by its kind number (e.g. 10 = event id, 11 = log id). */
public final class ColumnDef {
    public final int kind;

    public ColumnDef(int kind) {
        this.kind = kind;
    }
}
