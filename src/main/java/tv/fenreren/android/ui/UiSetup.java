package tv.fenreren.android.ui;

import tv.fenreren.android.FenreRenApplication;

/**
 * The process-wide UI set-up run once at start (app.control.StartupTask kind 1), before the first
 * activity is created.
 */
public final class UiSetup {
    private UiSetup() {}

    public static void install(FenreRenApplication application) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }
}
