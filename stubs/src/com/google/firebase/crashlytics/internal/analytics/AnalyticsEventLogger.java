// Stand-in for Firebase Crashlytics AnalyticsEventLogger (not served): only the member the app
// implements (MultiTypeHolder.sendAppExceptionEvent logs the "_ae" app-exception event).
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

/** Logs the app-exception event ("_ae", origin "clx") with the given parameters. */
public interface AnalyticsEventLogger {
    void sendAppExceptionEvent(Bundle params);
}
