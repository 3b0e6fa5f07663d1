// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.common;

import android.util.Log;

import com.google.firebase.crashlytics.internal.metadata.EventMetadata;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Builds crash and non-fatal events (type, throwable, thread, session, time, keys) and keeps them
 * in memory until sendReports hands them over (this stand-in has no server: sent reports are only
 * counted).
 */
public class SessionReportingCoordinator {
    /** One persisted event. */
    public static final class Event {
        public final String type;
        public final Throwable throwable;
        public final String thread;
        public final String sessionId;
        public final long timestampSeconds;
        public final Map<String, String> keys;

        Event(String type, Throwable throwable, Thread thread, String sessionId, long timestampSeconds,
                Map<String, String> keys) {
            this.type = type;
            this.throwable = throwable;
            this.thread = thread.getName();
            this.sessionId = sessionId;
            this.timestampSeconds = timestampSeconds;
            this.keys = keys;
        }
    }

    public final UserMetadata userMetadata;
    private final List<Event> pending = new ArrayList<>();
    private int sentCount;

    public SessionReportingCoordinator(UserMetadata userMetadata) {
        this.userMetadata = userMetadata;
    }

    public void persistFatalEvent(Throwable throwable, Thread thread, String sessionId, long timestampSeconds) {
        persistEvent(throwable, thread, "crash", new EventMetadata(sessionId, timestampSeconds, new HashMap<>()), true);
    }

    public void persistNonFatalEvent(Throwable throwable, Thread thread, EventMetadata eventMetadata) {
        persistEvent(throwable, thread, "error", eventMetadata, false);
    }

    /** Stores one event; its keys are the session's custom keys plus the event's own. */
    public void persistEvent(Throwable throwable, Thread thread, String type, EventMetadata eventMetadata,
            boolean includeAllThreads) {
        Map<String, String> keys = new HashMap<>(userMetadata.getCustomKeys());
        if (eventMetadata.additionalCustomKeys != null) {
            keys.putAll(eventMetadata.additionalCustomKeys);
        }
        synchronized (pending) {
            // includeAllThreads is ignored: only the given thread's name is kept, whereas the real
            // coordinator records every thread's stack for a crash.
            pending.add(new Event(type, throwable, thread, eventMetadata.sessionId, eventMetadata.timestamp, keys));
        }
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", "Persisting " + type + " event for session " + eventMetadata.sessionId);
        }
    }

    public boolean hasReportsToSend() {
        synchronized (pending) {
            return !pending.isEmpty();
        }
    }

    public List<Event> getPendingEvents() {
        synchronized (pending) {
            return Collections.unmodifiableList(new ArrayList<>(pending));
        }
    }

    /** Hands every pending event over and returns how many were sent. */
    public int sendReports() {
        synchronized (pending) {
            int count = pending.size();
            sentCount += count;
            pending.clear();
            return count;
        }
    }

    /**
     * Sends the pending events on the executor; with a session id only that session's events are
     * sent (the others stay pending). The task completes with the number sent.
     */
    public Task<Integer> sendReports(Executor executor, String sessionId) {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            if (sessionId == null) {
                source.trySetResult(sendReports());
                return;
            }
            synchronized (pending) {
                int count = 0;
                for (java.util.Iterator<Event> it = pending.iterator(); it.hasNext(); ) {
                    if (sessionId.equals(it.next().sessionId)) {
                        it.remove();
                        count++;
                    }
                }
                sentCount += count;
                source.trySetResult(count);
            }
        });
        return source.getTask();
    }

    public int getSentCount() {
        synchronized (pending) {
            return sentCount;
        }
    }
}
