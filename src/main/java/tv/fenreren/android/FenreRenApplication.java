package tv.fenreren.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.control.StartupTask;
import app.diagnostics.DiagnosticsManager;
import app.dispatch.AnnouncementManager;
import app.updater.UpdateLifecycleTracker;
import drataren.TaskRunner;
import onboarding.Onboarding;
import strings.StringUtils;

/**
 * The manifest's Application class. Its start runs app.control.StartupTask kinds 0-4
 * (crash-report thread, UiSetup.install, services + analytics + UnlockRecovery, deferred
 * BootstrapTask, reportProcessState), registers AnnouncementManager and UpdateLifecycleTracker as
 * lifecycle callbacks, creates the DiagnosticsManager, sets Onboarding.appContext and posts
 * new TaskRunner(3). {@link #lifecycleState} counts started activities, e.g. 1 while the home
 * screen is shown, 0 in the background.
 */
public final class FenreRenApplication extends Application {
    /** Number of started activities; read in the main process by TelemetryTask kind 6. */
    public volatile int lifecycleState;

    /**
     * Every process gets crash reporting and diagnostics; only the main process (not ":popdroid")
     * sets up the UI, analytics, announcements, update checks and the onboarding store. The
     * deferred bootstrap (kind 3) is posted, so it runs after the first activity's start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, before any activity can start, so the count starts at 0 and misses no
        // start.
        registerActivityLifecycleCallbacks(new StartedCounter(this));
        // Kind 0 runs in every process, before the main-process check.
        new StartupTask(this, 0).run();
        if (!StringUtils.isMainProcess(this)) {
            // Other processes return here after starting diagnostics, so none of the setup below
            // runs for them.
            startServices();
            return;
        }
        new StartupTask(this, 1).run();
        new StartupTask(this, 2).run();
        AnnouncementManager announcements = new AnnouncementManager(this);
        // The static instance is set before its callbacks are registered.
        AnnouncementManager.instance = announcements;
        registerActivityLifecycleCallbacks(announcements);
        UpdateLifecycleTracker tracker = new UpdateLifecycleTracker();
        // As above, the static tracker is set before it is registered.
        UpdateLifecycleTracker.current = tracker;
        registerActivityLifecycleCallbacks(tracker);
        // This is set before the store task is queued below.
        Onboarding.appContext = getApplicationContext();
        // The onboarding store opens on the same single thread that later writes its events.
        Onboarding.scheduler.execute(new TaskRunner(3));
        new Handler(Looper.getMainLooper()).post(new StartupTask(this, 3));
    }

    /**
     * Starts the foreground diagnostics services (StartupTask kind 2): the DiagnosticsManager,
     * once per process; a second call keeps the first instance.
     */
    public void startServices() {
        // Locking on the class makes the null check and the creation one step, so concurrent
        // callers cannot both create a manager.
        synchronized (DiagnosticsManager.class) {
            if (DiagnosticsManager.instance == null) {
                new DiagnosticsManager(this);
            }
        }
    }

    /**
     * Reports the process state at start (StartupTask kind 4, on the crash-report thread): sets up
     * crash reporting with the process keys (process name, sdk_process, version, device).
     */
    public static void reportProcessState(FenreRenApplication application) {
        app.control.SupportUtils.initCrashReporting(application);
    }

    /** Keeps {@link #lifecycleState} at the number of started activities. */
    static final class StartedCounter implements ActivityLifecycleCallbacks {
        final FenreRenApplication application;

        StartedCounter(FenreRenApplication application) {
            this.application = application;
        }

        /**
         * Lifecycle callbacks arrive on the main thread, so the update needs no lock. volatile
         * makes the count visible to readers on other threads.
         */
        @Override public void onActivityStarted(Activity activity) { application.lifecycleState++; }
        @Override public void onActivityStopped(Activity activity) {
            // Clamped at 0, so a stop without a matching start cannot make the count negative.
            application.lifecycleState = Math.max(0, application.lifecycleState - 1);
        }
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
