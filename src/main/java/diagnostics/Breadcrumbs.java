package diagnostics;

import android.util.Log;

/** Diagnostic breadcrumbs: one log line per step, e.g. log("vlc", "SurfaceView") logs "vlc: SurfaceView". */
public final class Breadcrumbs {
    private Breadcrumbs() {
    }

    public static void log(String category, String message) {
        Log.i("FenreRen", category + ": " + message);
    }
}
