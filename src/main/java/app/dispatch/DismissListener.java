package app.dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

import org.json.JSONObject;

import tv.fenreren.android.ui.PosterLoader;

// Dismiss listener for an announcement dialog: tracks the outcome if no button was clicked, closes the loader,
// clears the shown dialog and reschedules the refresh.
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final AnnouncementManager host;
    public final Activity activity;
    public final boolean[] clicked;
    public final PosterLoader closeable;
    public final Dialog dialog;
    public final JSONObject payload;

    public DismissListener(AnnouncementManager host, boolean[] clicked, JSONObject payload,
            Activity activity, PosterLoader closeable, Dialog dialog) {
        this.host = host;
        this.activity = activity;
        this.closeable = closeable;
        this.clicked = clicked;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Runnable task = host.refreshTask;
        Handler handler = host.mainHandler;
        // A button click sets clicked first, so its event is not tracked a second time here;
        // otherwise dismissal in another activity counts as interrupted.
        if (!clicked[0]) {
            AnnouncementManager.trackEvent(host.currentActivity == activity ? "dismissed" : "interrupted", payload);
        }
        closeable.close();
        // Only clears state if this dialog is still the shown one, so a newer dialog's state is
        // kept.
        if (host.currentDialog == this.dialog) {
            host.currentDialog = null;
            host.shownAnnouncement = null;
        }
        handler.removeCallbacks(task);
        // Without a current activity the refresh stays cancelled.
        if (host.currentActivity != null) {
            handler.postDelayed(task, 60_000);
        }
    }
}
