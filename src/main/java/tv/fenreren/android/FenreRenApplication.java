package tv.fenreren.android;

import android.app.Application;

/**
 * The manifest's Application class. Its start runs app.control.StartupTask kinds 0-4
 * (crash-report thread, UiSetup.install, services + analytics + UnlockRecovery, deferred
 * BootstrapTask, reportProcessState), registers AnnouncementManager and UpdateLifecycleTracker as
 * lifecycle callbacks, creates the DiagnosticsManager, sets Onboarding.appContext and posts
 * new TaskRunner(3). {@link #lifecycleState} counts started activities, e.g. 1 while the home
 * screen is shown, 0 in the background.
 */
public final class FenreRenApplication extends Application {
    private static final String NOT_YET = "not yet: The Application start, diagnostics, telemetry, analytics, onboarding";

    /** Number of started activities; read in the main process by TelemetryTask kind 6. */
    public volatile int lifecycleState;

    @Override
    public void onCreate() {
        super.onCreate();
        throw new UnsupportedOperationException(NOT_YET);
    }

    /** Starts the foreground diagnostics services (StartupTask kind 2). */
    public void startServices() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /** Reports the process state at start (StartupTask kind 4 and other kinds). */
    public static void reportProcessState(FenreRenApplication application) {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
