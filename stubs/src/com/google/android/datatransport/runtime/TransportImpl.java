// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportScheduleCallback;

/** Encodes each event's payload with the transformer and hands it to the runtime. */
public final class TransportImpl<T> implements Transport<T> {
    public final TransportContext transportContext;
    public final String name;
    public final Encoding payloadEncoding;
    public final Transformer<T, byte[]> transformer;
    public final TransportRuntime transportInternal;

    public TransportImpl(TransportContext transportContext, String name, Encoding payloadEncoding,
            Transformer<T, byte[]> transformer, TransportRuntime transportInternal) {
        this.transportContext = transportContext;
        this.name = name;
        this.payloadEncoding = payloadEncoding;
        this.transformer = transformer;
        this.transportInternal = transportInternal;
    }

    @Override
    public void send(Event<T> event) {
        schedule(event, error -> { });
    }

    @Override
    public void schedule(Event<T> event, TransportScheduleCallback callback) {
        EventInternal internal = EventInternal.builder()
                .setTransportName(name)
                .setCode(event.getCode())
                .setEncodedPayload(new EncodedPayload(payloadEncoding, transformer.apply(event.getPayload())))
                .setEventMillis(transportInternal.eventClock.getTime())
                .setUptimeMillis(transportInternal.uptimeClock.getTime())
                .build();
        transportInternal.scheduler.schedule(transportContext.withPriority(event.getPriority()), internal, callback);
    }
}
