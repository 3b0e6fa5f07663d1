// Stand-in for an unidentified SDK's type (posthog-android's replay layout listener, by its caller
// DispatchRunnable kind 4), under the name its caller uses: only what the caller needs. No caller edited.
package f7;

import android.view.ViewTreeObserver;

/** The replay's global-layout listener on a tracked view. */
public interface e_2 extends ViewTreeObserver.OnGlobalLayoutListener {
}
