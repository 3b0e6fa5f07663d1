// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package sources;

import kotlin.jvm.functions.Function0;

/** Makes the log source of one kind over an event source; used as a lazy initializer. */
public final class LogSource implements Function0<EventSource> {
    public final EventSource events;
    public final int kind;

    public LogSource(EventSource events, int kind) {
        this.events = events;
        this.kind = kind;
    }

    @Override
    public EventSource invoke() {
        return events;
    }
}
