/*
 * Accepts chunks bound for a CaptureSink and hands them to a daemon thread that starts as soon as
 * the writer is built. The queue, the byte count and the closed flag are changed under this
 * object's monitor, and notifyAll wakes any thread waiting on it. cancel drops everything queued,
 * while finish only marks the writer closed and leaves queued chunks in place.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;

public final class StorageWriter {
    public final ArrayDeque<PendingChunk> pending = new ArrayDeque<>();
    public final MultiListener callback;
    public final CaptureSink sink;
    /**
     * A one-count latch, assigned before the background thread is started.
     */
    public final CountDownLatch started;
    public final int capacity = 2097152;
    public int pendingBytes;
    public boolean closed;
    /**
     * Volatile so that another thread can read it without taking the lock.
     */
    public volatile IOException error;

    public StorageWriter(CaptureSink recordingStore, MultiListener multiListener) {
        CountDownLatch countDownLatch;
        this.sink = recordingStore;
        countDownLatch = new CountDownLatch(1);
        this.started = countDownLatch;
        this.callback = multiListener;
        BackgroundTask task = new BackgroundTask(1, this);
        Thread thread = new Thread(task, "lumen-live-storage");
        // Daemon, so this thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public final synchronized void cancel() {
        this.closed = true;
        for (PendingChunk chunk : this.pending) {
            // Data chunks return their bytes to pendingBytes. Null-data chunks are markers, and
            // their latch is released so that no waiter stays blocked after the queue is cleared.
            if (chunk.data != null) {
                this.pendingBytes -= chunk.data.length;
            } else {
                chunk.latch.countDown();
            }
        }
        this.pending.clear();
        notifyAll();
    }

    public final synchronized void finish() {
        this.closed = true;
        notifyAll();
    }
}
