// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport;

public interface Transport<T> {
    void send(Event<T> event);

    void schedule(Event<T> event, TransportScheduleCallback callback);
}
