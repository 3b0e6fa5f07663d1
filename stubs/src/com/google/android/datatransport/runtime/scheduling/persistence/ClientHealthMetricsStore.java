// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.persistence;

public interface ClientHealthMetricsStore {
    void recordLogEventDropped(long eventsDroppedCount, String logSource);

    void resetClientMetrics();
}
