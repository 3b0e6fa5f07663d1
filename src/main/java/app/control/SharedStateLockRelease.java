/*
 * Closing unlocks SHARED_LOCK; close it once, on the locking thread.
 */
package app.control;

public final class SharedStateLockRelease implements AutoCloseable {
    public final void close() {
        SharedStateLock.SHARED_LOCK.unlock();
    }
}
