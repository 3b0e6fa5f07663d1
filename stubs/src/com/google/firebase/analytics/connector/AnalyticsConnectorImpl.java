// Stand-in for Firebase AnalyticsConnectorImpl (not served): only the member the app reads
// (MultiTypeHolder.sendAppExceptionEvent uses proxy.target, the measurement client).
package com.google.firebase.analytics.connector;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

/** Connects Firebase components to the measurement SDK. */
public final class AnalyticsConnectorImpl {
    public final AppMeasurementSdk proxy;

    public AnalyticsConnectorImpl(AppMeasurementSdk proxy) {
        this.proxy = proxy;
    }
}
