// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.cct;

import android.os.Build;
import android.util.Log;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The "cct" backend. decorate adds device metadata (sdk-version, model, hardware, device,
 * product, manufacturer, fingerprint, tz-offset in seconds). send does not reach the network in
 * this stand-in: it keeps the sent events in memory and answers OK.
 */
public final class CctTransportBackend implements TransportBackend {
    private final List<EventInternal> sent = new ArrayList<>();

    @Override
    public EventInternal decorate(EventInternal event) {
        // This adds only these keys. The library's backend also adds locale, country, network type
        // and other device metadata.
        return event.toBuilder()
                .addMetadata("sdk-version", Build.VERSION.SDK_INT)
                .addMetadata("model", String.valueOf(Build.MODEL))
                .addMetadata("hardware", String.valueOf(Build.HARDWARE))
                .addMetadata("device", String.valueOf(Build.DEVICE))
                .addMetadata("product", String.valueOf(Build.PRODUCT))
                .addMetadata("manufacturer", String.valueOf(Build.MANUFACTURER))
                .addMetadata("fingerprint", String.valueOf(Build.FINGERPRINT))
                .addMetadata("tz-offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L)
                .build();
    }

    @Override
    public BackendResponse send(BackendRequest request) {
        int count = 0;
        synchronized (sent) {
            for (EventInternal event : request.getEvents()) {
                sent.add(event);
                count++;
            }
        }
        Log.d("CctTransportBackend", "Accepted " + count + " events");
        // This always answers OK with no wait. The library's backend returns the server's answer
        // and can report transient or fatal errors.
        return BackendResponse.ok(0);
    }

    /** The events sent so far, oldest first (a copy). */
    public List<EventInternal> getSentEvents() {
        synchronized (sent) {
            return Collections.unmodifiableList(new ArrayList<>(sent));
        }
    }
}
