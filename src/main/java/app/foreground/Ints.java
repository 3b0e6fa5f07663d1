package app.foreground;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tv.fenreren.android.sdk.PopDroidForegroundService;

/**
 * Restarts the PopDroid foreground service (ProxyTask2 kind 11, after a worker thread died with an
 * uncaught exception): the running instance is stopped and a new one started with the reason as
 * the "restart_reason" extra, e.g. restartService(ctx, "worker_uncaught_exception"). A refused
 * start (background limits) is logged, not thrown.
 */
public final class Ints {
    public static final String EXTRA_RESTART_REASON = "restart_reason";

    private Ints() {
    }

    public static void restartService(Context context, String reason) {
        Intent intent = new Intent(context, PopDroidForegroundService.class);
        try {
            // The running instance is stopped first, so the start creates a fresh instance that
            // receives the restart extra.
            context.stopService(intent);
            context.startService(new Intent(intent).putExtra(EXTRA_RESTART_REASON, reason));
        } catch (RuntimeException e) {
            Log.w("PopDroidService", "Restart refused (" + reason + "): " + e.getClass().getSimpleName());
        }
    }
}
