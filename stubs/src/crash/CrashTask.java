// Stand-in under the caller's name (MultiTypeHolder kind 17 / handleUncaughtException; LIBRARY-MAP.md:
// the Crashlytics handleUncaughtException Callable). No caller edited.
package crash;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.settings.Settings;
import com.google.firebase.crashlytics.internal.settings.SettingsProvider;

import java.util.concurrent.Callable;

/**
 * Handles one uncaught exception on the Crashlytics worker: persists the fatal event for the open
 * session, then (when settings are available) logs the queued app-exception events and sends the
 * reports. The task completes when that is done.
 */
public final class CrashTask implements Callable<Task<Void>> {
    public final CrashlyticsController controller;
    public final long timestampMillis;
    public final Throwable ex;
    public final Thread thread;
    public final SettingsProvider settingsProvider;

    public CrashTask(CrashlyticsController controller, long timestampMillis, Throwable ex, Thread thread,
            SettingsProvider settingsProvider) {
        this.controller = controller;
        this.timestampMillis = timestampMillis;
        this.ex = ex;
        this.thread = thread;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public Task<Void> call() {
        // This stub persists even with a null session id. Crashlytics returns early, without
        // persisting, when no session is open.
        controller.reportingCoordinator.persistFatalEvent(ex, thread, controller.getCurrentSessionId(),
                timestampMillis / 1000L);
        Settings settings = settingsProvider == null ? null : settingsProvider.getSettingsSync();
        if (settings == null) {
            return Tasks.forResult(null);
        }
        return Tasks.whenAll(controller.logAnalyticsAppExceptionEvents(),
                controller.reportingCoordinator.sendReports(controller.crashlyticsWorkers.common, null));
    }
}
