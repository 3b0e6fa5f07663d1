// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Uploads a context's stored events. Without a connected network the upload is rescheduled
 * (attempt + 1). Each batch goes to the context's backend: OK removes the events and sets the
 * next-call time; TRANSIENT_ERROR counts a failure and reschedules; other errors drop the
 * batch.
 */
public class Uploader {
    public final Context context;
    public final BackendRegistry backendRegistry;
    public final EventStore eventStore;
    public final WorkScheduler workScheduler;
    public final Executor executor;
    public final SynchronizationGuard guard;
    public final Clock clock;
    public final Clock uptimeClock;
    public final ClientHealthMetricsStore clientHealthMetricsStore;

    public Uploader(Context context, BackendRegistry backendRegistry, EventStore eventStore,
            WorkScheduler workScheduler, Executor executor, SynchronizationGuard guard, Clock clock,
            Clock uptimeClock, ClientHealthMetricsStore clientHealthMetricsStore) {
        this.context = context;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
        this.executor = executor;
        this.guard = guard;
        this.clock = clock;
        this.uptimeClock = uptimeClock;
        this.clientHealthMetricsStore = clientHealthMetricsStore;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Runs the upload on the executor; the callback runs afterwards in every case. */
    public void upload(TransportContext transportContext, int attemptNumber, Runnable callback) {
        executor.execute(() -> {
            try {
                guard.runCriticalSection(() -> {
                    clientHealthMetricsStore.resetClientMetrics();
                    return null;
                });
                if (!isNetworkAvailable()) {
                    guard.runCriticalSection(() -> {
                        workScheduler.schedule(transportContext, attemptNumber + 1);
                        return null;
                    });
                } else {
                    logAndUpdateState(transportContext, attemptNumber);
                }
            } catch (SynchronizationException e) {
                workScheduler.schedule(transportContext, attemptNumber + 1);
            } finally {
                callback.run();
            }
        });
    }

    public BackendResponse logAndUpdateState(TransportContext transportContext, int attemptNumber) {
        TransportBackend backend = backendRegistry.get(transportContext.getBackendName());
        BackendResponse response = BackendResponse.ok(0);
        while (guard.runCriticalSection(() -> eventStore.hasPendingEventsFor(transportContext))) {
            Iterable<PersistedEvent> batch = guard.runCriticalSection(() -> eventStore.loadBatch(transportContext));
            if (!batch.iterator().hasNext()) {
                break;
            }
            if (backend == null) {
                Log.d("Uploader", "Unknown backend for " + transportContext + ", deleting event batch for it...");
                response = BackendResponse.fatalError();
            } else {
                List<EventInternal> events = new ArrayList<>();
                for (PersistedEvent event : batch) {
                    events.add(event.getEvent());
                }
                response = backend.send(BackendRequest.create(events, transportContext.getExtras()));
            }
            BackendResponse result = response;
            if (result.getStatus() == BackendResponse.Status.TRANSIENT_ERROR) {
                guard.runCriticalSection(() -> {
                    eventStore.recordFailure(batch);
                    eventStore.recordNextCallTime(transportContext, clock.getTime());
                    return null;
                });
                workScheduler.schedule(transportContext, attemptNumber + 1, true);
                return result;
            }
            guard.runCriticalSection(() -> {
                eventStore.recordSuccess(batch);
                return null;
            });
            if (result.getStatus() == BackendResponse.Status.OK) {
                long next = clock.getTime() + result.getNextRequestWaitMillis();
                guard.runCriticalSection(() -> {
                    eventStore.recordNextCallTime(transportContext, next);
                    return null;
                });
            }
        }
        return response;
    }
}
