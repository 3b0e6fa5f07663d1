// Stand-in under the caller's name (TaskRunnable2 kind 17; a PostHog Android session-replay class,
// not served, no real name in LIBRARY-MAP.md). No caller edited.
package app.queue;

import java.util.concurrent.Semaphore;

/** A one-permit lock that one thread acquires and another may release. */
public final class ReleasableLock {
    private final Semaphore permit = new Semaphore(1);

    public void acquire() throws InterruptedException {
        permit.acquire();
    }

    public boolean tryAcquire() {
        return permit.tryAcquire();
    }

    /** Releases the lock; releasing a free lock does nothing. */
    public synchronized void release() {
        if (permit.availablePermits() == 0) {
            permit.release();
        }
    }
}
