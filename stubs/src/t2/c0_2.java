// Stand-in for an unidentified SDK's type (DispatchRunnable kind 22 only), under the name its caller
// uses: only the member called. No caller edited.
package t2;

import android.view.SurfaceView;

/** Binds a surface view; a(owner, view, done) records the view and then runs done (if any). */
public class c0_2 {
    public volatile SurfaceView surfaceView;

    public static void a(c0_2 owner, SurfaceView view, e_2 done) {
        owner.surfaceView = view;
        if (done != null) {
            done.run();
        }
    }
}
