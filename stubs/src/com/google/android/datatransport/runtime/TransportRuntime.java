// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.time.UptimeClock;
import com.google.android.datatransport.runtime.time.WallTimeClock;

import java.util.concurrent.Executors;

/**
 * The process-wide runtime: one in-memory event store, the backend registry, the scheduler that
 * stores events and the uploader that sends them. initialize must run before getInstance.
 */
public class TransportRuntime {
    private static volatile TransportRuntime instance;

    public final Clock eventClock;
    public final Clock uptimeClock;
    public final Scheduler scheduler;
    public final Uploader uploader;
    public final SQLiteEventStore eventStore;
    public final MetadataBackendRegistry backendRegistry;

    TransportRuntime(Context context) {
        eventClock = new WallTimeClock();
        uptimeClock = new UptimeClock();
        eventStore = new SQLiteEventStore();
        backendRegistry = new MetadataBackendRegistry();
        JobInfoScheduler workScheduler = new JobInfoScheduler(eventStore);
        SafeLoggingExecutor executor = new SafeLoggingExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "datatransport-runtime");
            thread.setDaemon(true);
            return thread;
        }));
        scheduler = new DefaultScheduler(executor, backendRegistry, workScheduler, eventStore, eventStore);
        uploader = new Uploader(context, backendRegistry, eventStore, workScheduler, executor, eventStore,
                eventClock, uptimeClock, eventStore);
        workScheduler.setUploader(uploader);
    }

    public static void initialize(Context applicationContext) {
        if (instance == null) {
            synchronized (TransportRuntime.class) {
                if (instance == null) {
                    instance = new TransportRuntime(applicationContext.getApplicationContext() != null
                            ? applicationContext.getApplicationContext() : applicationContext);
                }
            }
        }
    }

    public static TransportRuntime getInstance() {
        TransportRuntime runtime = instance;
        if (runtime == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return runtime;
    }

    /** A factory whose transports send to the named backend, e.g. "cct". */
    public TransportFactory newFactory(String backendName) {
        TransportContext context = TransportContext.builder().setBackendName(backendName)
                .setPriority(Priority.DEFAULT).build();
        return new TransportFactory() {
            @Override
            public <T> Transport<T> getTransport(String name, Class<T> payloadType, Encoding payloadEncoding,
                    Transformer<T, byte[]> payloadTransformer) {
                return new TransportImpl<>(context, name, payloadEncoding, payloadTransformer, TransportRuntime.this);
            }
        };
    }

    public Uploader getUploader() {
        return uploader;
    }
}
