// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one pending upload per context in memory and runs it on a single background thread when
 * due: at the context's next-call time, plus a back-off of 30 s per attempt after the first
 * (e.g. attempt 3 waits 60 s). A context that already has a pending upload is not rescheduled
 * unless force is set.
 */
public final class JobInfoScheduler implements WorkScheduler {
    private final EventStore eventStore;
    private final Map<TransportContext, ScheduledFuture<?>> pending = new HashMap<>();
    /**
     * Pending uploads run on this in-process daemon thread and end with the process, unlike the
     * real class, which hands them to Android's JobScheduler.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "datatransport-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private Uploader uploader;

    public JobInfoScheduler(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    public void setUploader(Uploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void schedule(TransportContext transportContext, int attemptNumber) {
        schedule(transportContext, attemptNumber, false);
    }

    @Override
    public synchronized void schedule(TransportContext transportContext, int attemptNumber, boolean force) {
        ScheduledFuture<?> existing = pending.get(transportContext);
        if (existing != null && !existing.isDone()) {
            if (!force) {
                return;
            }
            existing.cancel(false);
        }
        long wait = Math.max(0L, eventStore.getNextCallTime(transportContext) - System.currentTimeMillis());
        wait += 30000L * Math.max(0, attemptNumber - 1);
        pending.put(transportContext, timer.schedule(() -> {
            synchronized (JobInfoScheduler.this) {
                pending.remove(transportContext);
            }
            Uploader target = uploader;
            if (target != null) {
                target.upload(transportContext, attemptNumber, () -> { });
            }
        }, wait, TimeUnit.MILLISECONDS));
    }

    /** Whether an upload of the context is waiting to run. */
    public synchronized boolean isScheduled(TransportContext transportContext) {
        ScheduledFuture<?> future = pending.get(transportContext);
        return future != null && !future.isDone();
    }
}
