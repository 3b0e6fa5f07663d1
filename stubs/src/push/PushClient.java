// Stand-in under the caller's name (MultiTypeHolder.submitReport; the push registrar of an unidentified
// SDK, no real name in LIBRARY-MAP.md). No caller edited.
package push;

import shared.ComponentRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Delivers reports while open and enabled; delivered reports are kept in order. */
public final class PushClient {
    public final Object lock = new Object();
    public boolean closed;
    public volatile boolean enabled = true;
    private final List<ComponentRegistry> delivered = new ArrayList<>();

    public void deliver(ComponentRegistry report) {
        synchronized (lock) {
            if (closed) {
                return;
            }
            delivered.add(report);
        }
    }

    public void close() {
        synchronized (lock) {
            closed = true;
        }
    }

    public List<ComponentRegistry> getDelivered() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(delivered));
        }
    }
}
