// Stand-in under the caller's name (SharedFactory implements it with k(Bundle), logging "Skipping logging
// Crashlytics event to Firebase"; a Crashlytics analytics-event logger, not served, no real name in
// LIBRARY-MAP.md). No caller edited.
package n3;

import android.os.Bundle;

/** Logs one Crashlytics analytics event given as a bundle. */
public interface b_2 {
    void k(Bundle bundle);
}
