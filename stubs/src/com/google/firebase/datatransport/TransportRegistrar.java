// Stand-in for Firebase datatransport's TransportRegistrar (not served): only the members the app calls.
package com.google.firebase.datatransport;

import android.content.Context;

import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.firebase.components.ComponentContainer;

/**
 * Builds the TransportFactory components from the container's Context. The default and the
 * legacy factory send to the "cct" backend, the backend factory to "cct" as well.
 */
public class TransportRegistrar {
    public static TransportFactory createTransportFactory(ComponentContainer container) {
        TransportRuntime.initialize(container.get(Context.class));
        return TransportRuntime.getInstance().newFactory("cct");
    }

    public static TransportFactory createDefaultTransportFactory(ComponentContainer container) {
        TransportRuntime.initialize(container.get(Context.class));
        return TransportRuntime.getInstance().newFactory("cct");
    }

    /**
     * The real registrar gives this backend factory a CCT destination distinct from the default
     * and legacy ones.
     */
    public static TransportFactory createBackendTransportFactory(ComponentContainer container) {
        TransportRuntime.initialize(container.get(Context.class));
        return TransportRuntime.getInstance().newFactory("cct");
    }
}
