package app.net;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether a proxy catalogue request is in flight; cleared when one ends (SharedFactory). */
public final class RequestTracker {
    /**
     * Starts false; atomic, so threads can set and clear it without a lock.
     */
    public static final AtomicBoolean inFlight = new AtomicBoolean();

    private RequestTracker() {
    }
}
