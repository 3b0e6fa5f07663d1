package app.dispatch;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import org.json.JSONObject;

import tv.fenreren.android.MainActivity;
import app.bootstrap.DownloadRequestBuilder;
import app.bootstrap.DownloadRowView;

// Dismiss listener: mode 0 finishes an announcement dialog (tracks the outcome, runs the cleanup task and
// reschedules the refresh); other modes forward to MainActivity's download dialog handling.
public final class DismissTask implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object host;
    public final boolean[] clicked;
    public final Object payload;
    public final Object activity;
    public final Object controller;

    public DismissTask(Object host, boolean[] clicked, Object payload,
                       Object activity, Object controller, int mode) {
        this.mode = mode;
        this.host = host;
        this.clicked = clicked;
        this.payload = payload;
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0: {
                AnnouncementManager host = (AnnouncementManager) this.host;
                JSONObject payload = (JSONObject) this.payload;
                Activity activity = (Activity) this.activity;
                WorkerTask onDismiss = (WorkerTask) this.controller;
                Runnable task = host.refreshTask;
                Handler handler = host.mainHandler;
                // Dismissals without a button click are tracked as dismissed, or interrupted if
                // the activity changed.
                if (!clicked[0]) {
                    AnnouncementManager.trackEvent(host.currentActivity == activity ? "dismissed" : "interrupted", payload);
                }
                // The cleanup task destroys the WebView and clears the dialog state before the
                // refresh is rescheduled.
                onDismiss.run();
                handler.removeCallbacks(task);
                // Rescheduled for a minute later only while an activity is current.
                if (host.currentActivity != null) {
                    handler.postDelayed(task, 60_000);
                }
                return;
            }
            default: {
                MainActivity.forwardShowDownloadQualityDialog((MainActivity) host,
                        clicked, (DownloadRequestBuilder) payload, (String) activity,
                        (DownloadRowView) controller, dialogInterface);
                return;
            }
        }
    }
}
