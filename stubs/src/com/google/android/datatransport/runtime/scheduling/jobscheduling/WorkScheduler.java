// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.TransportContext;

/** Schedules an upload of a context's events. */
public interface WorkScheduler {
    void schedule(TransportContext transportContext, int attemptNumber);

    void schedule(TransportContext transportContext, int attemptNumber, boolean force);
}
