// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.synchronization;

/** Runs a critical section under the store's lock. */
public interface SynchronizationGuard {
    interface CriticalSection<T> {
        T execute();
    }

    <T> T runCriticalSection(CriticalSection<T> criticalSection);
}
