package app.util;

import android.content.Context;

/**
 * Start-up recovery after the device is unlocked (app.control.StartupTask kind 2). A
 * RuntimeException from {@link #recover} is logged by the caller and start-up goes on.
 */
public final class UnlockRecovery {
    private UnlockRecovery() {}

    public static void recover(Context context) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }
}
