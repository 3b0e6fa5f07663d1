// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event store, kept in memory by this stand-in (no SQLite): events per transport context in
 * arrival order, a next-call time per context, and failure counts. An event that failed
 * MAX_RETRIES times is dropped; loadBatch returns at most LOAD_BATCH_SIZE events.
 */
public class SQLiteEventStore implements EventStore, SynchronizationGuard, ClientHealthMetricsStore {
    public static final int MAX_RETRIES = 16;
    public static final int LOAD_BATCH_SIZE = 200;

    /** A step run against the store, as in the library's database helpers. */
    public interface Function<T, U> {
        U apply(T input);
    }

    private final Object lock = new Object();
    private final Map<TransportContext, List<PersistedEvent>> events = new LinkedHashMap<>();
    private final Map<TransportContext, Long> nextCallTimes = new HashMap<>();
    private final Map<Long, Integer> attempts = new HashMap<>();
    private final Map<String, Long> droppedBySource = new HashMap<>();
    private long nextId = 1;

    /**
     * Opens no database: events live in memory and are lost when the process ends, unlike the
     * library's SQLite-backed store.
     */
    public SQLiteEventStore() {
    }

    @Override
    public PersistedEvent persist(TransportContext transportContext, EventInternal event) {
        synchronized (lock) {
            PersistedEvent persisted = PersistedEvent.create(nextId++, transportContext, event);
            events.computeIfAbsent(transportContext, k -> new ArrayList<>()).add(persisted);
            return persisted;
        }
    }

    @Override
    public Iterable<PersistedEvent> loadBatch(TransportContext transportContext) {
        synchronized (lock) {
            List<PersistedEvent> list = events.get(transportContext);
            if (list == null) {
                return new ArrayList<>();
            }
            return new ArrayList<>(list.subList(0, Math.min(LOAD_BATCH_SIZE, list.size())));
        }
    }

    @Override
    public void recordSuccess(Iterable<PersistedEvent> done) {
        synchronized (lock) {
            for (PersistedEvent event : done) {
                remove(event);
            }
        }
    }

    @Override
    public void recordFailure(Iterable<PersistedEvent> failed) {
        synchronized (lock) {
            for (PersistedEvent event : failed) {
                int count = attempts.getOrDefault(event.getId(), 0) + 1;
                if (count >= MAX_RETRIES) {
                    remove(event);
                    recordLogEventDropped(1, event.getEvent().getTransportName());
                } else {
                    attempts.put(event.getId(), count);
                }
            }
        }
    }

    private void remove(PersistedEvent event) {
        List<PersistedEvent> list = events.get(event.getTransportContext());
        if (list != null) {
            list.removeIf(e -> e.getId() == event.getId());
            if (list.isEmpty()) {
                events.remove(event.getTransportContext());
            }
        }
        attempts.remove(event.getId());
    }

    @Override
    public boolean hasPendingEventsFor(TransportContext transportContext) {
        synchronized (lock) {
            List<PersistedEvent> list = events.get(transportContext);
            return list != null && !list.isEmpty();
        }
    }

    @Override
    public Iterable<TransportContext> loadActiveContexts() {
        synchronized (lock) {
            return new ArrayList<>(events.keySet());
        }
    }

    @Override
    public long getNextCallTime(TransportContext transportContext) {
        synchronized (lock) {
            Long time = nextCallTimes.get(transportContext);
            return time == null ? 0L : time;
        }
    }

    @Override
    public void recordNextCallTime(TransportContext transportContext, long timestampMs) {
        synchronized (lock) {
            nextCallTimes.put(transportContext, timestampMs);
        }
    }

    @Override
    public int cleanUp() {
        synchronized (lock) {
            int removed = 0;
            // The age limit is fixed here; the library takes it from its store config.
            long cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
            for (List<PersistedEvent> list : events.values()) {
                int before = list.size();
                list.removeIf(e -> e.getEvent().getEventMillis() < cutoff);
                removed += before - list.size();
            }
            events.values().removeIf(List::isEmpty);
            return removed;
        }
    }

    @Override
    public void recordLogEventDropped(long eventsDroppedCount, String logSource) {
        synchronized (lock) {
            droppedBySource.merge(logSource, eventsDroppedCount, Long::sum);
        }
    }

    @Override
    public void resetClientMetrics() {
        synchronized (lock) {
            droppedBySource.clear();
        }
    }

    /** Runs the section while holding the store's lock. */
    @Override
    public <T> T runCriticalSection(SynchronizationGuard.CriticalSection<T> criticalSection) {
        synchronized (lock) {
            return criticalSection.execute();
        }
    }

    /**
     * Does nothing here; the library's store closes its database.
     */
    @Override
    public void close() {
    }
}
