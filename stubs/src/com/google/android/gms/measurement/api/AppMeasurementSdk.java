// Stand-in for Play services measurement API (not served): only the members the app calls.
package com.google.android.gms.measurement.api;

import android.os.Bundle;

public final class AppMeasurementSdk {
    /** The measurement client this API forwards to. */
    public final com.google.android.gms.internal.measurement.m1_2 target;

    private AppMeasurementSdk() {
        this(null);
    }

    public AppMeasurementSdk(com.google.android.gms.internal.measurement.m1_2 target) {
        this.target = target;
    }

    /** Told of each logged event: its origin ("app", "clx", ...), name, params and time. */
    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampInMillis);
    }
}
