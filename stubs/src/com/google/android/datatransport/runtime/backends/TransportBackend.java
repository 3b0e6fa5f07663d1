// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.backends;

import com.google.android.datatransport.runtime.EventInternal;

public interface TransportBackend {
    /** Adds the backend's metadata to an event before it is stored. */
    EventInternal decorate(EventInternal event);

    BackendResponse send(BackendRequest request);
}
