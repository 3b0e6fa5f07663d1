// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * On the executor: looks up the context's backend, lets it decorate the event, stores the event
 * and schedules an upload (attempt 1) under the guard, then tells the callback. An unknown
 * backend fails the callback with IllegalArgumentException.
 */
public class DefaultScheduler implements Scheduler {
    public static final Logger LOGGER = Logger.getLogger("TransportRuntime");

    public final WorkScheduler workScheduler;
    public final Executor executor;
    public final BackendRegistry backendRegistry;
    public final EventStore eventStore;
    public final SynchronizationGuard guard;

    public DefaultScheduler(Executor executor, BackendRegistry backendRegistry, WorkScheduler workScheduler,
            EventStore eventStore, SynchronizationGuard guard) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    @Override
    public void schedule(TransportContext transportContext, EventInternal event, TransportScheduleCallback callback) {
        executor.execute(() -> {
            try {
                TransportBackend backend = backendRegistry.get(transportContext.getBackendName());
                if (backend == null) {
                    String message = "Transport backend '" + transportContext.getBackendName() + "' is not registered";
                    LOGGER.warning(message);
                    callback.onSchedule(new IllegalArgumentException(message));
                    return;
                }
                EventInternal decorated = backend.decorate(event);
                guard.runCriticalSection(() -> {
                    eventStore.persist(transportContext, decorated);
                    workScheduler.schedule(transportContext, 1);
                    return null;
                });
                callback.onSchedule(null);
            } catch (Exception e) {
                LOGGER.warning("Error scheduling event " + e.getMessage());
                callback.onSchedule(e);
            }
        });
    }
}
