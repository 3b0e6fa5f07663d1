// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package tables;

/** The schema of the events table. */
public enum ColumnSchema {
    EVENT
}
