// Stand-in for an unidentified SDK's type (posthog-android's per-view replay listeners, by its caller
// DispatchRunnable kind 4), under the name its caller uses: only the members read. No caller edited.
package g7;

import android.view.ViewTreeObserver;

/** The listeners replay installed on one view: a the draw listener, b the layout listener (or null). */
public final class d_2 {
    public final ViewTreeObserver.OnDrawListener a;
    public final f7.e_2 b;

    public d_2(ViewTreeObserver.OnDrawListener a, f7.e_2 b) {
        this.a = a;
        this.b = b;
    }
}
