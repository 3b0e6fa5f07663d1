// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package limits;

/** A size bound of a table chosen by kind (2 for snapshots). */
public final class SizeLimit {
    public final int kind;

    public SizeLimit(int kind) {
        this.kind = kind;
    }
}
