// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package handlers;

import kotlin.Lazy;
import layoutChangeListener.EventContext;

/** Handles failed rows of one kind (1 = logs) in a context, with a log source made on first use. */
public final class ErrorHandler {
    public final int kind;
    public final EventContext context;
    public final Lazy source;

    public ErrorHandler(int kind, EventContext context, Lazy source) {
        this.kind = kind;
        this.context = context;
        this.source = source;
    }
}
