/*
 * Routes dialog button clicks for LiveTvActivity by an action code fixed at construction. Codes 0
 * to 3 forward the dialog and the pressed button to the matching activity handler, and any other
 * code sends the user to the system screen for granting exact alarms.
 */
package tv.fenreren.android.livetv;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public final class LiveTvDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final LiveTvActivity activity;

    public LiveTvDialogListener(LiveTvActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                LiveTvActivity.onExitDialogClick(activity, dialog, which);
                break;
            case 1:
                LiveTvActivity.onRetryDialogClick(activity, dialog, which);
                break;
            case 2:
                LiveTvActivity.onDeleteDialogClick(activity, dialog, which);
                break;
            case 3:
                LiveTvActivity.onRecordingDialogClick(activity, dialog, which);
                break;
            default:
                // On API 31 and later the exact-alarm settings screen opens for this package; on
                // older versions this branch does nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        activity.startActivity(
                                new Intent(
                                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                        Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException ignored) {
                        // If that screen cannot be started, the app details screen is tried, and
                        // if that also throws, a long toast tells the user what to allow.
                        try {
                            activity.startActivity(
                                    new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException error) {
                            Toast.makeText(activity, "Open this device\u2019s app settings and allow Alarms & reminders for StreamBox.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }
}
