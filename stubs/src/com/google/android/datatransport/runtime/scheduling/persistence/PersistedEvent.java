// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/** An event with the id the store gave it. */
public abstract class PersistedEvent {
    public abstract long getId();

    public abstract TransportContext getTransportContext();

    public abstract EventInternal getEvent();

    public static PersistedEvent create(long id, TransportContext transportContext, EventInternal event) {
        return new PersistedEvent() {
            @Override
            public long getId() {
                return id;
            }

            @Override
            public TransportContext getTransportContext() {
                return transportContext;
            }

            @Override
            public EventInternal getEvent() {
                return event;
            }

            @Override
            public String toString() {
                return "PersistedEvent{id=" + id + ", transportContext=" + transportContext + ", event=" + event + "}";
            }
        };
    }
}
