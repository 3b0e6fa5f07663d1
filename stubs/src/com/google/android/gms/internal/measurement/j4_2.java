// Stand-in under the caller's name (app/callbacks/DispatchTask; LIBRARY-MAP.md: `…measurement.j4_2` is an
// R8-outlined PixelCopy.request wrapper, no real class name). No caller edited. Only a(...) is written;
// the f(DownloadRequest, …) role DispatchRunnable also gives this name is not (see the helper's report).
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

    /**
     * The app's download resolver under this name (DispatchRunnable kind 2): resolves a download
     * request to its provider, audio language, sources and download session.
     */
    public static b1.y0_2 f(app.bootstrap.DownloadRequest request, b1.c_2 options, app.bootstrap.IdentityResolver identity) throws Exception {
        throw new UnsupportedOperationException("not yet: Downloads: prepare, quality choice, download service, rows");
    }
}
