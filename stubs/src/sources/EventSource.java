// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package sources;

/** Where the store's rows come from. */
public interface EventSource {
}
