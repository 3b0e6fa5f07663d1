// Stand-in for the "PopDroid" SDK's runner (not served; TaskRunnable2 kind 19, NamedThreadFactory kind
// 18, PopDroidForegroundService), under the name its callers use: only the members they use.
package app.sdkrunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the PopDroid SDK on its own thread. helper is the SDK handle (read only for a null check);
 * emitEvent records an SDK event, e.g. ("sdk_shutdown_failed", 0, 0, 1000).
 */
public final class PopDroidSdk {
    public final Object helper = new Object();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public void emitEvent(String name, int code, long value, long durationMs) {
        events.add(name + ":" + code + ":" + value + ":" + durationMs);
    }

    /** The events emitted so far, oldest first (a copy), as "name:code:value:durationMs". */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
