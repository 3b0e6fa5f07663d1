package app.diagnostics;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cancels a delayed stall action: once cancelled is set, the guarded action no longer runs.
 */
public final class StallGuard {
    /**
     * Atomic, so a cancel set on one thread is seen by the delayed action on another.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
}
