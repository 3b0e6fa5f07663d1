/*
 * Runs one recording operation chosen by action code. Code 0 opens DvrPlayerActivity for the
 * recording's id. Code 1 asks for confirmation, wording it by whether the recording is only
 * scheduled, and runs DialogClickListener with code 2 on confirm. Any other code cancels the
 * recording's alarm, deletes it from the store, and then posts follow-up actions to the main
 * handler.
 */
package tv.fenreren.android.livetv;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;

public final class RecordingAction implements Runnable {
    public final int action;
    public final RecordingsActivity activity;
    public final Recording recording;

    public RecordingAction(RecordingsActivity activity, Recording recording, int action) {
        this.action = action;
        this.activity = activity;
        this.recording = recording;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                final RecordingsActivity activity = this.activity;
                final Recording recording = this.recording;
                final int requestCode = RecordingsActivity.DEFAULT_CODE;
                // The player screen receives the recording under the "id" extra.
                activity.startActivity(new Intent(activity, DvrPlayerActivity.class).putExtra("id", recording.id));
                return;
            }
            case 1: {
                final RecordingsActivity activity = this.activity;
                final Recording recording = this.recording;
                final DialogClickListener deleteRecordingTask = new DialogClickListener(2, activity, recording);
                final int deleteRequestCode = RecordingsActivity.DEFAULT_CODE;
                // "Keep" has no listener, so it only dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(recording.isScheduled() ? "Cancel scheduled recording?" : "Delete recording?")
                        .setMessage(recording.name + "\nThis cannot be undone.")
                        .setNegativeButton("Keep", null)
                        .setPositiveButton(recording.isScheduled() ? "Cancel recording" : "Delete", deleteRecordingTask)
                        .show();
                return;
            }
            default: {
                final RecordingsActivity activity = this.activity;
                final Recording recording = this.recording;
                final Handler main = activity.mainHandler;
                try {
                    ((AlarmManager) activity.getSystemService("alarm")).cancel(DvrScheduler.alarmIntent(activity, recording.id));
                    activity.store.delete(recording.id);
                } catch (Exception ignored) {
                    // On failure, action 7 is posted and action 6 follows it, so both run on the
                    // main handler in that order.
                    main.post(new RecordingsActionRunnable(activity, 7));
                }
                // Posted on success and on failure alike.
                main.post(new RecordingsActionRunnable(activity, 6));
            }
        }
    }
}
