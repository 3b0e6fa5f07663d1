package tv.fenreren.android.livetv;

/**
 * The live relay that feeds the compatibility (LibVLC) path and the capture storage. Once
 * {@code closed}, writers drop their output instead of failing; its cache store's directory is
 * deleted in the background (BackgroundTask kind 0).
 */
public final class CompatibilityRelay {
    /**
     * The field is volatile so that writers on other threads see the close without taking a lock.
     */
    public volatile boolean closed;
    public SegmentRecorder cacheStore;
    public StorageWriter captureQueue;

    public CompatibilityRelay(SegmentRecorder cacheStore, StorageWriter captureQueue) {
        this.cacheStore = cacheStore;
        this.captureQueue = captureQueue;
    }

    /** Marks the relay closed and stops its capture queue. */
    public final void close() {
        closed = true;
        // The queue is read once into a local, so a concurrent change cannot clear it between the
        // check and the call.
        StorageWriter queue = captureQueue;
        if (queue != null) queue.cancel();
    }
}
