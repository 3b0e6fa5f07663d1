// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.backends;

import com.google.android.datatransport.runtime.EventInternal;

/** The events of one upload and the context's extras. */
public final class BackendRequest {
    private final Iterable<EventInternal> events;
    private final byte[] extras;

    private BackendRequest(Iterable<EventInternal> events, byte[] extras) {
        this.events = events;
        this.extras = extras;
    }

    public static BackendRequest create(Iterable<EventInternal> events, byte[] extras) {
        return new BackendRequest(events, extras);
    }

    public Iterable<EventInternal> getEvents() {
        return events;
    }

    public byte[] getExtras() {
        return extras;
    }
}
