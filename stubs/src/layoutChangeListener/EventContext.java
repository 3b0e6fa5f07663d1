// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package layoutChangeListener;

/** The context the store's filters and handlers run in. */
public interface EventContext {
}
