// Stand-in under the caller's name (app/callbacks/DispatchTask; LIBRARY-MAP.md: `…measurement.j4_2` is an
// R8-outlined PixelCopy.request wrapper, no real class name). No caller edited. The app's download
// resolver DispatchRunnable called as j4_2.f is app.bootstrap.StreamResolver.resolveRequest.
package com.google.android.gms.internal.measurement;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

import tv.fenreren.android.livetv.BitmapDispatch;

public final class j4_2 {
    private j4_2() {
    }

    /** Copies the surface's current frame into bitmap; the callback gets true on success (API 24+). */
    public static void a(SurfaceView view, Bitmap bitmap, BitmapDispatch callback, Handler handler) {
        PixelCopy.request(view, bitmap, result -> callback.dispatch(result == PixelCopy.SUCCESS), handler);
    }
}
