package callbacks;

import app.dispatch.WorkerTask;
import app.updater.PolicyRefreshRunnable;
import app.updater.UpdatePolicy;
import tv.fenreren.android.updates.UpdateActivity;

/**
 * A step handed to the UI thread (kind 3: the update screen receives the loaded policy, or null
 * when none could be loaded, and whether a fresh policy was saved).
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final boolean flag;

    public UiTask(int kind, Object target, Object arg, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Only kind 3 is handled; any other kind throws.
        if (kind != 3) {
            throw new IllegalStateException("UiTask kind " + kind);
        }
        UpdateActivity activity = (UpdateActivity) target;
        UpdatePolicy loaded = (UpdatePolicy) arg;
        // The screen may have closed while the policy loaded; then the UI is not touched.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Logs "fresh" when a new policy was saved, "saved" for a stored copy, and "none" when
        // nothing loaded.
        activity.logFlowEvent("update_policy_loaded", flag ? "fresh" : loaded != null ? "saved" : "none", null);
        if (loaded == null) {
            // Neither the server nor the saved copy gave a valid policy: say so and let the user
            // go on (or try again).
            activity.checking = false;
            activity.titleView.setText("Update check failed");
            activity.showMessage("Could not check for updates. Try again later.");
            return;
        }
        if (!loaded.isUpdateAvailable(activity.installedVersionCode())) {
            // Up to date (or updates switched off): close the screen, no further automatic checks.
            new PolicyRefreshRunnable(activity, loaded, 0).run();
            return;
        }
        activity.policy = loaded;
        // Runs directly on this thread, not posted.
        new WorkerTask(activity, null, null, null, 4).run();
    }
}
