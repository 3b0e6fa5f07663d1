// Stand-in under the caller's name (TaskRunnable2 kind 17; a PostHog Android session-replay class,
// not served, no real name in LIBRARY-MAP.md). No caller edited.
package app.replay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Collects replay snapshots and hands them, in order, to the sink on flush. */
public final class ReplayWriter {
    private final List<Object> pending = new ArrayList<>();
    private final Consumer<List<Object>> sink;

    public ReplayWriter(Consumer<List<Object>> sink) {
        this.sink = sink;
    }

    public synchronized void write(Object snapshot) {
        pending.add(snapshot);
    }

    /** Sends what was written since the last flush (nothing when empty). */
    public void flush() {
        List<Object> batch;
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        sink.accept(batch);
    }
}
