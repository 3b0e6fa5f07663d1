// Stand-in for Firebase Crashlytics AnalyticsEventReceiver (not served): only the member the app implements.
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

/** Told of each analytics event (its name and parameters). */
public interface AnalyticsEventReceiver {
    void onEvent(String name, Bundle params);
}
