package app.control;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import drataren.TaskRunner;

/**
 * Analytics events waiting for delivery. One flush at a time runs on the analytics thread
 * (TaskRunner id 22): it sends the queue in order and removes each event only once sent; a failed
 * flush is retried 30 s later. At most 200 events wait; the oldest is dropped beyond that.
 */
public final class AnalyticsQueue {
    public static final Object lock = new Object();
    public static Application appContext;
    public static volatile FirebaseAnalytics analytics;
    public static final Queue<AnalyticsEvent> queue = new ArrayDeque<>();
    public static boolean delivering;
    public static final int MAX_QUEUED = 200;
    private static final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FenreRen analytics");
        // A daemon thread, so a pending flush does not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private AnalyticsQueue() {}

    public static void enqueue(AnalyticsEvent event) {
        synchronized (lock) {
            while (queue.size() >= MAX_QUEUED) queue.poll();
            queue.add(event);
        }
        scheduleFlush(0L);
    }

    /** Starts a flush after delayMs unless one is already running or analytics has not started. */
    public static void scheduleFlush(long delayMs) {
        synchronized (lock) {
            // Claimed under the lock, so two callers never schedule two flushes. While it is set,
            // enqueue only adds to the queue.
            if (delivering || appContext == null || queue.isEmpty()) return;
            delivering = true;
        }
        flusher.schedule(new TaskRunner(22), delayMs, TimeUnit.MILLISECONDS);
    }
}
