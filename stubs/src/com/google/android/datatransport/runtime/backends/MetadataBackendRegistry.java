// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.backends;

import com.google.android.datatransport.cct.CctTransportBackend;

import java.util.HashMap;
import java.util.Map;

/** Backends by name; "cct" is registered from the start. */
public final class MetadataBackendRegistry implements BackendRegistry {
    private final Map<String, TransportBackend> backends = new HashMap<>();

    public MetadataBackendRegistry() {
        // Fixed here; the real registry reads backends from manifest metadata.
        backends.put("cct", new CctTransportBackend());
    }

    public synchronized void register(String backendName, TransportBackend backend) {
        backends.put(backendName, backend);
    }

    @Override
    public synchronized TransportBackend get(String backendName) {
        return backends.get(backendName);
    }
}
