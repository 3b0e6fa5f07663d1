package app.dispatch;

import android.app.Activity;
import android.app.Dialog;

import org.json.JSONObject;

// If the announcement dialog is still showing in the current activity, records the view in the background.
public final class DialogShowingTask implements Runnable {
    public final Activity activity;
    public final boolean matching;
    public final Dialog dialog;
    public final JSONObject payload;
    public final AnnouncementManager host;

    public DialogShowingTask(AnnouncementManager host,
            Dialog dialog, Activity activity, boolean matching, JSONObject payload) {
        this.host = host;
        this.dialog = dialog;
        this.activity = activity;
        this.matching = matching;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The view is recorded only if the dialog is still visible in the same activity when this
        // delayed check runs.
        if (dialog.isShowing() && host.currentActivity == activity && matching) {
            // Preferences are written off the main thread on the shared executor.
            AnnouncementManager.executor.execute(new PrefsTask(host, payload, 0));
        }
    }
}
