// Stand-in under the caller's name (MultiTypeHolder.then default branch; LIBRARY-MAP.md: a Crashlytics
// SuccessContinuation's captured state). No caller edited.
package shared;

import com.google.firebase.crashlytics.internal.common.CrashlyticsController;

/** The controller whose cached reports are sent once settings arrive at start-up. */
public final class HealthValue {
    public final CrashlyticsController controller;

    public HealthValue(CrashlyticsController controller) {
        this.controller = controller;
    }
}
