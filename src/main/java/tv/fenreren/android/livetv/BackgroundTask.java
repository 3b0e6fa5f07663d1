/*
 * Runs one deferred job, chosen by kind, on whatever thread executes it: deleting a relay's cache
 * directory, draining a storage writer's queue into its capture sink, deleting a file, completing
 * a warm-up future with false, releasing a list of stream sources, or flushing a recovery
 * reporter's queue. The target is cast to the type each kind expects, so a mismatched kind and
 * target fail with ClassCastException inside run.
 */
package tv.fenreren.android.livetv;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                CompatibilityRelay relay = (CompatibilityRelay) target;
                try {
                    // A deletion failure is swallowed, so the cache directory may be left partly
                    // removed.
                    RecordingStore.deleteRecursively(relay.cacheStore.directory);
                } catch (IOException ignore) {
                }
            }
            case 1 -> {
                StorageWriter writer = (StorageWriter) target;
                try {
                    // Consumer loop: it waits on the writer's monitor until a chunk is queued or
                    // the writer is closed, and it exits only when the writer is closed and the
                    // queue is empty, so chunks queued before close are still written.
                    while (true) {
                        PendingChunk chunk;
                        synchronized (writer) {
                            while (writer.pending.isEmpty() && !writer.closed) writer.wait();
                            if (writer.pending.isEmpty()) break;
                            chunk = writer.pending.removeFirst();
                        }
                        // A chunk with data is written, and its size comes off pendingBytes even
                        // if the write throws. A chunk without data asks the sink to roll and
                        // releases its latch whether rolling succeeds or fails, so its waiter is
                        // not left blocked.
                        if (chunk.data != null) {
                            try {
                                ((CaptureSink) writer.sink).write(chunk.data.length, chunk.data);
                            } finally {
                                synchronized (writer) {
                                    writer.pendingBytes -= chunk.data.length;
                                }
                            }
                        } else try {
                            ((CaptureSink) writer.sink).roll();
                        } catch (IOException error) {
                            writer.error = error;
                            throw error;
                        } finally {
                            chunk.latch.countDown();
                        }
                    }
                } catch (Exception error) {
                    // Any failure ends the loop, and other exception types are wrapped so that
                    // writer.error is always an IOException.
                    writer.error = error instanceof IOException io ? io : new IOException("Capture storage failed", error);
                } finally {
                    // The writer is marked closed before the sink is closed. A close failure is
                    // recorded only when no earlier error exists, so the first failure wins.
                    synchronized (writer) {
                        writer.closed = true;
                    }
                    try {
                        ((CaptureSink) writer.sink).close();
                    } catch (Exception error) {
                        if (writer.error == null) {
                            writer.error = error instanceof IOException io ? io : new IOException("Capture finalization failed", error);
                        }
                    }
                    synchronized (writer) {
                        // Chunks still queued are dropped, and their latches are counted down so
                        // that threads waiting on them wake.
                        for (PendingChunk chunk : writer.pending) if (chunk.latch != null) chunk.latch.countDown();
                        writer.pending.clear();
                        writer.pendingBytes = 0;
                    }
                    try {
                        // The callback gets null when nothing failed, and started is counted down
                        // even if the callback throws.
                        writer.callback.onFinished(writer.error);
                    } finally {
                        writer.started.countDown();
                    }
                }
            }
            case 2 -> DvrPlayerActivity.deleteQuietly((File) target);
            case 3 -> {
                // set returns true only if the future was still incomplete, so the warning is
                // logged only when this timeout completes it.
                if (((com.google.common.util.concurrent.SettableFuture) target).set(Boolean.FALSE))
                    Log.w("StreamLiveWarmup", "Font preparation timed out; allowing playback recovery");
            }
            case 4 -> {
                for (TvStreamSource mediaSource : (ArrayList<TvStreamSource>) target) mediaSource.releaseResources();
            }
            default -> ((RecoveryReporter) target).flushQueue(0);
        }
    }
}
