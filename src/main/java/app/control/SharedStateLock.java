/*
 * beginTransaction takes the in-process lock and returns a SharedStateLockRelease whose close()
 * unlocks it, which suits try-with-resources. lockFile separately polls for a file lock on a
 * channel. Both give up after 2 seconds with an IOException and restore the interrupt flag when
 * interrupted.
 */
package app.control;

import java.util.Objects;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes shared-state transactions.
 *
 * <p>A process-wide fair lock guards each transaction and a channel lock guards shared
 * files. Both waits are bounded, so a stalled writer surfaces as an IOException instead
 * of blocking the caller.
 */
public abstract class SharedStateLock {
    private static final long LOCK_TIMEOUT_MS = 2_000L;
    private static final long LOCK_POLL_MS = 20L;
    /**
     * Fair, so waiting threads get the lock in arrival order.
     */
    public static final ReentrantLock SHARED_LOCK = new ReentrantLock(true);

    public static SharedStateLockRelease beginTransaction() throws IOException {
        // A ReentrantLock would allow re-entry, so nesting is refused here explicitly.
        if (SHARED_LOCK.isHeldByCurrentThread()) {
            throw new IOException("Nested shared-state transaction");
        }
        try {
            if (SHARED_LOCK.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return new SharedStateLockRelease();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted waiting for shared state");
        }
        throw new IOException("Shared-state thread lock timeout");
    }

    public static FileLock lockFile(FileChannel channel) throws IOException {
        Objects.requireNonNull(channel);

        long deadlineNanos =
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(LOCK_TIMEOUT_MS);
        IOException lastFailure = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // tryLock does not wait, so the loop polls every 20 ms and never sleeps longer
                // than the time left. For example, with 5 ms left it sleeps 5 ms and then times
                // out.
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    return lock;
                }
            } catch (IOException e) {
                // The last IOException is kept and becomes the cause of the timeout exception.
                lastFailure = e;
            } catch (OverlappingFileLockException ignored) {
                // Another thread in this process owns it; retry until the timeout.
            }

            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0) {
                throw new IOException(
                        "Shared-state file lock unavailable after " + LOCK_TIMEOUT_MS + "ms",
                        lastFailure);
            }
            try {
                TimeUnit.NANOSECONDS.sleep(Math.min(
                        remainingNanos, TimeUnit.MILLISECONDS.toNanos(LOCK_POLL_MS)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted waiting for shared state");
            }
        }
        // Reached when the thread is already interrupted before an attempt.
        throw new InterruptedIOException("Interrupted waiting for shared state");
    }
}
