// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.backends;

public interface BackendRegistry {
    /** The backend registered under the name, or null. */
    TransportBackend get(String backendName);
}
